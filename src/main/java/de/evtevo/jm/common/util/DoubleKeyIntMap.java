package de.evtevo.jm.common.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * A simple java.util.Map like implementation for double keys and int values.<br>
 * <br>
 * To avoid expensive <a href="https://en.wikipedia.org/wiki/Autoboxing">autoboxing</a>, this specialized implementation is using two
 * separate arrays, both of <a href="https://en.wikipedia.org/wiki/Primitive_data_type">primitive types</a> to store the entries
 * (key/value pairs), sorted by key.<br>
 * <br>
 * Unlike other <a href="https://en.wikipedia.org/wiki/Collection_(abstract_data_type)">Collections</a>, the map can not be
 * iterated. But the {@link #rangeKeysFor(double, double)} and {@link #rangeFor(double, double)} methods
 * allow to retrieve a range of {@link #keys()} and {@link #values()}.
 */
public class DoubleKeyIntMap implements Serializable {
    /**
     * Changing this value makes instances serialized with the current value unreadable.
     */
    private static final long serialVersionUID = 1909L;
    
    private static final Class<DoubleKeyIntMap> CL = DoubleKeyIntMap.class;
    private static final String CN = CL.getSimpleName();
    
    /**
     * Default block size, also handed to the {@link BlockSizeCalculator}.
     */
    public static final int MIN_BLOCKSIZE = 8;
    
    /**
     * The 'not a number' double value marking unused entries of the internal keys array.<br>
     * <br>
     * It is not accepted as key by {@link #add(double, int)} or {@link #initialize(double[], int[])}.
     */
    public static final double NULL_KEY_MARKER = Double.NaN;
    
    /**
     * Unused entries are kept at the end of the internal arrays.
     */
    private static final boolean EMPTIES_AT_START = false;
    
    /**
     * Marks unused entries of the internal values array, hence it is not accepted as value.
     */
    private static final int NULL_VALUE_MARKER = Integer.MIN_VALUE;
    
    /**
     * Keys rejected by {@link #add(double, int)}, {@link #initialize(double[], int[])} and the range methods; sorted for binary
     * search.
     */
    private static final double[] INVALID_KEYS = new double[] { Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NaN };
    
    // not serializable, hence transient and recreated by readObject
    private transient BlockSizeCalculator calculator = createCalculator();
    
    // sorted keys, all entries after index size() - 1 are unused
    private double[] keys;
    
    // values at the index of their key
    private int[] values;
    
    // number of unused entries at the end of the internal arrays
    private int unused;
    
    /**
     * Creates an empty map with <code>blocksize</code> set to {@link #MIN_BLOCKSIZE}.
     * 
     * @see #blocksize()
     * @see #blocksize(int)
     */
    public DoubleKeyIntMap() {
        this(MIN_BLOCKSIZE);
    }
    
    /**
     * Creates an empty map with <code>blocksize</code> set to the given value.
     * 
     * @param blocksize the block size of the internal arrays.
     * @see #blocksize()
     * @see #blocksize(int)
     */
    public DoubleKeyIntMap(final int blocksize) {
        // The calculator already exists because the field initializer ran first. The block size is
        // set before reset(), because reset() takes its empty blocks from the calculator and
        // inUse() compares against blocksize().
        calculator.blocksize(blocksize);
        reset();
    }
    
    /**
     * The current block size of the internal arrays, as described at {@link #blocksize(int) setting}.
     */
    public int blocksize() {
        return calculator.blocksize();
    }
    
    /**
     * Sets the block size by which the internal arrays grow.
     *
     * @param  blocksize the new block size.
     * @return           as returned by the {@link BlockSizeCalculator}.
     * @see              #blocksize()
     */
    public int blocksize(int blocksize) {
        return calculator.blocksize(blocksize);
    }
    
    /**
     * Ensures that the internal arrays can hold at least <code>size</code> entries.
     * 
     * @param  size the number of entries to hold.
     * @return      as returned by the {@link BlockSizeCalculator}.
     * @see         #blocksize(int)
     */
    public int ensureSize(int size) {
        return calculator.ensureSize(size);
    }
    
    /**
     * Reduces the capacity of the internal arrays, the entries are preserved.
     * 
     * @return as returned by the {@link BlockSizeCalculator}.
     */
    public int reduce() {
        return calculator.reduce();
    }
    
    /**
     * The current number of key/value pairs.<br>
     * <br>
     * The valid index range for {@link #getKey(int)} is <code>1 ...{@link #size()}</code>.
     */
    public int size() {
        // This is the capacity minus the unused tail; with 8 slots and 5 unused, the size is 3.
        return keys.length - unused;
    }
    
    /**
     * @param  index one based, in the range <code>1 ...{@link #size()}</code>.
     * @return       the key at the <code>index</code> position.
     * @throws IllegalArgumentException if <code>index</code> is out of range.
     * @see                             #size()
     */
    public double getKey(int index) {
        final double[] keys = this.keys;
        final int count = keys.length - unused;
        
        if (index <= 0 || index > count) {
            throw new IllegalArgumentException(index + " outside 1 ... " + count);
        }
        // The index is one based, so index 1 reads array slot 0.
        return keys[index - 1];
    }
    
    /**
     * Returns a copy of the keys, sorted ascending.
     */
    public double[] keys() {
        final double[] keys = this.keys;
        final int count = keys.length - unused;
        
        final double[] array = new double[count];
        // Only the used prefix is copied, so the unused tail never reaches callers.
        System.arraycopy(keys, 0, array, 0, count);
        return array;
    }
    
    /**
     * Returns a copy of the values, in the order of {@link #keys()}.
     */
    public int[] values() {
        final int count = keys.length - unused;
        if (count == 0) {
            // Every empty result shares this zero-length constant.
            return ArrayUtil.EMPTY_INT_ARRAY;
        }
        
        final int[] array = new int[count];
        System.arraycopy(values, 0, array, 0, count);
        return array;
    }
    
    /**
     * Removes all entries by resetting the internal arrays.
     */
    public void clear() {
        reset();
    }
    
    /**
     * Initializes this map with the given <code>keys</code> and related <code>values</code>. So {@link #size()} will be equal to
     * the length of the given arrays.
     *
     * @throws IllegalStateException    if this map is already in use.
     * @throws IllegalArgumentException if the counts differ, a key is invalid or not unique, or a value is the
     *                                  {@link #NULL_VALUE_MARKER}.
     * @see                             #contains(double)
     */
    public void initialize(final double[] keys, final int[] values) {
        // Only an untouched or cleared map is accepted, meaning its arrays are a single unused
        // block of blocksize() entries.
        if (inUse()) {
            throw new IllegalStateException(this + "already in use with keys: " + Arrays.toString(this.keys));
        }
        
        final int count = keys.length;
        if (values.length != count) {
            throw new IllegalArgumentException(
                    "keys and values differs in count: " + count + " != " + values.length);
        }
        
        // The arrays grow before the copy below, so this.keys has room for all count keys.
        ensureSize(count);
        
        final double[] array = ArrayUtil.sortAndCheckUniqueEntries(keys, "keys contains", INVALID_KEYS);
        // This uses the capacity after ensureSize(), so size() ends up exactly count.
        unused = this.keys.length - array.length;
        System.arraycopy(array, 0, this.keys, 0, array.length);
        
        for (int i = 0; i < count; i++) {
            if (values[i] == NULL_VALUE_MARKER) {
                // The keys are copied already, so the map is emptied to allow another try.
                reset();
                throw new IllegalArgumentException(
                        "NULL VALUE MARKER value (" + NULL_VALUE_MARKER + ") for key " + keys[i]);
            }
            
            // The keys were sorted, so each value goes to the slot where its key landed rather
            // than to slot i. The search spans the unused tail too, which relies on that tail
            // holding NULL_KEY_MARKER; Arrays.binarySearch orders NaN above every number.
            int index = Arrays.binarySearch(this.keys, keys[i]);
            this.values[index] = values[i];
        }
    }
    
    /**
     * Returns <code>true</code> if, and only if, this map contains the given <code>key</code>.
     */
    public boolean contains(final double key) {
        final int index = indexFor(key);
        return index >= 0;
    }
    
    /**
     * @param  key of which the associated value is to be returned.
     * @return     the value associated to the <code>key</code>, or {@link #NULL_VALUE_MARKER} if this map contains no mapping
     *             for the <code>key</code>.
     * @see        #add(double, int)
     * @see        #contains(double)
     * @see        #initialize(double[], int[])
     */
    public int get(double key) {
        final int index = indexFor(key);
        // add() and initialize() reject NULL_VALUE_MARKER as a value, so this result can only mean
        // "no mapping".
        return index < 0 ? NULL_VALUE_MARKER : values[index];
    }
    
    /**
     * Returns the keys within <code>[centerKey - delta, centerKey + delta]</code>, sorted ascending.
     *
     * @param  centerKey center of the range, must not be infinite or NaN.
     * @param  delta     distance to both range boundaries, must be <code>&gt;= 0</code>.
     * @throws IllegalArgumentException if <code>centerKey</code> or <code>delta</code> is invalid.
     */
    public double[] rangeKeysFor(double centerKey, double delta) {
        // Under the ordering of Arrays.binarySearch, INVALID_KEYS runs -Infinity, +Infinity, NaN,
        // so it can be searched directly.
        if (Arrays.binarySearch(INVALID_KEYS, centerKey) >= 0) {
            throw new IllegalArgumentException(
                    centerKey + " is one of not supported keys: " + Arrays.toString(INVALID_KEYS));
        }
        // The NaN test is needed because NaN < 0.0 is false. An infinite delta is accepted.
        if (Double.isNaN(delta) || delta < 0.0) {
            throw new IllegalArgumentException("delta must be >= 0 but not " + delta);
        }
        
        double from = centerKey - delta;
        // An overflowing bound is clamped to the finite extreme. With centerKey 0 and delta
        // +Infinity, the range becomes [-MAX_VALUE, MAX_VALUE] and holds every key.
        from = Double.isInfinite(from) ? -Double.MAX_VALUE : from;
        int fromIndex = indexFor(from);
        // if the key itself is not included, then the next index is considered
        if (fromIndex < 0) {
            // This turns -(insertion point) - 1 into the insertion point, the first key above
            // from. For keys [1, 3, 5] and from 2, the search gives -2, so fromIndex is 1 (key 3).
            fromIndex++;
            fromIndex = fromIndex * -1;
        }
        
        double to = centerKey + delta;
        to = Double.isInfinite(to) ? Double.MAX_VALUE : to;
        int toIndex = indexFor(to);
        // if the key itself is not included, then the previous index is considered
        if (toIndex < 0) {
            toIndex++;
            // This takes the insertion point minus one, the last key below to. For keys [1, 3, 5]
            // and to 4, the search gives -3, so toIndex is 1. A bound above all keys yields size()
            // - 1, because the search ends at size().
            toIndex = toIndex * -1 - 1;
        }
        
        final int n = toIndex - fromIndex + 1;
        // The result is empty when no key lies within the bounds. For keys [1, 5] and range [2,
        // 4], fromIndex is 1 and toIndex is 0. An empty map gives the same result.
        if (n < 1) {
            return ArrayUtil.EMPTY_DOUBLE_ARRAY;
        }
        final double[] range = new double[n];
        final double[] keys = this.keys;
        for (int i = 0; i < n; i++) {
            range[i] = keys[fromIndex + i];
        }
        
        return range;
    }
    
    /**
     * Returns the values of the keys within <code>[key - delta, key + delta]</code>, in the order of the keys.
     *
     * @param  key   center of the range, must not be infinite or NaN.
     * @param  delta distance to both range boundaries, must be <code>&gt;= 0</code>.
     * @throws IllegalArgumentException if <code>key</code> or <code>delta</code> is invalid.
     * @see                             #rangeKeysFor(double, double)
     */
    public int[] rangeFor(double key, double delta) {
        // The bounds are computed as in rangeKeysFor(), so both methods cover the same entries;
        // keep the two in step.
        if (Arrays.binarySearch(INVALID_KEYS, key) >= 0) {
            throw new IllegalArgumentException(key + " is one of not supported keys: " + Arrays.toString(INVALID_KEYS));
        }
        if (Double.isNaN(delta) || delta < 0.0) {
            throw new IllegalArgumentException("delta must be >= 0 but not " + delta);
        }
        
        double from = key - delta;
        from = Double.isInfinite(from) ? -Double.MAX_VALUE : from;
        int fromIndex = indexFor(from);
        if (fromIndex < 0) {
            fromIndex++;
            fromIndex = fromIndex * -1;
        }
        
        double to = key + delta;
        to = Double.isInfinite(to) ? Double.MAX_VALUE : to;
        int endIndex = indexFor(to);
        if (endIndex < 0) {
            endIndex++;
            endIndex = endIndex * -1 - 1;
        }
        
        final int n = endIndex - fromIndex + 1;
        if (n < 1) {
            return ArrayUtil.EMPTY_INT_ARRAY;
        }
        
        final int[] range = new int[n];
        final int[] values = this.values;
        for (int i = 0; i < n; i++) {
            range[i] = values[fromIndex + i];
        }
        return range;
    }
    
    /**
     * Adds the <code>value</code> for the <code>key</code> or replaces an existing one.
     *
     * @param  key   must not be infinite or NaN.
     * @param  value must not be the {@link #NULL_VALUE_MARKER}.
     * @return       the previous value, or {@link #NULL_VALUE_MARKER} if there was none.
     * @throws IllegalArgumentException if <code>key</code> or <code>value</code> is invalid.
     */
    public int add(final double key, final int value) {
        if (Arrays.binarySearch(INVALID_KEYS, key) >= 0) {
            throw new IllegalArgumentException(key + " is one of not supported keys: " + Arrays.toString(INVALID_KEYS));
        }
        if (value == NULL_VALUE_MARKER) {
            throw new IllegalArgumentException(
                    key + " is not valid as value (as is is used internally as NULL_VALUE_MARKER");
        }
        
        int result = NULL_VALUE_MARKER;
        // A negative index means the key is absent, and it encodes the insertion point.
        int index = indexFor(key);
        if (index >= 0) {
            result = values[index];
            // For an existing key, the value is replaced in place and size() does not change.
            values[index] = value;
        } else {
            // insertion point
            index++;
            index = index * -1;
            // Full arrays grow by one block, so at least one unused slot exists for the shift
            // below.
            if (unused == 0) {
                final int blocksize = calculator.blocksize();
                enlarge(keys.length + blocksize);
            }
            // move bigger elements one to the right
            final int toMove = keys.length - unused - index;
            // toMove counts the used entries at or after the insertion point. With 3 entries and
            // index 1, two are shifted, and the first unused slot receives the last of them.
            System.arraycopy(keys, index, keys, index + 1, toMove);
            System.arraycopy(values, index, values, index + 1, toMove);
            keys[index] = key;
            values[index] = value;
            unused--;
        }
        return result;
    }
    
    /**
     * Removes the entry for the <code>key</code>, if present.
     *
     * @return <code>true</code> if an entry was removed, otherwise <code>false</code>
     */
    public boolean remove(double key) {
        final int index = indexFor(key);
        if (index < 0) {
            return false;
        }
        
        final int capacity = keys.length;
        final int n = capacity - unused;
        // unused is incremented first, so capacity - unused below is the slot of the former last
        // entry. Example: capacity 8, 3 entries, removing index 0. unused becomes 6, two entries
        // shift left, and slot 2 is cleared.
        unused++;
        final int toMove = n - index - 1;
        
        System.arraycopy(keys, index + 1, keys, index, toMove);
        System.arraycopy(values, index + 1, values, index, toMove);
        // Restoring NULL_KEY_MARKER keeps the unused tail as reset() leaves it.
        keys[capacity - unused] = NULL_KEY_MARKER;
        values[capacity - unused] = NULL_VALUE_MARKER;
        return true;
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append(" [");
        
        if (inUse()) {
            sb.append(size()).append(" entries (of ").append(keys.length).append(')');
        } else {
            sb.append("not initialized/used");
        }
        
        sb.append("] ");
        return sb.toString();
    }
    
    private BlockSizeCalculator createCalculator() {
        // The callback lets the calculator read and resize this map's arrays.
        final BlockSizeCalculator.Callback callback = new BlockSizeCalculator.Callback() {
            @Override
            public int capacity() {
                // keys is null while the calculator is used from the constructor before reset(),
                // so capacity 0 is reported then.
                return DoubleKeyIntMap.this.keys == null ? 0 : DoubleKeyIntMap.this.keys.length;
            }
            
            @Override
            public int unused() {
                return DoubleKeyIntMap.this.unused;
            }
            
            @Override
            public int enlargeTo(int capacity) {
                return DoubleKeyIntMap.this.enlarge(capacity);
            }
            
            @Override
            public int reduceBy(int count) {
                return DoubleKeyIntMap.this.reduce(count);
            }
        };
        return new BlockSizeCalculator(callback, MIN_BLOCKSIZE);
    }
    
    private final void reset() {
        keys = calculator.emptyDoubleBlock();
        values = calculator.emptyIntBlock();
        // Every slot of the fresh block counts as unused, so size() is 0.
        unused = keys.length;
    }
    
    // false as long as the internal arrays are a single, entirely unused block
    private boolean inUse() {
        final int blocksize = calculator.blocksize();
        // This compares against the current blocksize(), so an empty map with grown arrays, or one
        // whose block size was changed, counts as in use.
        return keys.length != blocksize || unused != blocksize;
    }
    
    /**
     * Enlarges the internal arrays to the given capacity, if it is larger than the current one.
     * 
     * @param  size the requested capacity.
     * @return      the resulting capacity.
     */
    private int enlarge(int size) {
        int capacity = keys.length;
        // The arrays only grow; a request at or below the current capacity returns it unchanged.
        if (size > capacity) {
            keys = calculator.enlarge(keys, size, false);
            values = calculator.enlarge(values, size, false);
            // The added slots are unused, so size() stays the same.
            unused += size - capacity;
            capacity = size;
        }
        return capacity;
    }
    
    /**
     * Removes <code>count</code> unused entries from the end of the internal arrays.
     * 
     * @return the new capacity.
     */
    private int reduce(final int count) {
        final double[] keys = this.keys;
        // count must not exceed unused, because Arrays.copyOf cuts from the end and would
        // otherwise drop entries.
        final int capacity = keys.length - count;
        unused -= count;
        this.keys = Arrays.copyOf(keys, capacity);
        values = Arrays.copyOf(values, capacity);
        return capacity;
    }
    
    /**
     * Returns the result of {@link Arrays#binarySearch(double[],int,int,double) binarySearch}(internal keys array, 0,
     * {@link #size()}, <code>key</code>).
     */
    private int indexFor(final double key) {
        // The search covers the used entries only, so NaN never matches a marker of the unused
        // tail; a negative result is -(insertion point) - 1.
        return Arrays.binarySearch(keys, 0, keys.length - unused, key);
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The unused tail is trimmed before writing, which also shrinks this live instance. The
        // write order must match readObject().
        reduce();
        out.writeObject(keys);
        out.writeObject(values);
        out.writeInt(unused);
        out.writeInt(calculator.blocksize());
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        keys = (double[]) in.readObject();
        values = (int[]) in.readObject();
        unused = in.readInt();
        
        int blocksize = in.readInt();
        // Field initializers do not run on deserialization, so the transient calculator is
        // recreated here after keys and unused are restored.
        calculator = createCalculator();
        calculator.blocksize(blocksize);
    }
}
