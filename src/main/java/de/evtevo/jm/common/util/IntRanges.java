package de.evtevo.jm.common.util;

import java.io.Serializable;

/**
 * Helper class for a sorted collections of {@code int} values.
 *
 * The given values will be sorted for internal representation, to
 *
 * (a) gain memory saves
 * (b) get single offered {@link #range(int, int[])}s
 * (c) not to deal with ordering in instances of this class
 * (d) to use indices within ranges using {@link #indexInRage(int)} and gaing the
 *     values of range using {@link #range(int, int[])}.
 *
 */
public class IntRanges implements Serializable
{
    /** For serialization. */
    private static final long serialVersionUID = 1908L;
    /** Common short names. */
    private static final Class<IntRanges> CL = IntRanges.class;
    private static final String CN = CL.getSimpleName();

    /**
     * Range boundaries.<br/>
     *
     * Single range is sorted like: index 0 is start, index 1 is one beyond (exclusive) end.<br/>
     * Multiple ranges are sorted like this: 0-based indices like: 0-1, 2-3, 4-5, ...<br/>
     *
     * NOTE: one value creates a range [value,value+1].<br/>
     */
    private int[] indices;

    /**
     * Creates new empty range.
     */
    public IntRanges()
    {
        super();

        this.indices = ArrayUtil.EMPTY_INT_ARRAY;
    }

    /**
     * Creates new range of one or more sorted values.
     *
     * @param start for {@code start <= value < end}
     * @param end   for {@code start <= value < end}
     */
    public IntRanges(int start, int end)
    {
        super();

        if (start >= end)
        {
            throw new IllegalArgumentException(start + " ... " + end + " forms no range");
        }

        // Stored as start and exclusive end; a single value v becomes the pair v, v+1.
        this.indices = new int[]{start, end};
    }


    /**
     * Clears this map.
     *
     * <p>
     *      (<tt>count</tt> wil return {@code 0})<br/>
     *      (<tt>ranges</tt> wil return {@code empty array []})<br/>
     * </p>
     */
    public void clear()
    {
        this.indices = ArrayUtil.EMPTY_INT_ARRAY;
    }

    /**
     * Returns number of ranges.
     *
     * <p>(NOTE: that is NOT the number of values in all ranges.)</p>
     *
     * @return number of ranges
     */
    public int count()
    {
        // Two boundaries per range.
        return indices.length >> 1;
    }

    /**
     * Returns the maximum range value.
     *
     * @return max value
     * @throws IllegalStateException if this instance is empty
     */
    public int max()
    {
        int[] indices = this.indices;
        int   last    = indices.length-1;

        if (last < 0)
        {
            throw new IllegalStateException(this + " is empty");
        }

        // The last boundary is an exclusive end, hence minus 1.
        return indices[last]-1;
    }

    /**
     * Returns the minimum range value.
     *
     * @return min value
     *
     * @throws IllegalStateException if this instance is empty
     */
    public int min()
    {
        int[] indices = this.indices;

        if ( indices.length == 0 )
        {
            throw new IllegalStateException(this + " is empty");
        }

        return indices[0];
    }

    /**
     * The current range indices data (as new instance).
     *
     * For a range like:
     *  one:   single range is sorted like: index 0 is start, index 1 is one beyond (exclusive) end.
     *  multi: multiple ranges are sorted like this: 0-based indices like: 0-1, 2-3, 4-5, ... .
     *
     * @return ranges array (or {@code empty array []} if no range is used)
     */
    public int[] ranges()
    {
        return indices.clone();
    }

