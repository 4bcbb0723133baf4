package de.evtevo.jm.common.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Helper methods for arrays of all sorts, like searching and adding/removing elements
 */
public class ArrayUtil {
    private static final Class<ArrayUtil> CL = ArrayUtil.class;
    private static final String CN = CL.getSimpleName ();

    /**
     * These zero-length arrays are shared. With no elements, there is nothing in them a caller
     * could change.
     */
    public static final int[]      EMPTY_INT_ARRAY      =       new int[0];
    public static final long[]     EMPTY_LONG_ARRAY     =      new long[0];
    public static final double[]   EMPTY_DOUBLE_ARRAY   =    new double[0];
    public static final String[]   EMPTY_STRING_ARRAY   =    new String[0];

    private ArrayUtil () {
    }

    /**
     *  sort an array in-place, moving all null values to one end of the array, and return the number of non-null elements
     *
     *  @param array      the array to sort
     *  @param nullsFirst push null values to start of array if 'nullsFirst' is true, place them at the end otherwise
     *
     *  @return number of non-null array entries, which are sorted and placed behind leading or before trailing null entries
     */
    public static <T extends Comparable<T>> int sort (final T[] array, final boolean nullsFirst) {
        if (array == null  ||  array.length == 0)
            return 0;

        int result;
        if (array.length == 1)
            return  array[0] != null ? 1 : 0;  // shortcut for single element array

        // Nulls are gathered at one end before sorting because Arrays.sort calls compareTo on the
        // elements and a null throws NullPointerException. The non-null block is sorted through a
        // copy of exactly its length.
        if (nullsFirst) {
            int i, s;

            s = 0;
            i = array.length - 1;
            // s counts the nulls packed at the bottom, and each null found at the top trades
            // places with the element at s. Example: [b, null, a] becomes [null, b, a] with s = 1.
            // The block [b, a] is then sorted, giving [null, a, b] and a return value of 2.
            while (i > s) {
                // move null values from upper index to bottom index, the bottom element takes their place
                while (i > s  &&  array[i] == null) {
                    array[i] = array[s];
                    array[s] = null;
                    // move bottom pointer one upwards
                    s ++;
                }
                i --;
            }

            if (array[s] == null)
                // skip one element if first element is also null still
                s ++;

            result = array.length - s;
            final T[] a = ArrayUtil.emptyArrayFor (array, result);
            System.arraycopy (array, s, a, 0, result);
            Arrays.sort (a);
            System.arraycopy (a, 0, array, s, result);

        } else {
            int s, e;

            e = array.length - 1;
            // This mirrors the branch above: a null found from the bottom swaps with the element
            // at e, and e ends on the last non-null slot. Example: [null, b, a] becomes [a, b,
            // null], result 2, and sorting the block keeps [a, b, null].
            for (s = 0;  s < e;  s ++) {
                // move null values from bottom index to upper index, the upper element takes their place
                while (s < e  &&  array[s] == null) {
                    array[s] = array[e];
                    array[e] = null;
                    // move upper pointer one downwards
                    e --;
                }
            }

            if (array[e] == null)
                e --;

            result = e + 1;
            final T[] a = ArrayUtil.emptyArrayFor (array, result);
            System.arraycopy (array, 0, a, 0, result);
            Arrays.sort (a);
            System.arraycopy (a, 0, array, 0, result);
        }
        return  result;
    }

    public static void reverse (final byte[] array) {
        if (array == null  ||  array.length < 2)
            return;

        final int last = array.length - 1;
        // Index i is swapped with last - i over the first half, so with odd length the middle
        // element stays. Example: length 5 swaps 0 with 4 and 1 with 3.
        final int loops = array.length / 2;
        for (int i = 0;  i < loops;  i ++) {
            final byte v = array[i];
            final int j = last - i;
            array[i] = array[j];
            array[j] = v;
        }
    }

    public static void reverse (final short[] array) {
        if (array == null  ||  array.length < 2)
            return;

        final int last = array.length - 1;
        final int loops = array.length / 2;
        for (int i = 0;  i < loops;  i ++) {
            final short v = array[i];
            final int j = last - i;
            array[i] = array[j];
            array[j] = v;
        }
    }

    public static void reverse (final int[] array) {
        if (array == null  ||  array.length < 2)
            return;

        final int last = array.length - 1;
        final int loops = array.length / 2;
        for (int i = 0;  i < loops;  i ++) {
            final int v = array[i];
            final int j = last - i;
            array[i] = array[j];
            array[j] = v;
        }
    }

    public static void reverse (final long[] array) {
        if (array == null  ||  array.length < 2)
            return;

        final int last = array.length - 1;
        final int loops = array.length / 2;
        for (int i = 0;  i < loops;  i ++) {
            final long v = array[i];
            final int j = last - i;
            array[i] = array[j];
            array[j] = v;
        }
    }

    public static void reverse (final float[] array) {
        if (array == null  ||  array.length < 2)
            return;

        final int last = array.length - 1;
        final int loops = array.length / 2;
        for (int i = 0;  i < loops;  i ++) {
            final float v = array[i];
            final int j = last - i;
            array[i] = array[j];
            array[j] = v;
        }
    }

