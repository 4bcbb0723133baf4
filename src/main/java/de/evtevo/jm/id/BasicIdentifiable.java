package de.evtevo.jm.id;

import de.evtevo.jm.common.text.TextUtil;

/**
 * {@code BasicIdentifiable} implements most of {@link Identifiable}'s methods. {@code equals(...)}, {@code hashCode()}
 * and {@code toString()} are implemented based on
 * <ul>
 * <li>the class instance (a re-implementation is expected to avoid clashes by different implementations, also see
 * {@link #equals(BasicIdentifiable, boolean)}),</li>
 * <li>and the produced hierarchy string {@link #hierarchy()},</li>
 * <li>also see {@link #hashCode()}, {@link #toString()}.</li>
 * </ul>
 * <p>
 * Combined with the immutability of the member variables {@link #parent} and {@link #strongId} (thus of the hierarchy
 * string) that makes the implementation of {@code equals(...)} and {@code hashCode()} effectively immutable once the
 * {@code Identifiable} object was constructed. That implies that a re-implementation of {@code equals(...)} and
 * {@code hashCode()} usually makes no sense. Note, other than {@code equals(...)} and {@code hashCode()} a re-
 * implementation of {@code toString()} might make sense, though.
 * <p>
 * This class is immutable and thread safe implemented in that manner itself.
 * <p>
 * A direct subclass of this class can be expected to achieve the same properties - given that no additional not
 * explicitly immutable member field and no native modifies resource is added and the {@code equals(...)} is re-
 * implemented or the default implementation is overridden by any other implementation, a {@code hashCode()} override
 * is <b>expected</b> in that case.
 */
public class BasicIdentifiable implements Identifiable
{
	/**
	 * Compared with getClass() in equals(other, true), so an instance of a subclass never equals a
	 * plain BasicIdentifiable with the same hierarchy.
	 */
	private static final long serialVersionUID = 1909L;
	private static final Class<BasicIdentifiable> CL = BasicIdentifiable.class;
	private static final String CN = CL.getSimpleName();

	private final boolean strongId;
	private final Identifiable parent;
	private final String hierarchy;
	/**
	 * Computed once from the hierarchy. Equal objects always have the same hierarchy, because
	 * equals compares it, so they always share this value.
	 */
	private final int hashCode;

	// note, we intentionally use the class to make using distinct same named strong IDs impossible when using this ID implementation
	// a re-implementation of equals needs to pay attention to this (and has to override the hashCode method)

