package de.evtevo.jm.common.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Map mapping primitive int keys to int values, held in sorted arrays.
 * <p>
 * {@link #NULL_MARKER} is internally used for emptiness and thus is not
 * accepted as value nor as key.
 */
@SuppressWarnings("boxing")
public class IntKeyIntMap implements Serializable {

    /**
     * null marker
     */
    public static final int NULL_MARKER = 0x80000000;

    /**
     * Smallest key add() accepts. The range lookups use it in place of a wrapped or marker lower
     * bound, so the search cannot match an empty prefix slot.
     */
    private final static int MIN_VALID_KEY = NULL_MARKER + 1 /* 0x80000001 */;

    /**
     * minimum number of array-entries for keys-values
     */
    public static final int MIN_BLOCKSIZE = 8;

    // serialization
    private static final long serialVersionUID = 1909L;
    private static final Class<IntKeyIntMap> CL = IntKeyIntMap.class;
    private static final String CN = CL.getSimpleName();

    // values and keys are always "sorted" as follows:
    // if EMPTY_AT_START is true then all empties first with unaccessed empties first
    // then (older)deleted entries follow
    // all valid keys/values then follow from left -> right and sorted ASC by keys
    // with a pre-capacity of "unused" containing NULL_MARKER keys(!) pointing to the first used element
    private final static boolean EMPTIES_AT_START = true;

    /**
     * The layout keeps `unused` NULL_MARKER slots first, followed by ascending valid keys.
     * EMPTIES_AT_START tells calculator.enlarge() to add free slots at the front, which enlarge()
     * and add() rely on.
     */
    private int[] keys;
    private int[] values;
    private int unused;
    /**
     * Created before the constructor body, while keys is still null, which is why capacity()
     * returns 0 for null. It is transient, so readObject() rebuilds it.
     */
    private transient BlockSizeCalculator calculator = createCalculator();

    /**
     * uses {@link #MIN_BLOCKSIZE} as blocksize
     */
    public IntKeyIntMap() {
	this(MIN_BLOCKSIZE);
    }

    /**
     * uses the given blocksize
     * 
     * @param blocksize
     */
    public IntKeyIntMap(final int blocksize) {
	super();

	// Set before reset(). inUse() compares the capacity against this blocksize.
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

    // INTERFACE

    /**
     * @return number of entries
     */
    public int size() {
	// Example: capacity 8 with unused 5 holds 3 entries.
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
	// 1-based: keyIndex 1 is keys[unused].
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
    public int[] values() {
	final int count = keys.length - unused;
	if (count == 0) {
	    // An empty map gives the shared empty array, while keys() always allocates.
	    return ArrayUtil.EMPTY_INT_ARRAY;
	}

	final int[] result = new int[count];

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
     * initialize self with keys and values, the keys are sorted and checked for uniqueness
     * 
     * @param keys contains keys without null marker entries
     * @param corrspondingValues values in the order of the given keys
     */
    public void initialize(final int[] keys, final int[] corrspondingValues) {
	// Only capacity == unused == blocksize passes. A map emptied after growing counts as in use.
	if (inUse()) {
	    throw new IllegalStateException(this + "already in use with keys: " + Arrays.toString(this.keys));
	}

	final int count = keys.length;
	if (corrspondingValues.length != count) {
	    throw new IllegalArgumentException("keys and values differs in count: " + count + " != " + corrspondingValues.length);
	}

	// ensure size and bulk initialize to "0"
	ensureSize(count);

	// Here keys is the parameter. A NULL_MARKER key is refused because it would read as an empty
	// prefix slot.
	final int[] sortedKeys = ArrayUtil.sortAndCheckUniqueEntries(keys, "keys contains", new int[] { NULL_MARKER });

	// "fill" sorted keys, remain entries must be set to "null"
	final int free = this.keys.length - sortedKeys.length;

	this.unused = free;
	// Fills the tail. The leading free slots keep their empty content from reset() and ensureSize().
	System.arraycopy(sortedKeys, 0, this.keys, free, sortedKeys.length);

	// insert values
	for (int i = 0; i < count; ++i) {
	    final int value = corrspondingValues[i];
	    if (value == NULL_MARKER) {
		// The keys are copied already, so the map is emptied to allow another try.
		reset();
		throw new IllegalArgumentException("NULL MARKER value (" + NULL_MARKER + ") for key " + keys[i]);
	    }

	    // Looks up each unsorted input key in the sorted field, so each value follows its own key.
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
     * @return value for key or {@link #NULL_MARKER} if not present
     */
    public int get(final int key) {
	final int index = indexFor(key);
	if (index < 0) {
	    // add() refuses NULL_MARKER as a value, so this return cannot be confused with a stored
	    // one.
	    return NULL_MARKER;
	}

	return values[index];
    }

    /**
     * does not accept a negative {@code delta} <br>
     * fetches keys which are within the given range: that would be for the 
     * delta 2 &amp;
     * <pre>
     * key-2, key-1, key, key+1, key+2
     * </pre>
     * 
     * if the some of the entries are missing they are not added but 
     * just the ones which are existing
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
	
	// key - delta wrapped if a negative key gives a non-negative result. Integer.MIN_VALUE is the
	// marker. Either case searches from MIN_VALID_KEY instead. For example, -5 - Integer.MAX_VALUE
	// wraps to 2147483644.
	startPos = indexFor((key < 0 && keyPos >= 0) || keyPos == Integer.MIN_VALUE ? MIN_VALID_KEY : keyPos);
	// A miss yields the first key above the lower bound.
	if (startPos < 0) {
	    // the insertion point
	    startPos = (startPos + 1) * -1;
	}

	int endPos;
	keyPos = key + delta;
	// key + delta overflowed if a positive key gives a negative result, so the bound becomes
	// Integer.MAX_VALUE. For example, 10 + Integer.MAX_VALUE wraps to -2147483639.
	endPos = indexFor((key > 0 && keyPos < 0) ? Integer.MAX_VALUE : keyPos);
	if (endPos < 0) {
	    // the insertion point
	    endPos = (endPos + 1) * -1;
	    // One before the insertion point is the last key under the bound. Keys 2, 5, 9 with key 6
	    // and delta 2 select only 5.
	    --endPos;
	}

	// we do have a range
	final int count = endPos - startPos + 1;
	// endPos < startPos when nothing lies in range, including an empty map, where startPos is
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
    public int[] rangeFor(final int key, final int delta) {
	if (delta < 0) {
	    throw new IllegalArgumentException("delta must be >= 0 but not " + delta);
	}
	
	// we search for the next lower key and the next higher key
	// if the key is in range we use the key nevertheless.

	// the lower / higher key start value, avoid overflows
	int startPos;
	int keyPos = key - delta;
	
	// Must stay identical to rangeKeysFor() so the values pair with the keys returned there.
	startPos = indexFor((key < 0 && keyPos >= 0) || keyPos == Integer.MIN_VALUE ? MIN_VALID_KEY : keyPos);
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
	    return ArrayUtil.EMPTY_INT_ARRAY;
	}
	
	// now: keys remaining form startPos to endPos
	final int[] result = new int[count];
	
	for (int i = 0; i < result.length; ++i) {
	    
	    result[i] = this.values[startPos + i];
	}
	
	return result;
    }
    
    /**
     * @param key
     * @param value
     * @return old value or {@link #NULL_MARKER} if not already in map
     * @throws IllegalArgumentException if {@code key == } {@link #NULL_MARKER } or {@code value == } {@link #NULL_MARKER }
     */
    public int add(final int key, final int value) {
	// NULL_MARKER is the prefix content, so a stored one could not be told from an empty slot.
	if (key == NULL_MARKER) {
	    throw new IllegalArgumentException(key + " is not valid as key (as is is used internally as NULL_MARKER");
	}
	// NULL_MARKER is both the missing-value result of get() and the filler of freed value slots.
	if (value == NULL_MARKER) {
	    throw new IllegalArgumentException(value + " is not valid as value (as is is used internally as NULL_MARKER");
	}

	// old value for key
	int ret = NULL_MARKER;

	// result is index or "-(insertion point) - 1"
	int index = indexFor(key);
	if (index >= 0) {
	    ret = values[index];
	    values[index] = value;
	} else {
	    // convert to "insertion point" (e.g for -1 that would be index '0')
	    index += 1;
	    // Index of the first key greater than the new one.
	    int insertionPoint = index * -1;

	    // unused entries are a prefix; if there are none, enlarge first
	    if (unused == 0) {
		// No free slot is left, so grow by one blocksize. The slots are prepended, moving
		// insertionPoint by newSize.
		final int newSize = calculator.blocksize();
		enlarge(keys.length + newSize);

		// the new empties are prefixed, so the insertion point moves
		insertionPoint += newSize;
	    }
	    // Number of valid keys below the new one. They move one slot left, and the new key lands
	    // at insertionPoint - 1. For example, [M, M, 3, 7, 9] with unused 2, adding 8, gives [M,
	    // 3, 7, 8, 9] with unused 1.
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

	// index - unused entries precede the removed one and move right over it. The freed first slot
	// gets NULL_MARKER, which keeps the prefix as reset() leaves it. For example, removing 8 from
	// [M, 3, 7, 8, 9] with unused 1 gives [M, M, 3, 7, 9] with unused 2.
	System.arraycopy(keys, unused, keys, unused + 1, moveCount);
	System.arraycopy(values, unused, values, unused + 1, moveCount);

	// clear old values
	keys[unused] = NULL_MARKER;
	values[unused] = NULL_MARKER;

	// now we do have NULL_MARKER as first unused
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
	values = calculator.emptyIntBlock();
	unused = keys.length;
    }

    /**
     * False only with exactly one blocksize of capacity and all of it free. Other capacities count
     * as in use even without entries.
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

	// The current capacity, also returned unchanged when minimumCapacity does not exceed it.
	final int capacity = keys.length;

	if (minimumCapacity > capacity) {

	    keys = calculator.enlarge(keys, minimumCapacity, EMPTIES_AT_START);

	    // enlarge keys, values and "unused"
	    // here, new entries are fill up with !!prefix empty!!
	    values = calculator.enlarge(values, minimumCapacity, EMPTIES_AT_START);
	    // The prepended empties raise unused by the number of added slots.
	    unused += minimumCapacity - capacity;
	} else {
	    // no enlargement
	    return capacity;
	}

	// new entries can be used
	return minimumCapacity;
    }

    /**
     * The caller must keep byValue <= unused. Otherwise valid entries are cut off and unused goes
     * negative.
     */
    private int reduce(final int byValue) {

	// drop the first byValue (unused) entries
	final int[] newKeys = new int[keys.length - byValue];
	final int[] newValues = new int[keys.length - byValue];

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
	
	// Searches the used entries behind the unused prefix only, so NULL_MARKER never matches an
	// empty slot; index and insertion point count from the array's start.
	return Arrays.binarySearch(keys, unused, keys.length, key);
    }

    /**
     * Cleanup data before we save the data
     * 
     * @param oos
     * @throws IOException
     */
    private void writeObject(final ObjectOutputStream oos) throws IOException {
	// Trims free prefix slots of this live map before writing.
	reduce();

	// Order must match readObject().
	oos.writeObject(keys);
	oos.writeObject(values);
	oos.writeInt(unused);
	oos.writeInt(calculator.blocksize());
    }

    private void readObject(final ObjectInputStream ois) throws IOException, ClassNotFoundException {

	keys = (int[]) ois.readObject();
	values = (int[]) ois.readObject();
	unused = ois.readInt();
	final int blocksize = ois.readInt();

	// Deserialization skips field initializers, so the transient calculator is created here and
	// given the saved blocksize.
	calculator = createCalculator();
	calculator.blocksize(blocksize);
    }
}