    /**
     * Returns the range for the given {@code index}.
     *
     * @param index        1-based index
     * @param optionalInto optional array, that may be filled (filled only, of length greater 1), else not.
     *
     * @return array of range [0] = start, [1] = (inclusive) end.
     * @throws IllegalArgumentException if {@code index} is not in range 1 ... <tt> count()</tt>.
     * @throws IllegalStateException    if this instance is empty
     */
    public int[] range(int index, int[] optionalInto)
    {
        if ( index < 1 )
        {
            throw new IllegalArgumentException(index + " < 1");
        }

        int[] indices = this.indices;

        if ( indices.length == 0 )
        {
            throw new IllegalStateException(this + " is empty");
        }

        // Converts the one-based range number to the position of its start boundary; e.g. index 2
        // gives position 2.
        index = (index-1) << 1;

        if ( index >= indices.length)
        {
            throw new IllegalArgumentException((index>>1)+1 + " outside 1 ... " + count());
        }

        // A given array of length 2 or more is filled and returned; otherwise a new one is made.
        if ( (optionalInto == null) || (optionalInto.length < 2) )
        {
            optionalInto = new int[2];
        }

        optionalInto[0] = this.indices[index];
        // The exclusive boundary becomes an inclusive end.
        optionalInto[1] = this.indices[index+1]-1;

        return optionalInto;
    }

    /**
     * Tests if {@code value} is within any range.
     *
     * @param value test value
     *
     * @return {@code true} if {@code value} is within any range, else {@code false}
     */
    public boolean isInside(int value)
    {
        int oddIndex = findRangeIndex(value);

        // An even index means value is at or after a range start and before that range's end. -1
        // is odd in two's complement, so values below all ranges count as outside.
        return (oddIndex & 1) == 0;
    }

    /**
     * Tests if {@code value} is NOT within any range.
     *
     * @param value test value
     *
     * @return {@code true} if {@code value} is outside any range, else {@code false}
     */
    public boolean isOutside(int value)
    {
        return (findRangeIndex(value) & 1) != 0;
    }

    /**
     * Tests if range created by {@code start <= val <= end} is within a single range.
     *
     * @param start for {@code start <= range <= end}
     * @param end   for {@code start <= range <= end}
     *
     * @return {@code true} if one range contains all values from {@code start} to {@code end}
     * @throws IllegalArgumentException if {@code  start >= end}.
     */
    public boolean isInside(int start, int end)
    {
        if ( start >= end )
        {
            throw new IllegalArgumentException(start + " not less than " + end);
        }

        // all given ranges must be IN a single actual range:
        int i1 = findRangeIndex(start);

        if ( (i1 & 1) != 0 )
        {
            // new range is "outside" "all ranges", so there is no one range, that covers new range
            return false;
        }

        // both indices within same range?
        int i2 = findRangeIndex(indices, i1, indices.length, end);

        // Searching from i1 gives i1 again only if no boundary lies within start ... end. E.g.
        // with ranges 2-4 and 8-9 (boundaries 2,5,8,10), 2 ... 4 gives 0 and 0 (true), while 3 ...
        // 6 gives 0 and 1 (false).
        return (i1 == i2);
    }

    /**
     * Tests if {@code range} is within any range.
     *
     * @param start  for {@code start <= range <= (start+length-1)}
     * @param length for {@code start <= range <= (start+length-1)}
     *
     * @return {@code result = for all (start <= range <= (start+length-1)) any range.isInside(range)}
     * @throws IllegalArgumentException if {@code length < 2}.
     */
    public boolean isRangeInside(int start, int length)
    {
        // A length below 2 makes end not greater than start, which raises the exception in
        // isInside.
        return isInside(start, start+length-1);
    }

