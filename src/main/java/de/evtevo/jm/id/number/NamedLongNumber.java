package de.evtevo.jm.id.number;

/**
 * A {@link LongNumerable} bearing a name.
 * <p>
 * Immutability of an {@code Identifiable}, {@link #id()}, {@link #hierarchy()},
 * and {@link #name()} must be ensured by the implementation of the interface itself.
 */
public interface NamedLongNumber extends LongNumerable
{
	/**
	 * An interface constant does not set the serial version of implementing classes.
	 */
	@SuppressWarnings("javadoc")
	final long serialVersionUID = 1909L;

	/**
	 * @return the name of the {@code Identifiable} instance.
	 */
	String name();
}
