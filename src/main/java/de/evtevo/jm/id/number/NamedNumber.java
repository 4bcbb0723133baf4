package de.evtevo.jm.id.number;

/**
 * A {@link Numerable} bearing a name.
 * <p>
 * Immutability of an {@code Identifiable}, {@link #id()}, {@link #hierarchy()},
 * and {@link #name()} must be ensured by the implementation of the interface itself.
 */
public interface NamedNumber extends Numerable
{
	/**
	 * Implementing classes must declare their own serialVersionUID; this constant is not used for
	 * them.
	 */
	@SuppressWarnings("javadoc")
	final long serialVersionUID = 1909L;

	/**
	 * @return the name of the {@code Identifiable} instance.
	 */
	String name();
}