    /**
     * Returns the intersection to <tt>this</tt> instance, that represents given range.
     *
     * @param start     for {@code start <= range <= end}
     * @param end       for {@code start <= range <= end}
     *
     * @return indices array, where all indices represent [0]: start, [1] - [n-1]: intersection bounds, [n]: end
     * @throws IllegalArgumentException if {@code start >= end}
     */
    public int[] intersection(int start, int end)
    {
        int     v, index, startIndex, endIndex, lhs, rhs;
        int[]   result;

        if ( start == end )
        {
            throw new IllegalArgumentException("no range given: " + start + " = " + end + ", to check this, use isInside(int) or isOutside(int)");
        }

        if ( start > end )
        {
            throw new IllegalArgumentException(start + " not less than " + end);
        }

        if ( indices.length == 0 )
        {
            return ArrayUtil.EMPTY_INT_ARRAY; // ------------------------------------------------------------- (empty) ->
        }

        // the start:

        startIndex = findRangeIndex(start);

        // Start is at or above the exclusive end of the last range, so nothing can intersect.
        if ( startIndex == indices.length-1 )
        {
            return ArrayUtil.EMPTY_INT_ARRAY; // ------------------------------------------------------------- (empty) ->
        }

        // based to start include in intersection:
        if ( (startIndex&1) == 0 )
        {
            // within single or multiple range - from is the lower bound:
            lhs = start;
        }
        else
        {
            // outside any range - lower bound is start of next range:
            lhs = indices[startIndex+1];
        }

        // the end:

        endIndex = findRangeIndex(indices, Math.max(0, startIndex), indices.length, end);

        // Only possible when start and end both lie below the first range.
        if ( endIndex == -1)
        {
            return ArrayUtil.EMPTY_INT_ARRAY; // ------------------------------------------------------------- (empty) ->
        }

        // based to end include in intersection:
        if ( (endIndex&1) == 0 )
        {
            // within single or multiple range - end is the higher bound:
            rhs = end;
        }
        else
        {
            // outside any range - higher bound is (inclusive) end of previous range:
            rhs = indices[endIndex]-1;
        }

        // Start and end lie in the same gap.
        if (lhs > rhs)
        {
            return ArrayUtil.EMPTY_INT_ARRAY; // ------------------------------------------------------------- (empty) ->
        }

        // Both lie inside the same range, so the given bounds are the intersection.
        if (startIndex == endIndex)
        {
            // same range:
            return new int[] {start, end}; // --------------------------------------------- {lhs, rhs} -----> (done)
        }

        // Either start is in a range and end in the gap after it, or start is in a gap and end in
        // the next range. E.g. boundaries 2,5,8,10 and 3 ... 6 give 3 ... 4.
        if ( startIndex+1 == endIndex )
        {
            // 2 neighbored ranges: to into one intersection range:
            return new int[] {lhs, rhs}; // ---------------------------------------------- {lhs, rhs} -----> (done)
        }

        // Start and end lie in gaps with exactly one whole range between them. E.g. boundaries
        // 2,5,8,10 and 0 ... 6 give 2 ... 4.
        if ( (start < lhs) && (startIndex+2 == endIndex) )
        {
            // 2 neighbored ranges, from is below lhs: to into one intersection range:
            return new int[] {lhs, rhs}; // ---------------------------------------------- {lhs, rhs} -----> (done)
        }

        // multiple:

        // first boundary above lhs:
        index = lhs == start ? startIndex+2 : startIndex+3;

        if ( index > endIndex )
        {
            index -= 2;
        }

        // check all range-boundaries (or find out, how many intersections will happen):
        for (v = 0; (index < indices.length) && (indices[index] <= rhs); v+=2, index += 2){}

        // the resulting to:
        result = new int[v+2]; // +2: for lhs, rhs

        // fill result array:

        result[0] = lhs;

        // Position of the exclusive end of the range holding lhs; from there, next starts and
        // exclusive ends alternate.
        index = lhs == start ? startIndex+1 : startIndex+2;

        // E.g. boundaries 2,5,8,10 and 3 ... 9 give the result 3, 5-1, 8, 9, that is, the pieces 3
        // ... 4 and 8 ... 9.
        for (v = 1, endIndex = result.length-1; v < endIndex; ++v, ++index)
        {
            // odd result positions hold (inclusive) range ends, even ones range starts:
            result[v] = indices[index]-(v&1);
        }

        result[endIndex] = rhs;

        return result;
    }