	/**
	 * @param parent The parent identifiable or {@code null} if there is no parent.
	 * @param id The ID text itself, it is normalized by {@link TextUtil#normalize(String)}.
	 * @param strongId if this is {@code true} and the parent (if any) has a strong ID, the ID is checked by
	 *            {@link IdUtil#checkAsId(String)}, otherwise by {@link IdUtil#checkAsName(String)}.
	 * @throws IllegalArgumentException if the normalized {@code id} is empty or the check fails.
	 */
	@SuppressWarnings("boxing")
	protected BasicIdentifiable(final Identifiable parent, String id, final boolean strongId)
	{
		id = TextUtil.normalize(id);

		// An empty part would leave a hierarchy ending in ID_DELIM, such as "a:".
		if (id.length() == 0)
			throw new IllegalArgumentException("id is null or an empty string (length == 0)");

		this.parent = parent;
		StringBuilder sb = null;

		if (parent == null)
		{
			this.hierarchy = id;
			this.strongId = strongId;
		}
		else
		{
			final String parentHierarchy = parent.hierarchy();
			// Example: parent hierarchy "a:b" and id "c" give the hierarchy "a:b:c".
			sb = new StringBuilder(parentHierarchy);
			sb.append(ID_DELIM);
			sb.append(id);
			this.hierarchy = sb.toString();

			// The checked text is the whole path with each ID_DELIM turned into '.', which both
			// patterns permit. So an invalid parent part fails here as well, and a ':' inside the
			// id itself is reported.
			sb.delete(0, sb.length());
			sb.append(parentHierarchy.replace(ID_DELIM, '.'));
			sb.append(id);
			id = sb.toString();

			// A child is strong only if its parent is strong too. Below one non-strong level,
			// every descendant is checked as a name.
			this.strongId = ((parent.strongId()) && strongId);
		}

		String invalid;
		if (this.strongId)
			invalid = IdUtil.checkAsId(id);
		else
			invalid = IdUtil.checkAsName(id);

		// Both checks return null only for null or empty text, which cannot reach this point. An
		// empty result means the text is valid.
		if (invalid.length() > 0)
		{
			if (sb == null)
				sb = new StringBuilder();
			else
				sb.delete(0, sb.length());

			// The message shows the hierarchy with blanks in place of delimiters, followed by the
			// characters that are not permitted.
			sb.append(this.hierarchy.replace(ID_DELIM, ' '));
			sb.append(" - can not be used as ID, as basic check (IdUtil.checkAs");
			sb.append(this.strongId ? "Id" : "Name");
			sb.append("(...)) fails, it contains '");
			sb.append(invalid);
			sb.append("' which are not permitted");
			throw new IllegalArgumentException(sb.toString());
		}
		this.hashCode = this.hierarchy.hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean strongId()
	{
		return this.strongId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Identifiable parent()
	{
		return this.parent;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String hierarchy()
	{
		return this.hierarchy;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return hierarchy();
	}

	/**
	 * This implementation is consistent with {@code equals(...)}. So, any implementation of {@code Identifiable} which
	 * overrides {@code equals(...)} has to make sure it is consistent in that way, too (or another reason needs to be
	 * found why not).
	 * <p>
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		return this.hashCode;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean equals(final Object obj)
	{
		// Final, so every subclass compares through equalsIntern, which each subclass overrides to
		// require its own type.
		if (obj == this)
			return true;

		if (obj instanceof BasicIdentifiable)
			return equalsIntern((BasicIdentifiable) obj);

		return false;
	}

	/**
	 * {@code BasicIdentifiable}'s implementation does check a {@code BasicIdentifiable} instance for instances of
	 * exactly {@code BasicIdentifiable.class} just passing them to {@link #equals(BasicIdentifiable, boolean)}
	 *
	 * @param other an instance of {@code BasicIdentifiable}
	 * @return {@code equals(other, true)}
	 */
	protected boolean equalsIntern(final BasicIdentifiable other)
	{
		// Exact class check, so a subclass instance that reaches this method never matches.
		return equals(other, true);
	}

	/**
	 * @param i an instance of {@code BasicIdentifiable}
	 * @return {@code equals(i, true)}
	 */
	public final boolean equals(final BasicIdentifiable i)
	{
		return equals(i, true);
	}

	/**
	 * Does a significant check for all parts of the parents hierarchy.
	 *
	 * @param other an instance of {@code BasicIdentifiable}
	 * @param checkClass if {@code true} instances are only equal in case the {@code getClass()} of the other object
	 *            equals {@link #CL} meaning {@code BasicIdentifiable.class}.
	 * @return {@code other != null && (checkClass ? CL.equals(other.getClass()) : true) && strongId() ==
	 *         other.strongId() && hierarchy().equals(other.hierarchy()) && (parent() != null ?
	 *         parent().equals(other.parent()) : other.parent() == null)}
	 */
	protected final boolean equals(final BasicIdentifiable other, final boolean checkClass)
	{
		// The parent is compared through its own equals. So the whole parent chain must match,
		// including each level's class and strongness, and not only the hierarchy text.
		return other != null
				&& !(checkClass && !CL.equals(other.getClass()))
				&& this.strongId == other.strongId
				&& hierarchy().equals(other.hierarchy())
				&& (this.parent == null ? (other.parent == null)
						: this.parent.equals(other.parent));
	}
}
