package de.evtevo.jm.id;

import java.io.Serializable;

/**
 * All elements of this interface define a hierarchy, given by their parents, which is expressed by
 * {@link #hierarchy()}.
 * <p>
 * Immutability of an {@code Identifiable} summarized with an appropriate {@link #hierarchy()} must be ensured by the
 * implementation of the interface itself.
 */
public interface Identifiable extends Serializable
{
	/**
	 * Interface fields are implicitly public static final, so this does not set the serial version
	 * of an implementing class, and each class declares its own. No part of a BasicIdentifiable
	 * hierarchy contains ID_DELIM, since neither pattern permits ':'.
	 */
	@SuppressWarnings("javadoc")
	final long serialVersionUID = 1909L;

	/**
	 * The ID delimiter character is the {@code ':'} (decimal {@code 58}) character separating the parts of a
	 * hierarchy.
	 */
	char ID_DELIM = ':';

	/**
	 * @return The parent of this object in the intrinsic hierarchy or {@code null}.
	 */
	Identifiable parent();

	/**
	 * @return {@code true} if this {@code Identifiable} has a strong ID, {@code false} else.
	 */
	boolean strongId();

	/**
	 * This ID represents the names of the hierarchy of this {@code Identifiable} from top (root element) to the bottom
	 * (leaf) where the parts are delimited by {@link Identifiable#ID_DELIM} ({@value Identifiable#ID_DELIM}).
	 *
	 * @return The ID of this hierarchy, which is the composite of all hierarchical {@code Identifiable} IDs beginning
	 *         with the topmost parent element delimited by {@code Identifiable#ID_DELIM} ({@value
	 *         Identifiable#ID_DELIM}).
	 */
	@SuppressWarnings("javadoc")
	String hierarchy();
}
