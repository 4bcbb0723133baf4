package de.evtevo.jm.common.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * A simple java.util.Map like implementation for double keys and V values.<br>
 * <br>
 * To avoid expensive <a href="https://en.wikipedia.org/wiki/Autoboxing">autoboxing</a> this specialized implementation is using TWO
 * separate arrays, one of <a href="https://en.wikipedia.org/wiki/Primitive_data_type">primitive types</a> and the other is a
 * generic array to store the entries (key/value pairs), sorted by key.<br>
 * <br>
 * Unlike other <a href="https://en.wikipedia.org/wiki/Collection_(abstract_data_type)">Collections</a>, the map can not be
 * iterated. But the {@link #rangeKeysFor(double, double)} and {@link #rangeFor(double, double)} methods
 * allow to retrieve a range of {@link #keys()} and {@link #values()}.
 */
public class DoubleKeyMap<V> implements Serializable {
    /**
     * Changing this value makes instances serialized with the current value unreadable.
     */
    private static final long serialVersionUID = 1909L;
    
    private static final Class<DoubleKeyMap> CL = DoubleKeyMap.class;
    private static final String CN = CL.getSimpleName();
    
    /**
     * Default block size, also handed to the {@link BlockSizeCalculator}.
     */
    public static final int MIN_BLOCKSIZE = 8;
    
    /**
     * The 'not a number' double value marking unused entries of the internal keys array.<br>
     * <br>
     * It is not accepted as key by {@link #add(double, Object)} or {@link #initialize(double[], Object[])}.
     */
    public static final double NULL_KEY_MARKER = Double.NaN;
    
    /**
     * Unused entries are kept at the end of the internal arrays.
     */
    private static final boolean EMPTIES_AT_START = false;
    
    /**
     * Keys rejected by {@link #add(double, Object)}, {@link #initialize(double[], Object[])} and the range methods; sorted for
     * binary search.
     */
    private static final double[] INVALID_KEYS = new double[] { Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NaN };
    
    /**
     * Type of the map values, needed to create typed arrays.
     */
    private Class<V> valueType;
    
    /**
     * Empty values array, recreated by {@link #readObject(ObjectInputStream)}.
     */
    private transient V[] emptyValues;
    
    /**
     * Not serializable, hence transient and recreated by {@link #readObject(ObjectInputStream)}.
     */
    private transient BlockSizeCalculator calculator;
    
    // sorted keys, all entries after index size() - 1 are unused
    private double[] keys;
    
    // values at the index of their key
    private V[] values;
    
    // number of unused entries at the end of the internal arrays
    private int unused;
    
    /**
     * Creates an empty map with <code>blocksize</code> set to {@link #MIN_BLOCKSIZE}.
     * 
     * @see #blocksize()
     * @see #blocksize(int)
     */
    public DoubleKeyMap(final Class<V> valueType) {
        this(valueType, MIN_BLOCKSIZE);
    }
    
    /**
     * Creates an empty map with <code>blocksize</code> set to the given value.
     * 
     * @param valueType type of the map values.
     * @param blocksize the block size of the internal arrays.
     * @see             #blocksize()
     * @see             #blocksize(int)
     */
    public DoubleKeyMap(final Class<V> valueType, final int blocksize) {
        this.valueType = valueType;
        // This zero-length array is shared by values() and rangeFor() for every empty result.
        emptyValues = ArrayUtil.emptyArrayFor(valueType, 0);
        
        // The calculator is created here, not by a field initializer, and must exist before
        // blocksize() and reset() below.
        calculator = createCalculator();
        // The block size is set before reset(), because reset() takes its empty blocks from the
        // calculator and inUse() compares against blocksize().
        calculator.blocksize(blocksize);
        reset();
    }
    
    /**
     * The type of the map values, as given at construction.
     */
    public Class<V> valueType() {
        return valueType;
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
        System.arraycopy(keys, 0, array, 0, count);
        return array;
    }
    
    /**
     * Returns a <b>SHALLOW</b> copy of the values, in the order of {@link #keys()}.
     */
    @SuppressWarnings("unchecked")
    public V[] values() {
        final int count = keys.length - unused;
        if (count == 0) {
            return emptyValues;
        }
        
        // The array is created through valueType, so the cast to V[] holds at runtime. The value
        // objects themselves are shared with the map.
        final Object[] array = ArrayUtil.emptyArrayFor(valueType, count);
        System.arraycopy(values, 0, array, 0, count);
        return (V[]) array;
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
     * @throws IllegalArgumentException if the counts differ, a key is invalid or not unique, or a value is <code>null</code>.
     * @see                             #contains(double)
     */
    public void initialize(final double[] keys, final V[] values) {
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
        
        ensureSize(count);
        
        final double[] array = ArrayUtil.sortAndCheckUniqueEntries(keys, "keys contains", INVALID_KEYS);
        // This uses the capacity after ensureSize(), so size() ends up exactly count.
        unused = this.keys.length - array.length;
        System.arraycopy(array, 0, this.keys, 0, array.length);
        
        for (int i = 0; i < count; i++) {
            // null is rejected because it marks unused value slots and is what get() returns for a
            // missing key.
            if (values[i] == null) {
                // The keys are copied already, so the map is emptied to allow another try.
                reset();
                throw new IllegalArgumentException("no value for key " + keys[i]);
            }
            
            // The keys were sorted, so each value goes to the slot where its key landed rather
            // than to slot i. The search spans the unused tail, which relies on that tail holding
            // NULL_KEY_MARKER; NaN sorts above every number.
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
     * @return     the value associated to the <code>key</code>, or <code>null</code> if this map contains no mapping for the
     *             <code>key</code>.
     * @see        #add(double,Object)
     * @see        #contains(double)
     * @see        #initialize(double[], Object[])
     */
    public V get(double key) {
        final int index = indexFor(key);
        // add() and initialize() reject null values, so null here can only mean "no mapping".
        return index < 0 ? null : values[index];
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
        // +Infinity, every key is in range.
        from = Double.isInfinite(from) ? -Double.MAX_VALUE : from;
        int fromIndex = indexFor(from);
        // if the key itself is not included, then the next index is considered
        if (fromIndex < 0) {
            // This turns -(insertion point) - 1 into the insertion point. For keys [1, 3, 5] and
            // from 2, the search gives -2, so fromIndex is 1 (key 3).
            fromIndex++;
            fromIndex = fromIndex * -1;
        }
        
        double to = centerKey + delta;
        to = Double.isInfinite(to) ? Double.MAX_VALUE : to;
        int toIndex = indexFor(to);
        // if the key itself is not included, then the previous index is considered
        if (toIndex < 0) {
            toIndex++;
            // This takes the insertion point minus one. For keys [1, 3, 5] and to 4, the search
            // gives -3, so toIndex is 1. A bound above all keys yields size() - 1.
            toIndex = toIndex * -1 - 1;
        }
        
        final int n = toIndex - fromIndex + 1;
        // The result is empty when no key lies within the bounds. For keys [1, 5] and range [2,
        // 4], fromIndex is 1 and toIndex is 0.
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
    @SuppressWarnings("unchecked")
    public V[] rangeFor(double key, double delta) {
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
            return emptyValues;
        }
        
        // The array is created through valueType, so the cast to V[] below holds at runtime.
        final Object[] range = ArrayUtil.emptyArrayFor(valueType, n);
        final Object[] values = this.values;
        for (int i = 0; i < n; i++) {
            range[i] = values[fromIndex + i];
        }
        return (V[]) range;
    }
    
    /**
     * Adds the <code>value</code> for the <code>key</code> or replaces an existing one.
     *
     * @param  key   must not be infinite or NaN.
     * @param  value must not be <code>null</code>.
     * @return       the previous value, or <code>null</code> if there was none.
     * @throws IllegalArgumentException if <code>key</code> is invalid.
     * @throws NullPointerException     if <code>value</code> is <code>null</code>.
     */
    public V add(final double key, final V value) {
        if (Arrays.binarySearch(INVALID_KEYS, key) >= 0) {
            throw new IllegalArgumentException(key + " is one of not supported keys: " + Arrays.toString(INVALID_KEYS));
        }
        if (value == null) {
            // null marks unused slots, so it is refused here with a NullPointerException, while
            // initialize() throws IllegalArgumentException instead.
            throw new NullPointerException("value");
        }
        
        V result = null;
        int index = indexFor(key);
        // A negative index means the key is absent, and it encodes the insertion point.
        if (index >= 0) {
            result = values[index];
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
            // The used entries at or after the insertion point shift right by one. With 3 entries
            // and index 1, two are shifted into the first unused slot and its neighbour.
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
        // entry. Example: capacity 8, 3 entries, removing index 0. Slot 2 is cleared.
        unused++;
        final int toMove = n - index - 1;
        
        System.arraycopy(keys, index + 1, keys, index, toMove);
        System.arraycopy(values, index + 1, values, index, toMove);
        // Restoring NULL_KEY_MARKER keeps the unused tail as reset() leaves it.
        keys[capacity - unused] = NULL_KEY_MARKER;
        // Clearing the slot drops the map's reference to the removed value.
        values[capacity - unused] = null;
        
        return true;
    }
    
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append(" [");
        sb.append(valueType.getSimpleName()).append(", ");
        
        if (inUse()) {
            sb.append(size()).append(" entries (of ").append(keys.length).append(')');
        } else {
            sb.append("not initialized/used");
        }
        
        sb.append("] ");
        return sb.toString();
    }
    
    private BlockSizeCalculator createCalculator() {
        final BlockSizeCalculator.Callback callback = new BlockSizeCalculator.Callback() {
            @Override
            public int capacity() {
                // keys is null while blocksize() is set in the constructor before reset(), so
                // capacity 0 is reported then.
                return DoubleKeyMap.this.keys == null ? 0 : DoubleKeyMap.this.keys.length;
            }
            
            @Override
            public int unused() {
                return DoubleKeyMap.this.unused;
            }
            
            @Override
            public int enlargeTo(int capacity) {
                return DoubleKeyMap.this.enlarge(capacity);
            }
            
            @Override
            public int reduceBy(int count) {
                return DoubleKeyMap.this.reduce(count);
            }
        };
        return new BlockSizeCalculator(callback, MIN_BLOCKSIZE);
    }
    
    private final void reset() {
        keys = calculator.emptyDoubleBlock();
        values = calculator.emptyValueBlock(valueType);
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
     * {@link #size()}, <code>key</code>), so NaN never matches a marker of the unused tail.
     */
    private int indexFor(final double key) {
        return Arrays.binarySearch(keys, 0, keys.length - unused, key);
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException {
        // The unused tail is trimmed before writing, which also shrinks this live instance.
        // valueType goes first, and the write order must match readObject().
        reduce();
        out.writeObject(valueType);
        out.writeObject(keys);
        out.writeObject(values);
        out.writeInt(unused);
        out.writeInt(calculator.blocksize());
    }
    
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // valueType is read first because emptyValues is built from it below. The cast is
        // unchecked.
        valueType = (Class<V>) in.readObject();
        keys = (double[]) in.readObject();
        values = (V[]) in.readObject();
        unused = in.readInt();
        
        int blocksize = in.readInt();
        // Transient fields and field initializers are not restored on deserialization, so
        // emptyValues and the calculator are rebuilt here.
        emptyValues = ArrayUtil.emptyArrayFor(valueType, 0);
        
        calculator = createCalculator();
        calculator.blocksize(blocksize);
    }
}
