package de.evtevo.jm.common.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Map mapping primitive int keys to double values, held in sorted arrays.
 * <p>
 * {@link #NULL_KEY_MARKER} and {@link #NULL_VALUE_MARKER} are internally used
 * for emptiness. The constants are publicly visible nevertheless, but they are
 * not accepted as keys or values.
 */
@SuppressWarnings("boxing")
public class IntKeyDoubleMap implements Serializable {

    /**
     * minimum number of array-entries for keys-values
     */
    public static final int MIN_BLOCKSIZE = 8;

    /**
     * null key marker
     */
    public static final int NULL_KEY_MARKER = 0x80000000;

    /**
     * null value marker
     */
    public final static double NULL_VALUE_MARKER = Double.NaN;

    /**
     * Smallest key add() accepts. The range lookups search for it instead of a wrapped or marker
     * lower bound, so binarySearch never lands on an empty prefix slot.
     */
    private final static int MIN_VALID_KEY = NULL_KEY_MARKER + 1 /* 0x80000001 */;

    private static final long serialVersionUID = 1909L;

    private static final Class<IntKeyDoubleMap> CL = IntKeyDoubleMap.class;
    private static final String CN = CL.getSimpleName();

    /**
     * Passed to every calculator.enlarge() call. enlarge() raises unused and add() shifts its
     * insertion point by the added count, so both assume the new slots are prepended.
     */
    private final static boolean EMPTIES_AT_START = true;

    // values and keys are always "sorted" as follows:
    // if EMPTY_AT_START is true then all empties first with unaccessed empties
    // first then (older)deleted entries follow
    // all valid keys/values then follow from left -> right and sorted ASC by
    // keys
    // the number of unaccessed empties is saved as "unused" which points to the
    // starting point where data can be found
    private int[] keys;
    private double[] values;
    private int unused;
    /**
     * This initializer runs before the constructor body, while keys is still null, so the
     * capacity() callback maps null to 0. The field is transient and is not rebuilt on
     * deserialization, so readObject() creates it again.
     */
    private transient BlockSizeCalculator calculator = createCalculator();

    /**
     * uses {@link #MIN_BLOCKSIZE} as blocksize
     */
    public IntKeyDoubleMap() {
	this(MIN_BLOCKSIZE);
    }

    /**
     * uses the given blocksize
     * 
     * @param blocksize
     */
    public IntKeyDoubleMap(final int blocksize) {
	super();

	// Set before reset(). inUse() compares capacity and unused with this blocksize.
	calculator.blocksize(blocksize);
	reset();
    }

    // GETTER/SETTER

    /**
     * the current blocksize for enlargements if entries &gt; capacity
     * 
     * @see BlockSizeCalculator#blocksize(int)
     * @return positive blocksize
     */
    public int blocksize() {
	return calculator.blocksize();
    }

    /**
     * sets new blocksize minimum value is {@link #MIN_BLOCKSIZE}
     * 
     * @param blocksize
     * @return positive blocksize
     * 
     * @see BlockSizeCalculator#blocksize(int)
     */
    public int blocksize(final int blocksize) {
	return calculator.blocksize(blocksize);
    }

    /**
     * @param minCapacity
     * @return new capacity &gt;= minCapacity
     * @see BlockSizeCalculator#ensureSize(int)
     */
    public int ensureSize(final int minCapacity) {
	return calculator.ensureSize(minCapacity);
    }

    /**
     * reduce capacity to last blocksize multiple
     * 
     * @return new capacity
     * @see BlockSizeCalculator#reduce()
     */
    public int reduce() {
	return calculator.reduce();
    }

    /**
     * @return number of entries
     */
    public int size() {
	// Valid entries are the tail behind the unused prefix. For example, capacity 16 with unused 13
	// gives size 3.
	return keys.length - unused;
    }

    /**
     * 1...size, note that key order is the same than values order
     * 
     * @param keyIndex 1 - size()
     * @return key at keyIndex
     */
    public int getKey(final int keyIndex) {
	final int last = keys.length - unused;
	if (keyIndex <= 0 || keyIndex > last) {
	    throw new IllegalArgumentException(keyIndex + " outside 1 ... " + last);
	}
	// keyIndex is 1-based: 1 reads keys[unused] and size() reads the last slot.
	return keys[unused + keyIndex - 1];
    }

    /**
     * actual keys
     * 
     * @return new copy of all keys used
     */
    public int[] keys() {
	final int count = keys.length - unused;
	final int[] result = new int[count];
	System.arraycopy(keys, unused, result, 0, count);
	return result;
    }

    /**
     * actual values
     * 
     * @return new copy of all values
     */
    public double[] values() {
	final int count = keys.length - unused;
	if (count == 0) {
	    // An empty map returns ArrayUtil.EMPTY_DOUBLE_ARRAY instead of a new array, unlike keys().
	    return ArrayUtil.EMPTY_DOUBLE_ARRAY;
	}

	final double[] result = new double[count];
	System.arraycopy(values, unused, result, 0, count);
	return result;
    }

    /**
     * remove all currently used entries
     */
    public void clear() {
	reset();
    }

    /**
     * initialize self with keys and values, the keys are sorted and checked
     * for uniqueness
     * 
     * @param keys contains keys without null marker entries
     * @param corrspondingValues values in the order of the given keys
     */
    public void initialize(final int[] keys, final double[] corrspondingValues) {
	// A map may be initialized only when its capacity and unused both equal the blocksize. A map
	// emptied after growing beyond one block is rejected.
	if (inUse()) {
	    throw new IllegalStateException(this + "already in use with keys: " + Arrays.toString(this.keys));
	}

	final int count = keys.length;
	if (corrspondingValues.length != count) {
	    throw new IllegalArgumentException("keys and values differs in count: " + count + " != " + corrspondingValues.length);
	}

	// ensure size and bulk initialize to "0"
	ensureSize(count);

	// Here keys is the parameter and this.keys is the field. NULL_KEY_MARKER is listed for the
	// check because such a key could not be told apart from an empty prefix slot.
	final int[] sortedKeys = ArrayUtil.sortAndCheckUniqueEntries(keys, "keys contains", new int[] { NULL_KEY_MARKER });

	// "fill" sorted keys, remain entries must be set to "null"
	final int free = this.keys.length - sortedKeys.length;

	this.unused = free;
	// The sorted keys fill the tail. The first free slots are left as reset() and ensureSize() made
	// them, forming the empty prefix.
	System.arraycopy(sortedKeys, 0, this.keys, free, sortedKeys.length);

	// insert values
	for (int i = 0; i < count; ++i) {
	    final double value = corrspondingValues[i];
	    if (NumberUtil.isDoubleNullmarker(value)) {
		// The keys are copied already, so the map is emptied to allow another try.
		reset();
		throw new IllegalArgumentException("value for key " + keys[i] + " (= " + value + ") is null marker");
	    }

	    // Each value is placed by searching its original key in the now sorted field, so values
	    // follow the unsorted input order correctly.
	    final int index = Arrays.binarySearch(this.keys, keys[i]);
	    this.values[index] = value;
	}
    }

    /**
     * @param key
     * @return <code>true</code> if map contains entry
     */
    public boolean contains(final int key) {

	return indexFor(key) >= 0;
    }

    /**
     * @param key
     * @return value for key or {@link #NULL_VALUE_MARKER} if not present
     */
    public double get(final int key) {
	// A missing key yields NaN, and NaN never equals itself. Test with contains() or Double.isNaN,
	// not ==.
	final int index = indexFor(key);
	if (index < 0) {
	    return NULL_VALUE_MARKER;
	}

	return values[index];
    }

    /**
     * does not accept a negative {@code delta} <br>
     * fetches keys which are within the given range: that would be for the
     * delta 2 &amp;
     * 
     * <pre>
     * key-2, key-1, key, key+1, key+2
     * </pre>
     * 
     * if the some of the entries are missing they are not added but just the
     * ones which are existing
     * 
     * @param key
     * @param delta the distance form {@code key}, must be &gt;= 0
     * @return all sorted keys which are within the given range
     * 
     * @throws IllegalArgumentException if {@code delta} &lt; 0
     */
    public int[] rangeKeysFor(final int key, final int delta) {
	if (delta < 0) {
	    throw new IllegalArgumentException("delta must be >= 0 but not " + delta);
	}

	// we search for the next lower key and the next higher key
	// if the key is in range we use the key nevertheless.

	// the lower / higher key start value, avoid overflows
	int startPos;
	int keyPos = key - delta;

	// A negative key whose key - delta turned non-negative has wrapped around, and
	// Integer.MIN_VALUE is the marker. Both fall back to MIN_VALID_KEY. For example, -5 -
	// Integer.MAX_VALUE wraps to 2147483644, and -1 - Integer.MAX_VALUE is exactly
	// Integer.MIN_VALUE.
	startPos = indexFor((key < 0 && keyPos >= 0 || keyPos == Integer.MIN_VALUE) ? MIN_VALID_KEY : keyPos);
	// If not found, the insertion point is the first key above the lower bound.
	if (startPos < 0) {
	    // the insertion point
	    startPos = (startPos + 1) * -1;
	}

	int endPos;
	keyPos = key + delta;
	// A positive key whose key + delta turned negative has overflowed, so the bound clamps to
	// Integer.MAX_VALUE. For example, 10 + Integer.MAX_VALUE wraps to -2147483639.
	endPos = indexFor((key > 0 && keyPos < 0) ? Integer.MAX_VALUE : keyPos);
	if (endPos < 0) {
	    // the insertion point
	    endPos = (endPos + 1) * -1;
	    // Insertion point minus one is the last key below the upper bound. With keys 2, 5, 9, key
	    // 6 and delta 2, start is 5 (first above 4), end is 5 (last below 8), and count is 1.
	    --endPos;
	}

	// we do have a range
	final int count = endPos - startPos + 1;
	// No key in range means endPos < startPos. This also covers an empty map, where startPos is
	// keys.length.
	if (count < 1) {
	    return ArrayUtil.EMPTY_INT_ARRAY;
	}

	// now: keys remaining form startPos to endPos
	final int[] result = new int[count];

	for (int i = 0; i < result.length; ++i) {

	    result[i] = this.keys[startPos + i];
	}

	return result;
    }

    /**
     * @see #rangeKeysFor(int, int)
     * @param key
     * @param delta
     * @return the corresponding values to the keys
     */
    public double[] rangeFor(final int key, final int delta) {
	if (delta < 0) {
	    throw new IllegalArgumentException("delta must be >= 0 but not " + delta);
	}

	// we search for the next lower key and the next higher key
	// if the key is in range we use the key nevertheless.

	// the lower / higher key start value, avoid overflows
	int startPos;
	int keyPos = key - delta;

	// Same bound computation as rangeKeysFor(). Change both together so these values line up with
	// the keys returned there.
	startPos = indexFor((key < 0 && keyPos >= 0 || keyPos == Integer.MIN_VALUE) ? MIN_VALID_KEY : keyPos);
	if (startPos < 0) {
	    // the insertion point
	    startPos = (startPos + 1) * -1;
	}

	int endPos;
	keyPos = key + delta;
	endPos = indexFor((key > 0 && keyPos < 0) ? Integer.MAX_VALUE : keyPos);
	if (endPos < 0) {
	    // the insertion point
	    endPos = (endPos + 1) * -1;
	    --endPos;
	}

	// we do have a range
	final int count = endPos - startPos + 1;
	if (count < 1) {
	    return ArrayUtil.EMPTY_DOUBLE_ARRAY;
	}

	// now: keys remaining form startPos to endPos
	final double[] result = new double[count];

	for (int i = 0; i < result.length; ++i) {

	    result[i] = this.values[startPos + i];
	}

	return result;
    }

    /**
     * @param key
     * @param value
     * @return old value or {@link #NULL_VALUE_MARKER} if not already in map
     * @throws IllegalArgumentException if {@code key == }
     *           {@link #NULL_KEY_MARKER} or {@code value} ==
     *           {@link #NULL_VALUE_MARKER}
     */
    public double add(final int key, final double value) {
	// A key equal to the prefix marker could not be told from an empty slot.
	if (key == NULL_KEY_MARKER) {
	    throw new IllegalArgumentException(key + " is not valid as key (as is is used internally as NULL_MARKER");
	}
	// Any == test against NaN is false, so the check goes through NumberUtil.
	if (NumberUtil.isDoubleNullmarker(value)) {
	    throw new IllegalArgumentException(value + " is not valid as value as is is used internally to mark not given values");
	}

	// old value for key
	double ret = NULL_VALUE_MARKER;

	// result is index or "-(insertion point) - 1"
	int index = indexFor(key);
	if (index >= 0) {
	    ret = values[index];
	    values[index] = value;
	} else {
	    // convert to "insertion point" (e.g for -1 that would be index '0')
	    index += 1;
	    // insertionPoint is the index of the first key greater than the new one.
	    int insertionPoint = index * -1;

	    // unused entries are a prefix; if there are none, enlarge first
	    if (unused == 0) {
		// With no free prefix slot, grow by one blocksize. The new slots are prepended, so
		// insertionPoint moves by the same amount.
		final int newSize = calculator.blocksize();
		enlarge(keys.length + newSize);

		// the new empties are prefixed, so the insertion point moves
		insertionPoint += newSize;
	    }
	    // index counts the valid keys smaller than the new one. They move one slot left into the
	    // last free slot, and the new key goes just before insertionPoint. For example, [M, M, 3,
	    // 7, 9] with unused 2, adding 8: insertionPoint 4, index 2, result [M, 3, 7, 8, 9], unused
	    // 1.
	    index = insertionPoint - unused;

	    // shift the entries before the insertion point one to the left
	    System.arraycopy(keys, unused, keys, unused - 1, index);
	    System.arraycopy(values, unused, values, unused - 1, index);

	    insertionPoint -= 1;
	    keys[insertionPoint] = key;
	    values[insertionPoint] = value;

	    // now have one unused less
	    --unused;
	}

	return ret;
    }

    /**
     * @param key
     * @return <code>true</code> if something has been removed
     */
    public boolean remove(final int key) {
	final int index = indexFor(key);
	if (index < 0) {
	    return false;
	}

	// move array entries left -> right to close the gap of the removed entry
	final int moveCount = index - unused;

	// index - unused counts the entries before the removed one. They move one slot right over it,
	// and the freed slot gets the marker so the prefix stays as reset() leaves it. For example,
	// [M, 3, 7, 8, 9] with unused 1, removing 8 gives [M, M, 3, 7, 9], unused 2.
	System.arraycopy(keys, unused, keys, unused + 1, moveCount);
	System.arraycopy(values, unused, values, unused + 1, moveCount);

	// clear old values
	keys[unused] = NULL_KEY_MARKER;
	values[unused] = NULL_VALUE_MARKER;

	// now we do have NULL_KEY_MARKER as first unused
	// -> first usable element is at + 1
	++unused;

	return true;
    }

    // OVERRIDDEN

    @SuppressWarnings("nls")
    @Override
    public String toString() {
	final StringBuilder sb = new StringBuilder();

	sb.append(this.getClass().getSimpleName());

	sb.append(" [");
	if (!inUse()) {
	    sb.append("not initialized/used");
	} else {
	    sb.append(size());
	    sb.append(" entries (of ");
	    sb.append(keys.length);
	    sb.append(')');
	}
	sb.append("] ");

	return sb.toString();
    }

    // ...HELPER

    private BlockSizeCalculator createCalculator() {
	return new BlockSizeCalculator(new BlockSizeCalculator.Callback() {

	    @Override
	    public int capacity() {
		return keys == null ? 0 : keys.length;
	    }

	    @Override
	    public int unused() {
		return unused;
	    }

	    @Override
	    public int enlargeTo(final int newSize) {
		return enlarge(newSize);
	    }

	    @Override
	    public int reduceBy(final int byValue) {
		return reduce(byValue);
	    }
	}, MIN_BLOCKSIZE);
    }

    private final void reset() {
	keys = calculator.emptyIntBlock();
	values = calculator.emptyDoubleBlock();
	unused = keys.length;
    }

    /**
     * The map counts as unused only at exactly one blocksize of capacity with every slot free. Any
     * other capacity counts as in use, even with no entries.
     */
    private boolean inUse() {
	final int blocksize = calculator.blocksize();

	// may be still min capacity
	if (keys.length != blocksize) {
	    return true;
	}

	// "may" be completely empty
	if (unused != blocksize) {
	    return true;
	}

	// completely unused
	return false;
    }

    private int enlarge(final int minimumCapacity) {

	// Holds the current capacity, not the calculator's blocksize. That value is returned when no
	// growth is needed.
	final int capacity = keys.length;

	if (minimumCapacity > capacity) {

	    keys = calculator.enlarge(keys, minimumCapacity, EMPTIES_AT_START);

	    // enlarge keys, values and "unused"
	    // here, new entries are fill up with !!prefix empty!!
	    values = calculator.enlarge(values, minimumCapacity, EMPTIES_AT_START);
	    // The added slots are prepended empties, so unused grows by exactly their number.
	    unused += minimumCapacity - capacity;
	} else {
	    // no enlargement
	    return capacity;
	}

	// new entries can be used
	return minimumCapacity;
    }

    /**
     * Requires byValue <= unused. Only leading slots are dropped, and a larger value would discard
     * entries and make unused negative.
     */
    private int reduce(final int byValue) {

	// drop the first byValue (unused) entries
	final int[] newKeys = new int[keys.length - byValue];
	final double[] newValues = new double[keys.length - byValue];

	System.arraycopy(keys, byValue, newKeys, 0, newKeys.length);
	System.arraycopy(values, byValue, newValues, 0, newValues.length);

	keys = newKeys;
	values = newValues;

	unused -= byValue;

	return keys.length;
    }

    /**
     * @param key
     * @return index or negative (-(insertion point) - 1) if no key is found
     */
    private int indexFor(final int key) {

	// Searches the used entries behind the unused prefix only, so NULL_KEY_MARKER never matches
	// an empty slot; index and insertion point count from the array's start.
	return Arrays.binarySearch(keys, unused, keys.length, key);
    }

    /**
     * Cleanup data before we save the data
     * 
     * @param oos
     * @throws IOException
     */
    private void writeObject(final ObjectOutputStream oos) throws IOException {
	// Shrinks the empty prefix of this live map before writing, so fewer free slots are stored.
	reduce();

	// The write order must match readObject().
	oos.writeObject(keys);
	oos.writeObject(values);
	oos.writeInt(unused);
	oos.writeInt(calculator.blocksize());
    }

    private void readObject(final ObjectInputStream ois) throws IOException, ClassNotFoundException {

	keys = (int[]) ois.readObject();
	values = (double[]) ois.readObject();
	unused = ois.readInt();
	final int blocksize = ois.readInt();

	// Field initializers of a Serializable class do not run on deserialization, so the transient
	// calculator is rebuilt here with the stored blocksize.
	calculator = createCalculator();
	calculator.blocksize(blocksize);
    }
}