    public static void reverse (final double[] array) {
        if (array == null  ||  array.length < 2)
            return;

        final int last = array.length - 1;
        final int loops = array.length / 2;
        for (int i = 0;  i < loops;  i ++) {
            final double v = array[i];
            final int j = last - i;
            array[i] = array[j];
            array[j] = v;
        }
    }

    public static void reverse (final boolean[] array) {
        if (array == null  ||  array.length < 2)
            return;

        final int last = array.length - 1;
        final int loops = array.length / 2;
        for (int i = 0;  i < loops;  i ++) {
            final boolean v = array[i];
            final int j = last - i;
            array[i] = array[j];
            array[j] = v;
        }
    }

    public static void reverse (final char[] array) {
        if (array == null  ||  array.length < 2)
            return;

        final int last = array.length - 1;
        final int loops = array.length / 2;
        for (int i = 0;  i < loops;  i ++) {
            final char v = array[i];
            final int j = last - i;
            array[i] = array[j];
            array[j] = v;
        }
    }

    /**
     * Only references are swapped; the elements themselves are not copied.
     */
    public static void reverse (final Object[] array) {
        if (array == null  ||  array.length < 2)
            return;

        final int last = array.length - 1;
        final int loops = array.length / 2;
        for (int i = 0;  i < loops;  i ++) {
            final Object v = array[i];
            final int j = last - i;
            array[i] = array[j];
            array[j] = v;
        }
    }

    @SuppressWarnings("unchecked")
	public static <T> T[] emptyArrayFor (final T[] array, final int length) {
        // The runtime component type is used, so a String[] seen as Object[] yields a String[].
        // Null in gives null out.
        return  array == null ? null : (T[]) emptyArrayFor (array.getClass ().getComponentType (), length);
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] emptyArrayFor (final Class<T> objectClass, final int length) {
        // Array.newInstance would throw NegativeArraySizeException; this reports the bad length as
        // IllegalArgumentException instead.
        if (length < 0)
            throw  new IllegalArgumentException ("length must be >= 0, can't be " + length);

        return  (T[]) Array.newInstance (objectClass, length);
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] wrapInArray (final T exampleValue, final int length) {
        // The array type comes from exampleValue's runtime class, so other slots accept only that
        // class or subclasses. Length 0 throws ArrayIndexOutOfBoundsException at a[0], and slots
        // after 0 stay null.
        final T[] a = (T[]) Array.newInstance (exampleValue.getClass (), length);
        a[0] = exampleValue;
        return  a;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] enlargeArray (final T[] array, final int newLength) {
        // array[0] becomes the fill value, so an empty array or a null first element is rejected.
        if (array.length == 0  ||  array[0] == null)
            throw  new IllegalArgumentException ("there is no first field to use as default for enlargement");

        return  enlargeArray (array, newLength, array[0]);
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] enlargeArray (final T[] array, final int newLength, final T defaultValue) {
        // Shrinking is rejected.
        if (array.length > newLength)
            throw  new IllegalArgumentException ("array with length of " + array.length + " can't be 'enlarged' to " + newLength);

        // Same length returns the argument itself, not a copy.
        if (array.length == newLength)
            return  array;

        final int oldLength = array.length;
        // Arrays.copyOf keeps the runtime component type. Every new slot receives the same
        // defaultValue reference.
        final T[] newArray = Arrays.copyOf (array, newLength);
        for (int j = oldLength;  j < newArray.length;  j ++) {
            newArray[j] = defaultValue;
        }
        return  newArray;
    }

    /**
     *  @param array the array to append entries to
     *  @param entries the entries to append to array
     *
     *  @return new array with enlarged <code>array</code> including the appended <code>entries</code>
     */
    @SafeVarargs
	@SuppressWarnings("unchecked")
    public static <T> T[] copyAndAdd (final T[] array, final T... entries) {
        final int oldLength = array.length;
        // copyOf keeps array's runtime type, so an entry not assignable to it makes arraycopy
        // throw ArrayStoreException. Example: 2 elements plus 3 entries give length 5, with the
        // entries at 2..4.
        final T[] newArray = Arrays.copyOf (array, oldLength + entries.length);
        System.arraycopy (entries, 0, newArray, oldLength, entries.length);

        return  newArray;
    }