    /**
     * Removes range.
     *
     * <p>If the {@code start} and {@code end} values create the only and same entry of this instance are same, this instance will be emptied.</p>
     *
     * @param start for <tt>start <= k <= end</tt>
     * @param end   for <tt>start <= k <= end</tt>
     *
     * @return {@code true} if this instance is empty now, else {@code false}
     * @throws IllegalArgumentException if {@code from > to} or range is not matching.
     * @throws IllegalStateException    if <tt>this</tt> is empty.
     */
    public boolean removeRange(int start, int end)
    {
        int[]   result;
        int     resultIndex, v, oddIndex, exclEnd;

        if ( indices.length == 0 )
        {
            throw new IllegalStateException(this + " is empty");
        }

        // An exact match of the only range is checked before the argument checks and empties the
        // instance; this is the only path that returns true.
        if ( (indices.length == 2) && (indices[0] == start) && (indices[1] == end+1) )
        {
            indices = ArrayUtil.EMPTY_INT_ARRAY;

            return true; // ------------------------------------------------------------- (done, empty) --->
        }

        if ( start > end )
        {
            throw new IllegalArgumentException(start + " greater than " + end);
        }

        oddIndex = findRangeIndex(start);

        // start must lie inside a range (even index).
        if ( (oddIndex&1) != 0 )
        {
            throw new IllegalArgumentException(start + " is outside ranges: " +
                (oddIndex >= 0 ? (oddIndex == indices.length-1 ? ">= " + indices[oddIndex] : ">= " + indices[oddIndex] + " and < " + indices[oddIndex+1]) : "< " + indices[0]));
        }

        // end must lie in the same range as start.
        if ( findRangeIndex(indices, oddIndex, indices.length, end) != oddIndex )
        {
            throw new IllegalArgumentException(end + " is outside range " + indices[oddIndex] + " ... " + (indices[oddIndex+1]-1));
        }

        exclEnd = end+1;

        resultIndex = oddIndex;

        if ( indices[oddIndex] == start )
        {
            // The removed part covers the whole range, so both its boundaries are dropped. E.g.
            // 2,5,8,10 without 2 ... 4 leaves 8,10.
            if ( indices[resultIndex+1] == exclEnd )
            {
                result = new int[indices.length-2];

                if ( oddIndex > 0 )
                {
                    // copy up to begin of range after oddIndex:
                    resultIndex = oddIndex;

                    System.arraycopy(indices, 0, result, 0, resultIndex);
                }

                if (resultIndex < result.length)
                {
                    // copy after oddIndex:
                    v = oddIndex+2; // first index after range oddIndex

                    System.arraycopy(indices, v, result, resultIndex, result.length-resultIndex); // just appending missing values
                }

                indices = result;
            }
            else
            {
                indices[oddIndex] = exclEnd; // gap created (lhs)
            }
        }
        else if ( indices[oddIndex+1] == exclEnd )
        {
            // removed part reaches the end of the range: shorten the range
            indices[oddIndex+1] = start;
        }
        else
        {
            // removed part is strictly inside the range, so the range is split:
            v = oddIndex+1; // ref index in indices array before (after) new created range (and after (below) oddIndex)
            // E.g. boundaries 2,10 without 4 ... 6 become 2,4,7,10, that is, 2 ... 3 and 7 ... 9.
            result = new int[indices.length+2]; // two new values...

            System.arraycopy(indices, 0, result, 0, v);
            result[v] = start;
            result[v+1] = exclEnd;
            System.arraycopy(indices, v, result, v+2, indices.length-v);
            indices = result;
        }

        return false;
    }

    /**
     * Removes range.
     *
     * @param start  for <tt>start <= k <= (start+length-1)</tt>
     * @param length for <tt>start <= k <= (start+length-1)</tt>
     *
     * @return {@code true} if this instance is empty now, else {@code false}
     * @throws IllegalArgumentException if {@code length < 1} (calling {@link #removeRange(int, int)} produces that exception, too.)
     * @throws IllegalStateException    if <tt>this</tt> is empty.
     */
    public boolean removeRangeByLength(int start, int length)
    {
        return removeRange(start, start+length-1);
    }

