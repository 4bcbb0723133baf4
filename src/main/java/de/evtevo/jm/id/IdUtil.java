package de.evtevo.jm.id;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code IdUtil} provides several pattern and string handling to support parsing and checking of {@code String}s and
 * {@code String}s representing {@link Identifiable}s.
 * <p>
 * This class is thread safe. While it provides static methods, it uses synchronized {@link Matcher}s
 */
public class IdUtil
{
	/**
	 * An empty string
	 */
	public static final String EMPTY_STRING = "";

	private static final Class<IdUtil> CL = IdUtil.class;
	private static final String CN = CL.getSimpleName();

	private IdUtil()
	{
		// not to be instantiated
	}

	// an ID starts with a word character which is no digit and continues with word characters, '.' or '-'
	private static final Pattern PAT_ID_START = Pattern.compile("[\\w&&\\D]");

	/**
	 * Matches one character permitted after the first. checkAsId collects whatever lies between
	 * its matches.
	 */
	private static final Pattern PAT_ID_NOT_START = Pattern.compile("[\\w.\\-]");

	/**
	 * Without UNICODE_CHARACTER_CLASS, \w is ASCII only: "a1.b-c" matches, while "1a" and "a:b" do
	 * not.
	 */
	private static final Pattern PAT_ID = Pattern.compile("[\\w&&\\D][\\w.\\-]*");

	// a name starts with a letter or '_' and continues with letters, digits, '_', '.', '-' or blanks
	private static Pattern PAT_NAME;
	private static Pattern PAT_NAME_START;
	private static Pattern PAT_NAME_NOT_START;

	/**
	 * Static initializers run in text order, so this block must stay above the matcher fields that
	 * read PAT_NAME and PAT_NAME_START.
	 */
	static
	{
		// on systems other than Linux the name patterns use Unicode character classes
		final String osName = System.getProperty("os.name");
		if (osName != null && osName.toLowerCase().indexOf("linux") != -1)
		{
			// These classes are ASCII only here, so a name with a non-ASCII letter passes on other
			// systems but fails on Linux.
			PAT_NAME = Pattern.compile("[\\p{Alpha}_][\\p{Alnum}_.\\- ]*");
			PAT_NAME_START = Pattern.compile("[\\p{Alpha}_]");
			PAT_NAME_NOT_START = Pattern.compile("[\\p{Alnum}_.\\- ]");
		}
		else
		{
			PAT_NAME = Pattern.compile("[\\p{Alpha}_][\\p{Alnum}_.\\- ]*", Pattern.UNICODE_CHARACTER_CLASS);
			PAT_NAME_START = Pattern.compile("[\\p{Alpha}_]", Pattern.UNICODE_CHARACTER_CLASS);
			PAT_NAME_NOT_START = Pattern.compile("[\\p{Alnum}_.\\- ]", Pattern.UNICODE_CHARACTER_CLASS);
		}
	}

	/**
	 * These matchers are shared across threads and are not thread safe, so every use holds the
	 * matcher's own lock.
	 */
	private static final Matcher matcherId = PAT_ID.matcher(EMPTY_STRING);
	private static final Matcher matcherIdStart = PAT_ID_START.matcher(EMPTY_STRING);

	private static final Matcher matcherName = PAT_NAME.matcher(EMPTY_STRING);
	private static final Matcher matcherNameStart = PAT_NAME_START.matcher(EMPTY_STRING);

	/**
	 * @param token a token representing an ID.
	 * @return {@code true} if {@code token} is not {@code null} and matches the ID pattern.
	 */
	public static boolean isId(final String token)
	{
		synchronized(matcherId)
		{
			return token == null ? false : matcherId.reset(token).matches();
		}
	}

	/**
	 * @param token a token claimed to be an ID.
	 * @return {@code null} if {@code token} is {@code null} or empty, the empty string if {@code token} is a valid ID
	 *         (see {@link #isId(String)}), otherwise the characters of {@code token} which are not permitted; an
	 *         invalid first character is always part of the result.
	 */
	public static String checkAsId(String token)
	{
		if (token == null || token.length() == 0)
			return null;
		int end = 0;
		StringBuilder sb = null;
		// Locks are always taken as matcherIdStart and then matcherId. isId re-enters matcherId,
		// which Java monitors allow.
		synchronized(matcherIdStart)
		{
			// lookingAt checks only the first character. With a valid start, a failing full match
			// falls through to collect the invalid rest.
			if (matcherIdStart.reset(token).lookingAt())
			{
				synchronized(matcherId)
				{
					if (isId(token))
						return EMPTY_STRING;
				}
			}
			else
			{
				// the invalid first character is reported as it is
				sb = new StringBuilder();
				sb.append(token.charAt(0));
				token = token.substring(1);
			}
		}
		if (sb == null)
			sb = new StringBuilder();

		// A fresh matcher per call needs no lock. The loop appends every gap between permitted
		// characters, keeping order and duplicates: "1a:b c" gives "1: ".
		final Matcher m = PAT_ID_NOT_START.matcher(token);
		for (; m.find(); end = m.end())
			sb.append(token.substring(end, m.start()));

		// Never empty once the full match failed, since a failure with a valid start needs a
		// character outside PAT_ID_NOT_START.
		return sb.append(token.substring(end)).toString();
	}

