package de.evtevo.jm.id.number;

import de.evtevo.jm.id.Identifiable;
import de.evtevo.jm.id.text.TextualIdentifiable;

/**
 * This interface defines an {@code int} value on top of an {@link Identifiable} which is intended to distinguish its
 * elements.
 * <p>
 * Immutability of an {@code Identifiable} summarized with an appropriate {@link #hierarchy()} must be ensured by the
 * implementation of the interface itself.
 */
public interface Numerable extends Identifiable
{
	/**
	 * BasicNumerable never returns Integer.MIN_VALUE from id() and never returns null from
	 * scope().
	 */
	@SuppressWarnings("javadoc")
	final long serialVersionUID = 1909L;

	/**
	 * @return the ID.
	 */
	int id();

	/**
	 * @return the textual identifiable scoping this ID
	 */
	TextualIdentifiable scope();
}