    /**
     * Adds the next value above {@code r} that is not within any range.
     *
     * @param r reference number
     *
     * @return returns new range number that is next to {@code r}
     */
    public int addNextAbove(int r)
    {
        if (r == Integer.MAX_VALUE)
        {
            throw new IllegalArgumentException("there is no int value above " + Integer.MAX_VALUE);
        }

        r++;

        int i = findRangeIndex(r);

        // r lies inside a range, so take that range's exclusive end, the first value above it.
        if ( (i&1) == 0 )
        {
            // up to next range:
            r = indices[i+1];
        }

        addRange(r, r);

        return r;
    }

    /**
     * Adds new range.
     *
     * <p>If this range hits (reaches) edges (the lower or the upper), {@code true} will be returned - help to make adjustments.</p>
     *
     * @param start for {@code start <= val <= end}
     * @param end   for {@code start <= val <= end}
     *
     * @return {@code true} if the new range is below or above all previous ranges (or this instance was empty).
     * @throws IllegalArgumentException if <tt>from &gt; to</tt>, or the new range overlaps an existing range
     */
    public boolean addRange(int start, int end)
    {
        int v, i, exclEnd;
        int[] resnums;
        boolean bigger;

        if ( start > end )
        {
            throw new IllegalArgumentException(start + " greater than " + end);
        }

        if ( indices.length == 0 )
        {
            indices = new int[]{start, end+1};

            bigger = true;
        }
        else
        {
            // start must lie in a gap (odd index, or -1 below all ranges).
            int oddIndex = findRangeIndex(start);

            if ( (oddIndex&1) == 0 )
            {
                throw new IllegalArgumentException(start + " is inside range " + (indices[oddIndex] + " ... " + (indices[oddIndex+1]-1)));
            }

            // end must lie in the same gap. Math.max keeps the search start valid for -1, where a
            // result of -1 means end is also below the first range.
            if ( findRangeIndex(indices, Math.max(0, oddIndex), indices.length, end) != oddIndex )
            {
                String msg = end + " is beyond 'gap' ";
                msg += oddIndex == -1 ? " at start (before " + indices[oddIndex+1] + ")" : indices[oddIndex] + " ... " + (indices[oddIndex+1]-1);

                throw new IllegalArgumentException(msg);
            }

            // True when the new range goes below the first range or above the last one.
            bigger = (oddIndex == -1) || (oddIndex == indices.length-1);

            exclEnd = end+1;

            // indices[oddIndex] is the exclusive end of the range below, so equality means the new
            // range touches it.
            if ( (oddIndex >= 0) && (indices[oddIndex] == start) )
            {
                // new range directly follows the lower range - extend it:
                if ( (oddIndex < indices.length-2) && (indices[oddIndex+1] == exclEnd) )
                {
                    // new range fills the gap completely - join the two neighboured ranges:
                    resnums = new int[indices.length-2];
                    // E.g. 2,5,8,10 plus 5 ... 7 touches both neighbours and becomes 2,10.
                    i = oddIndex;

                    if ( oddIndex > 0 )
                    {
                        // copy up to begin of range after oddIndex:
                        System.arraycopy(indices, 0, resnums, 0, i);
                    }

                    if (i < resnums.length)
                    {
                        // copy after oddIndex:
                        v = oddIndex+2;

                        System.arraycopy(indices, v, resnums, i, resnums.length-i); // note: just appending missing values
                    }

                    // result starts with first range as given:
                    indices = resnums;

                    return bigger; // ---------------------------------------------------------------------------- (done)>
                }

                indices[oddIndex] = exclEnd; // gap created (lhs)

                return bigger; // ---------------------------------------------------------------------------- (done)>
            }

            // indices[oddIndex+1] is the start of the range above.
            if ( (oddIndex+1 < indices.length) && (indices[oddIndex+1] == exclEnd) )
            {
                // new range directly precedes the upper range - extend it downwards:

                indices[oddIndex+1] = start;

                return bigger; // ---------------------------------------------------------------------------- (done)>
            }

            // range touches no neighbour, so a new range is created:

            v = oddIndex+1; // ref index in indices array before (after) new created range (and after (below) oddIndex)
            // E.g. 2,5,8,10 plus 6 ... 6 touches neither neighbour and becomes 2,5,6,7,8,10.
            resnums = new int[indices.length+2]; // two new values...

            System.arraycopy(indices, 0, resnums, 0, v);
            resnums[v]    = start;
            resnums[v+1] = exclEnd;
            System.arraycopy(indices, v, resnums, v+2, indices.length-v);

            indices = resnums;

            return bigger; // ---------------------------------------------------------------------------- (done)>
        }

        // Reached only when the instance was empty.
        return bigger;
    }