	/**
	 * @param token a token representing a name.
	 * @return {@code true} if {@code token} is not {@code null} and matches the name pattern.
	 */
	public static boolean isName(final String token)
	{
		synchronized(matcherName)
		{
			return token == null ? false : matcherName.reset(token).matches();
		}
	}

	/**
	 * @param token a token claimed to be a name.
	 * @return {@code null} if {@code token} is {@code null} or empty, the empty string if {@code token} is a valid
	 *         name (see {@link #isName(String)}), otherwise the characters of {@code token} which are not permitted; an
	 *         invalid first character is always part of the result.
	 */
	public static String checkAsName(String token)
	{
		if (token == null || token.length() == 0)
			return null;
		int end = 0;
		StringBuilder sb = null;
		// Same lock order as checkAsId: matcherNameStart, then matcherName.
		synchronized(matcherNameStart)
		{
			if (matcherNameStart.reset(token).lookingAt())
			{
				synchronized(matcherName)
				{
					if (isName(token))
						return EMPTY_STRING;
				}
			}
			else
			{
				// the invalid first character is reported as it is
				sb = new StringBuilder();
				sb.append(token.charAt(0));
				token = token.substring(1);
			}
		}
		if (sb == null)
			sb = new StringBuilder();

		// "a b/c" gives "/", since names permit blanks where IDs do not.
		final Matcher m = PAT_NAME_NOT_START.matcher(token);
		for (; m.find(); end = m.end())
			sb.append(token.substring(end, m.start()));

		return sb.append(token.substring(end)).toString();
	}

	/**
	 * @param id the ID to retrieve the root of the hierarchy for
	 * @return The first {@link Identifiable} in the parents hierarchy with {@link Identifiable#parent()} equal to
	 *         {@code null}
	 */
	public static Identifiable rootOf(Identifiable id)
	{
		// id must not be null. An id without a parent is its own root.
		Identifiable parent = id.parent();
		while (parent != null)
		{
			id = parent;
			parent = id.parent();
		}
		return id;
	}

	/**
	 * Aggregates the parts of a hierarchical ID delimited by {@link Identifiable#ID_DELIM} ({@value
	 * Identifiable#ID_DELIM}) in an {@code Identifiable[]} from root element to the given element of the hierarchy,
	 * so {@code result[0]} is {@link #rootOf(Identifiable)} <code>(id);</code> {@code result[result.length - 1]} is
	 * {@code id} itself.
	 *
	 * @param id the {@code Identifiable} part of which to aggregate.
	 * @return the {@code Identifiable} array aggregating the parts the given {@code Identifiable} is made of.
	 */
	public static Identifiable[] hierarchyOf(final Identifiable id)
	{
		final String s = id.hierarchy();
		int c = 1, i;
		// The count is one more than the number of delimiters: "a:b:c" gives 3.
		for (i = s.indexOf(Identifiable.ID_DELIM); i >= 0; ++c, i = s.indexOf(Identifiable.ID_DELIM, i + 1)); // count the numbers of items in this
																							// hierarchy.

		final Identifiable[] hierarchy = new Identifiable[c];
		hierarchy[--c] = id;

		// Relies on one parent per delimiter. More delimiters than parents yields a null element
		// or a NullPointerException, and fewer leaves result[0] below the real root.
		for (Identifiable current = id; c > 0;)
		{
			current = current.parent();
			hierarchy[--c] = current;
		}
		return hierarchy;
	}

	/**
	 * Searches the parents hierarchy of {@code strongIdBase} (not {@code strongIdBase} itself) for an identifiable
	 * without strong ID.
	 *
	 * @param strongIdBase the identifiable whose parents are searched.
	 * @param first if {@code true} the closest parent without strong ID is returned, else the top most one.
	 * @return the requested parent without strong ID or {@code null} if all parents have a strong ID.
	 */
	public static Identifiable firstNonStrongIdInHierarchy(final Identifiable strongIdBase, final boolean first)
	{
		Identifiable found = null;
		// Starts at the parent, so strongIdBase itself is never returned. With first false, the
		// whole chain is walked and the last hit is the topmost one.
		for (Identifiable current = strongIdBase.parent(); current != null; current = current.parent())
		{
			if (!current.strongId())
			{
				if (first)
					return current;
				found = current;
			}
		}
		return found;
	}

	/**
	 * Finds the closest identifiable in {@code id}'s parents hierarchy for which {@code cl.isInstance(...)} returns
	 * {@code true} and returns it.
	 *
	 * @param id the identifiable whose parents hierarchy is searched bottom-up.
	 * @param cl the {@code Class} an instance of which the caller searches for in the hierarchy of {@code id}.
	 * @param <T> the type searched for
	 * @return the first found parent for which {@code cl.isInstance(parent)} is {@code true} or {@code null}.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Identifiable> T closestTypedParentInHierarchy(Identifiable id, final Class<T> cl)
	{
		// Starts at the parent, so id itself is never returned, even if it is an instance of cl.
		for (id = id.parent(); id != null; id = id.parent())
			if (cl.isInstance(id))
				return (T) id;
		return null;
	}
}