    /**
     *  <b>Hint</b>:
     *    copy original array with one more element (value of 'entry')
     *
     *      actual        the sorted array to add 'entry' to
     *      entry         the value to add to 'actual'
     *
     *      return        new array with enlarged 'actual' including the 'entry' value
     */
    @SuppressWarnings("unchecked")
    public static <T extends Comparable<T>> T[] addInSortedTypedArray (final T[] actual, final T entry) {
        final int origLen = actual.length;
        // The new array takes actual's runtime component type, so it can hold whatever actual
        // could.
        final T[] a = ArrayUtil.emptyArrayFor (actual, actual.length + 1);

        // actual must be sorted by natural order. A missing value comes back as -(insertionPoint)
        // - 1, and adding 1 then negating recovers the insertion point. Example: 5 in [1, 3, 7]
        // returns -3, giving pos 2 and [1, 3, 5, 7]. A present value is inserted at the index
        // binarySearch found.
        int pos = Arrays.binarySearch (actual, entry);
        if (pos < 0) {
            pos ++;
            pos *= -1;
        }

        System.arraycopy (actual, 0, a, 0, pos);
        a[pos] = entry;
        System.arraycopy (actual, pos, a, pos + 1, origLen - pos);

        return a;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[] removeFromTypedArray (final T[] array, final int index) {
        // An empty array asks for length -1, which emptyArrayFor rejects with
        // IllegalArgumentException. Example: length 5 with index 2 copies 0..1, then 3..4 into
        // 2..3.
        final T[] a = ArrayUtil.emptyArrayFor (array, array.length - 1);
        if (index > 0)  System.arraycopy (array, 0,          a, 0,     index);
        if (index < a.length)  System.arraycopy (array, index + 1, a, index, a.length - index);
        return a;
    }

    /**
     *  Moves the element at <code>index</code> inside <code>array</code> to position <code>toIndex</code> of <code>array</code>.
     *  All other elements are moved upwards or downwards one position in order to compensate the change in
     *  element position
     */
    public static <T> void moveElement (final T[] array, final int index, final int toIndex) {
        final int last = array.length - 1;
        String msg = null;

        if (index < 0  ||  index > last)
            msg = "index " + index + " is outside 0 ... " + last;
        else
            if (toIndex < 0  ||  toIndex > last)
                msg = "target " + toIndex + " is outside 0 ... " + last;

        if (msg != null)
            throw  new IllegalArgumentException (msg);

        if (index == toIndex)  // nothing to do
            return;

        // The element is saved before the shift overwrites array[index].
        final T o = array[index];
        // System.arraycopy handles overlapping ranges as if through a temporary array, so shifting
        // within one array works. Example: moving index 0 to 2 in [a, b, c, d] shifts b and c
        // down, giving [b, c, a, d].
        if (index < toIndex) {
            // move src upper areas downwards down to 'targetIndex'
            System.arraycopy (  array, index + 1,
                                array, index,
                                toIndex - index);
        } else {
            // move src "lower" areas upwards to 'targetIndex'
            System.arraycopy (  array, toIndex,
                                array, toIndex + 1,
                                index - toIndex);
        }
        array[toIndex] = o;
    }


    /**
     *  @param array original array with maybe non-distinct values
     *
     *  @return new array with distinct values
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] distinctValuesOf (final T[] array) {
        // indexes of all values being equal to a value at a lower index
        final int toSkip[] = new int[array.length - 1];

        // there can be mixtures of null and non-null values in array.
        int toSkipIdx = 0;
        boolean doContinue = false;
        // Each duplicate index is recorded only once, by the first occurrence of its value, so at
        // most length - 1 entries land in toSkip. An empty array makes toSkip's size -1 and throws
        // NegativeArraySizeException.
        for (int i = 0;  i < array.length;  i ++) {
            for (int j = 0;  j < toSkip.length;  j ++) {
                // Unfilled slots of toSkip still hold 0. Index 0 is never a later duplicate, so
                // the i > 0 test keeps those zeros from matching.
                if (i > 0  &&  i == toSkip[j]) {
                    doContinue = true;
                    break;
                }
            }

            if (doContinue) {
                doContinue = false;
                continue;
            }

            // Only later positions are compared. Nulls match only nulls and other values use
            // equals, so the first occurrence survives and every later equal one is marked. The
            // work grows with the square of the length.
            for (int j = i + 1;  j < array.length;  j ++) {
                if (array[i] == null  ?  (array[j] == null)  :  array[i].equals (array[j]))
                    toSkip[toSkipIdx ++] = j;
            }
        }

        final T[] projectedArray = ArrayUtil.emptyArrayFor (array, array.length - toSkipIdx);
        if (toSkipIdx == 0) {
            System.arraycopy (array, 0, projectedArray, 0, array.length);
        } else {
            int startCopy = 0, p = 0;
            int len;

            // copy the ranges between skipped indexes in ascending order
            Arrays.sort (toSkip, 0, toSkipIdx);
            // Example: [a, a, b, b] gives toSkip [1, 3]. The loop copies index 0, then index 2,
            // giving [a, b] with first occurrences in their original order.
            for (int i = 0;  i < toSkipIdx;  i ++) {
                len = toSkip[i] - startCopy;
                if (len == 0)  continue;

                System.arraycopy (array, startCopy, projectedArray, p, len);
                p += len;
                startCopy = toSkip[i] + 1;
                // Runs of adjacent skipped indexes are passed over here, so the next range starts
                // behind the whole run.
                while (i + 1 < toSkipIdx  &&  toSkip[i + 1] == startCopy) {
                    startCopy = toSkip[++ i] + 1;
                }
            }
            // This is the tail behind the highest skipped index. It is zero when the last element
            // itself was skipped.
            len = array.length - 1 - toSkip[toSkipIdx - 1];
            if (len > 0)
                System.arraycopy (array, toSkip[toSkipIdx - 1] + 1, projectedArray, p, len);
        }

        return projectedArray;
    }

    @SuppressWarnings("unchecked")
    public static <T> T[][] split (final T[] array, final Comparable<T> predicate) {
        // copy and partition
        int idx = array.length - 1;
        // An empty input yields two empty rows of the component type.
        if (idx < 0)
            return  (T[][]) Array.newInstance (array.getClass ().getComponentType (), 2, 0);

        // The input stays unchanged because only the clone is partitioned. Order within each part
        // is not kept.
        final T[] cpy = array.clone ();

        int i = 0;
        while (i <= idx) {
            // Elements with predicate.compareTo(e) < 0 are swapped to the top end and idx shrinks.
            // The swapped-in element is tested again before i advances.
            while (predicate.compareTo (cpy[i]) < 0 && i < idx) {
                final T o = cpy[i];
                cpy[i] = cpy[idx];
                cpy[idx] = o;
                idx --;
            }
            i ++;
        }

        // from 'idx' on, 'cpy[]' holds the values greater than predicate.
        if (predicate.compareTo (cpy[idx]) >= 0)
            idx ++;

        // split data into two arrays
        final Class<?> clasz = cpy.getClass ().getComponentType ();
        // The scan stops at i == idx without testing cpy[idx], which is why that element was
        // checked once more above. The first row gets the elements with predicate.compareTo(e) >=
        // 0 and the second row gets the rest. Example: [5, 1] with predicate 3 gives [1] and [5].
        final T[] lt = (T[]) ArrayUtil.emptyArrayFor (clasz, idx);
        final T[] ge = (T[]) ArrayUtil.emptyArrayFor (clasz, cpy.length - idx);

        System.arraycopy (cpy, 0,   lt, 0, idx);
        System.arraycopy (cpy, idx, ge, 0, ge.length);

        // The result is built as a [2][0] array of the component type so its runtime type is
        // T[][]. Both rows are replaced below.
        final T[][] r = (T[][]) Array.newInstance (cpy.getClass ().getComponentType (), 2, 0);
        r[0] = lt;
        r[1] = ge;
        return  r;
    }

    /**
     *
     *  @param array   the array to check
     *
     *  @return true if array is sorted ascending or <code>null</code> or has less than two elements
     */
    public static <T extends Comparable<T>> boolean checkSorted (final T[] array) {
        return  checkSorted (array, true);
    }

    /**
     *  Check if <code>array</code> is sorted in increasing or decreasing order.
     *  An array with <code>null</code> or less than 2 elements is always considered to be sorted in any direction.
     *
     *  @param array     the array to check
     *  @param ascending true if array is expected to be sorted ascending, false if sorted descending
     *
     *  @return true if array is ascending/descending or <code>null</code> or has less than two elements. false otherwise
     */
    public static <T extends Comparable<T>> boolean checkSorted (final T[] array, final boolean ascending) {
        return   firstUnsortedIndex (array, ascending) == -1;
    }

    /**
     *  Similar to {@link ArrayUtil#checkSorted(Comparable[], boolean)} but returns the index of the first element not being sorted,
     *  or -1 if there is no such position inside of <code>array</code>.
     *
     *  @param array the array to check
     *
     *  @return index of first array element not being sorted ascending or -1 if <code>array</code> is either <code>null</code>
     *          or contains less than two elements.
     */
    public static <T extends Comparable<T>> int firstUnsortedIndex (final T[] array) {
        return  firstUnsortedIndex (array, true);
    }

    /**
     *  @see ArrayUtil#firstUnsortedIndex(Comparable[])
     */
    public static <T extends Comparable<T>> int firstUnsortedIndex (final T[] array, final boolean ascending) {
        if (array == null  ||  array.length < 2)
            return -1;

        int index = 0;
        T curr = array[0];

        if (ascending) {
            // The first pass compares array[0] with itself, so the returned index points at the
            // element that breaks the order. Example: [1, 3, 2] ascending gives 2. Equal
            // neighbours count as sorted.
            for (final T v : array) {
                // v is lower than the lower array border ? -> sort violation
                if (curr.compareTo (v) > 0)
                    return index;

                index ++;
                curr = v;
            }
        } else {
            for (final T v : array) {
                // v is higher than the lower array border ?
                if (curr.compareTo (v) < 0)
                    return index;

                index ++;
                curr = v;
            }
        }
        return  -1;
    }

    public static <T> boolean checkSorted (final T[] array, final Comparator<T> comp) {
        return  checkSorted (array, comp, true);
    }

    public static <T> boolean checkSorted (final T[] array, final Comparator<T> comp, final boolean ascending) {
        return  firstUnsortedIndex (array, comp, ascending) == -1;
    }

    public static <T> int firstUnsortedIndex (final T[] array, final Comparator<T> comp) {
        return  firstUnsortedIndex (array, comp, true);
    }

    /**
     *  Checks whether <code>array</code> is sorted by increasing increasing or decreasing order.
     *  The sort order is determined by <code>comp</code>.
     *  Null values inside of <code>array</code> are not allowed, all array elements must be sortable
     *  using <code>comp</code>.
     *  If array is either null or contains less than two elements, -1 is returned in order to indicate that
     *  <code>array</code> is "sorted" - by number of elements inside it.
     *
     *  @param array     the array to check
     *  @param comp      comparator used to compare array elements
     *  @param ascending true if checking for increasing array sequence, false otherwise
     *
     *  @return -1 if <code>array</code> is increasing sorted ascending or descending regarding by <code>comp</code>,
     *          index of first element inside of <code>array</code> at which sequence is not sorted by <code>comp</code>.
     */
    public static <T> int firstUnsortedIndex (final T[] array, final Comparator<T> comp, final boolean ascending) {
        if (array == null  ||  array.length < 2)
            return -1;

        int index = 0;
        T curr = array[0];

        if (ascending) {
            // Indexing matches the Comparable variant: array[0] is first compared with itself, and
            // comp receives (previous, current).
            for (final T v : array) {
                // v is lower than the lower array border ? -> sort violation
                if (comp.compare (curr, v) > 0)
                    return index;

                index ++;
                curr = v;
            }
        } else {
            for (final T v : array) {
                // v is higher than the lower array border ?
                if (comp.compare (curr, v) < 0)
                    return index;

                index ++;
                curr = v;
            }
        }
        return  -1;
    }

    /**
     *  copy original array without the element at 'idx'
     *
     *  @param array         the array to remove the element from
     *  @param idx           the index of the element to remove
     *
     *  @return new array with 'array' reduced by the element at 'idx'
     */
    public static int[] removeFromArray (final int[] array, final int idx) {
        // An empty array makes the size -1 and throws NegativeArraySizeException. The guards skip
        // empty copies at either end.
        final int newArray[] = new int[array.length - 1];
        if (idx > 0)  System.arraycopy (array, 0,      newArray, 0,     idx);
        if (idx < newArray.length)  System.arraycopy (array, idx + 1, newArray, idx, newArray.length - idx);

        return newArray;
    }

    /**
     *  copy original array with one more element (value of 'entry')
     *
     *  @param array         the array to add 'entry' to
     *  @param entry         the value to add to 'array'
     *
     *  @return new array with enlarged 'array' including the 'entry' value
     */
    public static int[] addInSortedArray (final int[] array, final int entry) {
        final int origLen = array.length;
        final int newArray[] = new int[origLen + 1];

        // Decoding works as in addInSortedTypedArray: 5 in [2, 4, 6] returns -3, so pos is 2 and
        // the result is [2, 4, 5, 6].
        int pos = Arrays.binarySearch (array, entry);
        if (pos < 0) {
            pos ++;
            pos *= -1;
        }

        // The guards only skip zero-length copies at either end.
        if (pos > 0)  System.arraycopy (array, 0,   newArray, 0,          pos);
        newArray[pos] = entry;
        if (origLen > pos)  System.arraycopy (array, pos, newArray, pos + 1,  origLen - pos);

        return newArray;
    }

    /**
     *  calculates the intersection between two arrays.
     *  The returned array is sorted, the input arrays remain unchanged.
     *
     *  Note:
     *   A clone of the array with less elements inside is generated to be used
     *   for sorted search of 'a' against 'b'
     *
     *  @param a              first array
     *  @param b              second array
     *
     *  @return intersection of 'a' and 'b'
     */
    public static int[] intersectionOf (final int[] a, final int[] b) {
        // Null or empty input returns the shared empty constant, not a new array.
        if (a == null  ||  a.length == 0  ||  b == null  ||  b.length == 0)
            return  ArrayUtil.EMPTY_INT_ARRAY;

        // On equal length, b counts as smaller. The other array is scanned, and its values are
        // kept as often as they occur there. Example: a = [1, 2] and b = [1, 1, 3] give [1, 1].
        final int[] smaller = a.length < b.length ? a : b;
        // Both inputs are cloned because tmp is rearranged and search is sorted in place.
        final int[] tmp     = smaller == a ? b.clone () : a.clone ();
        final int[] search  = smaller.clone ();

        // A one-element hit returns the clone directly. A miss falls through to the general path,
        // which then yields an empty array.
        if (search.length == 1) {
            final int e = search[0];
            for (final int i : tmp) {
                if (i == e)
                    return  search;
            }
        }
        Arrays.sort (search);

        int nextIdx = 0;
        int len = tmp.length;
        while (nextIdx < len) {
            // A miss is overwritten by the last unchecked value and len shrinks. nextIdx stays
            // where it is, so the moved value is tested next. Hits collect in tmp[0 .. nextIdx).
            if (Arrays.binarySearch (search, tmp[nextIdx]) < 0  &&  len > 0) {
                // replace the value not found by the last value and check that one next
                tmp[nextIdx] = tmp[-- len];
                continue;
            }
            nextIdx ++;
        }

        final int[] r = Arrays.copyOf (tmp, nextIdx);
        if (nextIdx > 1)
            Arrays.sort (r);

        return  r;
    }

    /**
     *  Creates union from all arrays of ints in 'parts' in sorted order.
     *  Sub arrays of 'parts' can be of any length, null is allowed
     *    and will be ignored.
     *
     *  @param  parts     array of single int arrays to union.
     *  @param  sorted    true if all sub arrays inside 'parts' are sorted already
     *
     *  @return           array of union of all 'parts'.
     *                      An empty int array is returned if 'parts' is empty or if all int arrays inside 'parts' are null or empty.
     */
    public static  int[] unionOf (final int[][] parts, final boolean sorted) {
        int largest, maxLen, sumOfLengths;
        int i, src;
        int[] result;

        largest      = -1;
        maxLen       = 0;
        src          = parts.length;
        sumOfLengths = 0;
        // The first pass counts non-empty parts in src and picks the first longest one.
        // sumOfLengths bounds the result size for the unsorted branch.
        for (int idx = 0;  idx < parts.length;  idx ++) {
            if (parts[idx] == null  ||  parts[idx].length == 0) {
                src --;
            } else {
                if (parts[idx].length > maxLen) {
                    maxLen = parts[idx].length;
                    largest = idx;
                }

                sumOfLengths += parts[idx].length;
            }
        }
        // No usable part gives a fresh empty array. With one usable part, that part is cloned, so
        // the caller never gets back one of its own arrays.
        if (src == 0)
            return  new int[0];
        if (src == 1) {
            result = parts[largest].clone ();
            if (! sorted)
                Arrays.sort (result);

            return  result;
        }

        int newLen;
        // In the sorted branch, row 0 is the longest part, and each further part adds a row of its
        // values not found in any earlier row. binarySearch on the rows relies on every part being
        // sorted ascending. A row takes values in order from one part, so it stays sorted too.
        if (sorted) {
            newLen = parts[largest].length;
            final int[][] uniques = new int[src][];
            uniques[0] = parts[largest];
            i = 1;

            int vIdx, idx;
            boolean found;
            //   search for all values from all arrays inside uniques[] and add them to next free sub-array
            for (src = 0;  src < parts.length;  src ++) {
                if (src == largest  ||  parts[src] == null  ||  parts[src].length == 0)
                    continue;

                uniques[i] = new int[parts[src].length];
                vIdx = 0;

                //  add values from src-parts[] which aren't already inside uniques[]
                for (int idx2 = 0; idx2 < parts[src].length; idx2 ++) {
                    final int v = parts[src][idx2];
                    found = false;

                    for (int j = 0; j < i; j ++) {
                        idx  = Arrays.binarySearch (uniques[j], v);
                        if (idx >= 0) {
                            found = true;
                            break;
                        }
                    }
                    // The part is sorted, so a value repeated in it follows the one just kept.
                    if (! found  &&  (vIdx == 0  ||  uniques[i][vIdx - 1] != v)) {
                        uniques[i][vIdx ++] = v;
                    }
                }
                // The row is trimmed to the values kept, so the final copy adds no zeros.
                if (vIdx < uniques[i].length) {
                    final int[] tmp = new int[vIdx];
                    System.arraycopy (uniques[i], 0, tmp, 0, vIdx);
                    uniques[i] = tmp;
                }

                newLen += uniques[i].length;
                i++;
            }
            result = new int[newLen];
            i = 0;
            for (src = 0;  src < uniques.length;  src ++) {
                System.arraycopy (uniques[src], 0, result, i, uniques[src].length);
                i += uniques[src].length;
            }

        } else {
            // In the unsorted branch, result has room for every value. New values are appended at
            // newLen, and later values are compared against everything appended so far by a linear
            // scan.
            result = new int[sumOfLengths];
            newLen = parts[largest].length;
            System.arraycopy (parts[largest], 0, result, 0, newLen);

            boolean found;
            //   search for all values from all arrays inside result[] and append them if missing
            for (src = 0;  src < parts.length;  src ++) {
                if (src == largest  ||  parts[src] == null  ||  parts[src].length == 0)
                    continue;

                //  add values from src-parts[] which aren't already inside result[]
                for (int idx2 = 0; idx2 < parts[src].length; idx2 ++) {
                    final int v = parts[src][idx2];
                    found = false;

                    for (int j = 0; j < newLen; j ++) {
                        if (result[j] == v) {
                            found = true;
                            break;
                        }
                    }
                    if (! found) {
                        result[newLen ++] = v;
                    }
                }
            }
            // The unused tail is cut off before sorting.
            final int[] tmp = new int[newLen];
            System.arraycopy (result, 0, tmp, 0, newLen);
            result = tmp;
        }
        Arrays.sort (result);
        return  result;
    }

    public static boolean checkSorted (final int[] sequence) {
        return   checkSorted (sequence, true);
    }

    public static boolean checkSorted (final int[] sequence, final boolean ascending) {
        if (sequence == null  ||  sequence.length < 2)
            return  true;

        int curr = sequence[0];
        if (ascending) {
            // Equal neighbours are accepted, and element 0 is first compared with itself.
            for (final int v : sequence) {
                if (v < curr)
                    return  false;

                curr = v;
            }
        } else {
            for (final int v : sequence) {
                if (v > curr)
                    return  false;

                curr = v;
            }
        }
        return  true;
    }

    public static boolean checkSorted (final long[] sequence) {
        return   checkSorted (sequence, true);
    }

    public static boolean checkSorted (final long[] sequence, final boolean ascending) {
        if (sequence == null  ||  sequence.length < 2)
            return  true;

        long curr = sequence[0];
        if (ascending) {
            for (final long v : sequence) {
                if (v < curr)
                    return  false;

                curr = v;
            }
        } else {
            for (final long v : sequence) {
                if (v > curr)
                    return  false;

                curr = v;
            }
        }
        return  true;
    }

    /**
     *  check for any duplicate entries inside 'array'
     *
     *  @param  array the array to check distinct field entries for
     *
     *  @return sorted int[] of the values appearing more than once in 'array'
     */
    public static  int[] checkUniqueEntries (final int[] array) {
        Set<Integer> duplicates = null;
        final Set<Integer> uniques = new HashSet<> ();
        // Each value is listed once, however often it repeats. Example: [3, 1, 3, 3, 2, 1] gives
        // [1, 3].
        for (final int v : array) {
            if (! uniques.add (v)) {
                if (duplicates == null)
                    duplicates = new HashSet<> ();
                duplicates.add (v);
            }
        }
        if (duplicates == null)
            return  EMPTY_INT_ARRAY;

        int i = 0;
        final int[] values = new int[duplicates.size ()];
        for (final int value : duplicates) {
            values[i ++] = value;
        }
        Arrays.sort (values);

        return  values;
    }

    /**
     *  check for any duplicate entries inside 'array'
     *
     *  @param  array the array to check distinct field entries for
     *
     *  @return sorted long[] of the values appearing more than once in 'array'
     */
    public static  long[] checkUniqueEntries (final long[] array) {
        Set<Long> duplicates = null;
        final Set<Long> uniques = new HashSet<Long> ();
        for (final long v : array) {
            if (! uniques.add (v)) {
                if (duplicates == null)
                    duplicates = new HashSet<Long> ();
                duplicates.add (v);
            }
        }
        if (duplicates == null)
            return  EMPTY_LONG_ARRAY;

        int i = 0;
        final long[] values = new long[duplicates.size ()];
        for (final long value : duplicates) {
            values[i ++] = value;
        }
        Arrays.sort (values);

        return  values;
    }

    /**
     *  check for any duplicate entries inside 'array'
     *
     *  @param  array the array to check distinct field entries for
     *
     *  @return sorted double[] of the values appearing more than once in 'array'
     */
    public static  double[] checkUniqueEntries (final double[] array) {
        Set<Double> duplicates = null;
        final Set<Double> uniques = new HashSet<Double> ();
        for (final double v : array) {
            // Boxed Double equality treats NaN as equal to NaN and keeps 0.0 apart from -0.0,
            // unlike ==.
            if (! uniques.add (v)) {
                if (duplicates == null)
                    duplicates = new HashSet<Double> ();
                duplicates.add (v);
            }
        }
        if (duplicates == null)
            return  new double[0];

        int i = 0;
        final double[] values = new double[duplicates.size ()];
        for (final double value : duplicates) {
            values[i ++] = value;
        }
        Arrays.sort (values);

        return  values;
    }

    /**
     *  check for any duplicate entries inside 'array'
     *
     *  @param  array the array to check distinct field entries for
     *
     *  @return array of the values appearing more than once in 'array'
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] checkUniqueEntries (final T[] array) {
        Set<T> duplicates = null;
        final Set<T> uniques = new HashSet<T> ();
        // HashSet accepts null, so a repeated null is reported as well.
        for (final T v : array) {
            if (! uniques.add (v)) {
                if (duplicates == null)
                    duplicates = new HashSet<T> ();
                duplicates.add (v);
            }
        }
        if (duplicates == null)
            return  Arrays.copyOf (array, 0);

        // Order follows HashSet iteration, not input order. Arrays.copyOf keeps the input's
        // runtime component type and is exactly duplicates.size() long, so toArray fills this very
        // array.
        return  duplicates.toArray (Arrays.copyOf (array, duplicates.size ()));
    }

    /**
     *  check for entries inside 'array' being inside 'expected' and for entries appearing more than once inside 'array'
     *
     *  @param  name           name for 'array' (to be included inside exception message in case of issues)
     *  @param  array          the array to check distinct field entries for
     *  @param  expected       optional, array of entries not allowed inside 'array'.
     *                             If null or of zero length, this parameter won't be used.
     *
     *  @return sorted copy of 'array', or 'array' itself if it is null or empty
     *
     *  @throws IllegalArgumentException if there are duplicate entries or entries contained in 'expected'
     */
    public static int[] sortAndCheckUniqueEntries (final int[] array, final String name, final int... expected) {
        // Null or empty input comes back as the same reference, not a copy.
        if (array == null  ||  array.length == 0)
            return  array;

        // The check works on a sorted copy, so equal values become neighbours and the input array
        // keeps its order.
        final int[] dst = array.clone ();
        Arrays.sort (dst);

        final boolean doCheckExpected;
        if (expected != null  &&  expected.length > 0) {
            doCheckExpected = true;
            // This sorts the caller's expected array in place, because binarySearch needs it
            // sorted.
            Arrays.sort (expected);
        } else
            doCheckExpected = false;

        Set<Integer> invalidValues = null;

        // check if first value is an invalid one
        int last = dst[0];
        int idx;
        if (doCheckExpected  &&  (idx = Arrays.binarySearch (expected, last)) >= 0) {
            invalidValues = new HashSet<Integer> ();
            invalidValues.add (expected[idx]);
        }

        // lastDupe starts out different from dst[0], so the first duplicate is reported. For
        // Integer.MIN_VALUE the subtraction wraps to Integer.MAX_VALUE, which still differs.
        int lastDupe = last - 1;
        StringBuilder message = null;
        for (int i = 1;  i < dst.length;  i ++) {
            final int v = dst[i];
            // Values listed in expected are collected as invalid and bypass the duplicate test. A
            // repeated forbidden value is therefore reported only as invalid.
            if (doCheckExpected  &&  (idx = Arrays.binarySearch (expected, v)) >= 0) {
                if (invalidValues == null)
                    invalidValues = new HashSet<Integer> ();
                invalidValues.add (expected[idx]);

            } else
                if (v == last) {
                    // Because dst is sorted, a value repeated several times is named only once.
                    if (v != lastDupe) {
                        if (message == null)
                            message = new StringBuilder ("duplicate entries: ").append (v);
                        else
                            message.append (", ").append (v);

                        lastDupe = v;
                    }
                } else
                    last = v;
        }

        // found invalid entries ?
        if (invalidValues != null) {
            int len;
            if (message == null)
                message = new StringBuilder ("invalid entries: ");
            else
                message.append ("  and invalid entries: ");

            final int[] invs = new int[invalidValues.size ()];
            len = 0;
            for (final int v : invalidValues) {
                invs[len ++] = v;
            }
            Arrays.sort (invs);
            message.append (invs[0]);
            for (int i = 1;  i < len;  i ++) {
                message.append (", ").append (invs[i]);
            }
        }

        if (message != null) {
            // Example message: "ids duplicate entries: 4, 9  and invalid entries: 0".
            if (name != null)   message.insert (0, ' ').insert (0, name);
            throw  new IllegalArgumentException (message.toString ());
        }
        return dst;
    }

    /** @see ArrayUtil#sortAndCheckUniqueEntries(int[], String, int...) */
    public static double[] sortAndCheckUniqueEntries (final double[] array, final String name, final double... expected) {
        if (array == null  ||  array.length == 0)
            return  array;

        final double[] dst = array.clone ();
        Arrays.sort (dst);

        int idx;
        final boolean doCheckExpected;
        if (expected != null  &&  expected.length > 0) {
            doCheckExpected = true;
            // This reorders the caller's expected array, as in the int variant.
            Arrays.sort (expected);
        } else
            doCheckExpected = false;

        Set<Double> invalidValues = null;
        StringBuilder message;
        int len;

        double last = dst[0];
        if (doCheckExpected  &&  (idx = Arrays.binarySearch (expected, last)) >= 0) {
            invalidValues = new HashSet<Double> ();
            invalidValues.add (expected[idx]);
        }

        double lastDupe = last - 1.0d;
        message = null;
        for (int i = 1;  i < dst.length;  i ++) {
            final double v = dst[i];
            if (doCheckExpected  &&  (idx = Arrays.binarySearch (expected, v)) >= 0) {
                if (invalidValues == null)
                    invalidValues = new HashSet<Double> ();
                invalidValues.add (expected[idx]);

            } else
                if (v == last  ||  (Double.isNaN (last)  &&  Double.isNaN (v))) {
                    // The first duplicate is always named: last - 1.0 equals last for an
                    // infinite or huge value. A repeated NaN is named once, as it sorts last.
                    if (message == null  ||  (v != lastDupe  &&  ! Double.isNaN (lastDupe))) {
                        if (message == null)
                            message = new StringBuilder ("duplicate entries: ").append (v);
                        else
                            message.append (", ").append (v);

                        lastDupe = v;
                    }
                } else
                    last = v;
        }

        // found invalid entries ?
        if (invalidValues != null) {
            if (message == null)
                message = new StringBuilder ("invalid entries: ");
            else
                message.append ("  and invalid entries: ");

            final double[] invs = new double[invalidValues.size ()];
            len = 0;
            for (final double v : invalidValues) {
                invs[len ++] = v;
            }
            Arrays.sort (invs);
            message.append (invs[0]);
            for (int i = 1;  i < len;  i ++) {
                message.append (", ").append (invs[i]);
            }
        }

        if (message != null) {
            if (name != null)   message.insert (0, ' ').insert (0, name);
            throw  new IllegalArgumentException (message.toString ());
        }
        return dst;
    }
}
