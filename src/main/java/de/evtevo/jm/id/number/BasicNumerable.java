package de.evtevo.jm.id.number;

import de.evtevo.jm.id.BasicIdentifiable;
import de.evtevo.jm.id.IdUtil;
import de.evtevo.jm.id.Identifiable;
import de.evtevo.jm.id.text.BasicTextId;
import de.evtevo.jm.id.text.TextualIdentifiable;

/**
 * {@code BasicNumerable} implements most of {@link Numerable}'s methods. {@code equals(...)}, {@code hashCode()} and
 * {@code toString()} are implemented based on
 * <ul>
 * <li>the class instance (a re-implementation is expected to avoid clashes by different implementations,
 * also see {@link #equals(BasicNumerable, boolean)} and {@link #hashCode()}),</li>
 * <li>the {@code scope} (see {@link BasicNumerable#scope} and also see {@link #equals(Object)}),</li>
 * <li>and the produced hierarchy string {@link #hierarchy()},</li>
 * </ul>
 * <p>
 * Combined with the immutability of the member variables id, {@code parent} and {@code strongId} (thus of the
 * hierarchy string) that makes the implementation of equals and hashCode effectively immutable once the Numerable object was
 * constructed. That implies that a re-implementation of equals and hashCode usually makes no sense. Note, other than
 * {@code equals(...)} and {@code hashCode()} a re-implementation of {@code toString()} might make sense, though.
 * <p>
 * This class is immutable and thread safe implemented in that manner itself.
 * <p>
 * A direct subclass of this class can be expected to achieve the same properties - given that no additional not
 * explicitly immutable member field and no native modifies resource is added and the equals is re-implemented
 * or <b>>>the default implementation<<</b> is overridden by any other implementation, a hashCode override is <b>expected</b> in
 * that case.
 */
public class BasicNumerable extends BasicIdentifiable implements Numerable
{
	private static final long serialVersionUID = 1909L;
	/**
	 * Hides BasicIdentifiable's CL, so the exact class check here requires BasicNumerable itself.
	 */
	private static final Class<BasicNumerable> CL = BasicNumerable.class;

	private static final String CN = CL.getSimpleName();

	/**
	 * The hierarchy holds the decimal text of this value: id 7 under a parent with hierarchy "s"
	 * gives "s:7".
	 */
	private final int id;
	private final TextualIdentifiable scope;

	/**
	 * @param id a {@code int} value to represent the numbered ID.
	 * @param scopedSymbol the text of the scope in which the numbered ID applies.
	 */
	public BasicNumerable(final int id, final String scopedSymbol)
	{
		// The scope text becomes the parent, so the hierarchy starts with it.
		this(id, new BasicTextId(scopedSymbol));
	}

	/**
	 * @param id a {@code int} value to represent the numbered ID.
	 * @param scopedSymbol the parent in whose hierarchy the scope of the numbered ID is found.
	 * @throws NullPointerException if {@code scopedSymbol == null}
	 * @throws IllegalArgumentException if {@code id == Integer.MIN_VALUE} or neither {@code scopedSymbol} nor any of
	 *             its parents is an instance of {@link TextualIdentifiable}
	 */
	@SuppressWarnings("boxing")
	public BasicNumerable(final int id, final Identifiable scopedSymbol)
	{
		// Super must run first, so the decimal text, such as "7" or "-3", is checked as part of
		// the parent path before the checks below.
		super(scopedSymbol, String.valueOf(id), true);
		if (scopedSymbol == null)
			throw new NullPointerException(" parent");
		// This value is never stored as an ID.
		if (id == Integer.MIN_VALUE /* NULL_MARKER */)
			throw new IllegalArgumentException(id + " is NULL_MARKER value");

		this.id = id;

		// The scope is the argument itself if it is textual, otherwise its nearest textual
		// ancestor, so it may differ from parent().
		this.scope = (scopedSymbol instanceof TextualIdentifiable) ? (TextualIdentifiable) scopedSymbol : IdUtil.closestTypedParentInHierarchy(scopedSymbol, TextualIdentifiable.class);
		if (this.scope == null)
			throw new IllegalArgumentException("none of parents hierarchy '" + scopedSymbol.hierarchy() + "' is an instance of TextualIdentifiable");

	}

	@Override
	public int id()
	{
		return this.id;
	}

	@Override
	public TextualIdentifiable scope()
	{
		return this.scope;
	}

	@Override
	protected boolean equalsIntern(final BasicIdentifiable other)
	{
		// Rejects other types before the cast. equals(other, true) then requires exactly
		// BasicNumerable.
		return (other instanceof BasicNumerable) ? equals((BasicNumerable) other, true) : false;
	}

	public final boolean equals(final BasicNumerable i)
	{
		return equals(i, true);
	}

	/**
	 * @param other an instance of {@code BasicNumerable}.
	 * @param checkClass if {@code true} instances are only equal in case the {@code getClass()} of the other object
	 *            equals {@link #CL} meaning {@code BasicNumerable.class}.
	 * @return {@code true} if the basic check of {@link BasicIdentifiable} (without class check) succeeds and both
	 *         scopes are equal.
	 */
	protected final boolean equals(final BasicNumerable other, final boolean checkClass)
	{
		// The class is already checked here, so super skips its own check, which would reject
		// every subclass. Scope is compared on top of the hierarchy, and the inherited
		// hierarchy-based hashCode stays consistent with that.
		return other != null
				&& !(checkClass && !CL.equals(other.getClass()))
				&& super.equals(other, false)
				&& this.scope.equals(other.scope);
	}
}
