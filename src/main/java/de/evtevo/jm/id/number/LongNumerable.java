package de.evtevo.jm.id.number;

import de.evtevo.jm.id.Identifiable;
import de.evtevo.jm.id.text.TextualIdentifiable;

/**
 * This interface defines a {@code long} value on top of an {@link Identifiable} which is intended to distinguish its
 * elements.
 * <p>
 * Immutability of an {@code Identifiable} summarized with an appropriate {@link #hierarchy()} must be ensured by the
 * implementation of the interface itself.
 */
public interface LongNumerable extends Identifiable
{
	/**
	 * BasicLongNumerable never returns Long.MIN_VALUE from id() and never returns null from
	 * scope().
	 */
	@SuppressWarnings("javadoc")
	final long serialVersionUID = 1909L;

	/**
	 * @return the long ID.
	 */
	long id();

	/**
	 * @return the textual identifiable scoping this ID
	 */
	TextualIdentifiable scope();
}