    /**
     * Adds new range.
     *
     * @param start for {@code start <= val <= (start+length-1)}}
     * @param length for {@code start <= val <= (start+length-1)}}
     *
     * @return see {@link #addRange(int, int)}
     * @throws IllegalArgumentException if {@code length < 1}, or the new range overlaps an existing range
     */
    public boolean addRangeByLength(int start, int length)
    {
        return addRange(start, start+length-1);
    }

    /**
     * Returns the 0-based position of {@code value} counted over all values of all ranges.
     *
     * @param value value to check
     *
     * @return index in range or {@code -1} if {@code value} is outside any range
     * @throws IllegalStateException if the index exceeds {@link Integer#MAX_VALUE}
     */
    public int indexInRage(int value)
    {
        int i = findRangeIndex(value);

        if ( (i&1) != 0 )
        {
            return -1; // ------------------------------------------------------------- (-1) ->
        }

        // Offset within the value's own range; the sizes of all lower ranges are summed into a
        // long, so the total may exceed int.
        long testVal = value-indices[i];

        // Java evaluates the left operand first, so each step subtracts a range start from its
        // exclusive end, giving the range's size. E.g. for 2,5,8,10 and value 9: 1 + 3 = 4, since
        // the values 2,3,4,8,9 put 9 at position 4.
        while ( i > 0 )
        {
            // add sizes of all ranges below:
            testVal += indices[--i]-indices[--i];
        }

        if ( testVal > Integer.MAX_VALUE )
        {
            throw new IllegalStateException(testVal + " exceeds Integer.MAX_VALUE (" + Integer.MAX_VALUE + ")");
        }

        return (int)(testVal);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(CN);

        sb.append(" [");

        if ( indices.length > 1 )
        {
            // Ends are shown inclusive.
            sb.append(indices[0]).append('-').append(indices[1]-1);

            for ( int i = 2; i < indices.length; i += 2 )
            {
                sb.append('|').append(indices[i]).append('-').append(indices[i+1]-1);
            }
        }

        return sb.append(']').toString();
    }

    //
    // non public methods:
    //

    /**
     * Returns the index of the last boundary in {@link #indices} not greater than {@code key}:
     * an even index if {@code key} is within a range, an odd index (or {@code -1}) if it is outside all ranges.
     *
     * @param key key to test for.
     *
     * @return calculated index (see above)
     */
    private int findRangeIndex(int key)
    {
        return findRangeIndex(indices, 0, indices.length, key);
    }

    /**
     * Binary search for the last boundary in {@code a[fromIndex ... toIndex-1]} that is less than or equal to {@code key}.
     *
     * @param a         the array to be searched
     * @param fromIndex the index of the first element (inclusive) to be searched
     * @param toIndex   the index of the last element (exclusive) to be searched
     * @param key       the value to be searched for
     *
     * @return index of that boundary, or {@code fromIndex-1} if all searched boundaries are greater than {@code key}
     */
    private static int findRangeIndex(int[] a, int fromIndex, int toIndex, int key)
    {
        while (fromIndex < toIndex)
        {
            // The unsigned shift keeps the midpoint correct even if the index sum exceeds
            // Integer.MAX_VALUE.
            int mid = (fromIndex + toIndex) >>> 1;

            // Equal keys move right, so the result is the last boundary not greater than key.
            if (key >= a[mid])
            {
                fromIndex = mid + 1;
            }
            else
            {
                toIndex = mid;
            }
        }

        // Here fromIndex equals toIndex, the first boundary above key. E.g. for 2,5,8,10, key 3
        // gives 0 (inside), 5 gives 1 (outside) and 1 gives -1.
        return toIndex-1;
    }
}
