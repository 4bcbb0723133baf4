package de.evtevo.jm.common.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Tiny {@code int -> Object} Map.
 *
 * <p>This implementation is NOT thread safe.</p>
 *
 * @param <V> type of value of this {@code Map}.
 */
public class IntKeyMap<V> implements Serializable
{
    /** Empty slots for re-allocation are at the start of the internal arrays. */
    private static final boolean EMPTIES_AT_START = true;

    /** Constant for minimum block size of {@code int} arrays in <tt>IntMaps</tt>. */
    public static final int MIN_BLOCKSIZE = 8;

    /** Marker for {@code int}s in the key array, that have no value. */
    public static final int NULL_KEY_MARKER = Integer.MIN_VALUE;

    /** Minimum {@code int} a key can have - to keep sorted array from placing NULL_KEY_MARKER anywhere but at beginning. */
    private static final int MIN_VALID_KEY = Integer.MIN_VALUE + 1;

    /** For serialization. */
    private static final long serialVersionUID = 1909L;
    /** Common short names. */
    private static final Class<IntKeyMap> CL = IntKeyMap.class;
    private static final String CN = CL.getSimpleName();

    /** Value type.*/
    private Class<V> valueType;

    /** Sorted array of keys for values. */
    private int[] keys;

    /** Array of values, one for each keys element. */
    private V[] values;

    /** For resize magic. */
    private transient BlockSizeCalculator calculator;

    /** Helper to make clear, what is unused.*/
    private int unused;

    /** Empty array returned by {@link #values} when there are no entries. */
    private transient V[] emptyValues;

    /**
     * Creates new map (using {@link #MIN_BLOCKSIZE}).
     *
     * @param valueType type of values
     */
    public IntKeyMap(Class<V> valueType)
    {
        this(valueType, MIN_BLOCKSIZE);
    }

    /**
     * Creates new map.
     *
     * @param valueType type of values
     * @param blocksize start size
     */
    public IntKeyMap(Class<V> valueType, int blocksize)
    {
        this.valueType = valueType;
        // Built here and again in readObject, since the field is transient; values() and rangeFor
        // hand this same instance to every caller that gets no entries.
        this.emptyValues = ArrayUtil.emptyArrayFor(valueType, 0);

        // The calculator must exist before reset(), which takes its empty blocks from it; its
        // capacity callback reports 0 while keys is still null.
        this.calculator = createCalculator();
        this.calculator.blocksize(blocksize);

        reset();
    }

    /**
     * Value class of keys.
     *
     * @return Value class of keys
     */
    public Class<V> valueType()
    {
        return valueType;
    }

    /**
     * Returns block size used in internal arrays.
     *
     * @return actual block size
     */
    public int blocksize()
    {
        return calculator.blocksize();
    }

    /**
     * Sets block size used in internal arrays.
     *
     * @param blocksize new block size
     *
     * @return old block size
     */
    public int blocksize(int blocksize)
    {
        return calculator.blocksize(blocksize);
    }

    /**
     * Ensures that internal arrays can handle {@code size} entries internally.
     *
     * @param size size to handle
     *
     * @return new internal size
     */
    public int ensureSize(int size)
    {
        return calculator.ensureSize(size);
    }

    /**
     * Reduces internal arrays sizes.
     *
     * @return new internal size (of {@link #keys} array)
     */
    public int reduce()
    {
        return calculator.reduce();
    }

    /**
     * Number of keys available.
     *
     * @return Number of keys available
     */
    public int size()
    {
        // Entries fill keys from index unused to the end; all slots below unused are empty.
        return keys.length-unused;
    }

    /**
     * Returns key at <tt>index</tt>.
     *
     * Since the key <b>are</b> sorted, the sort order can be evaluated using {@link #getKey(int)}.
     *
     * @param index one-based index of all keys.
     *
     * @return attached key
     * @throws IllegalArgumentException if {@code index} is not in range {@code 1 ... } {@link #size()}.
     */
    public int getKey(int index)
    {
        int[] keys         = this.keys;
        int   length       = keys.length;
        int   unused       = this.unused;
        int   size         = length-unused;

        if ( (index <= 0) || (index > size) )
        {
            throw new IllegalArgumentException(index + " outside 1 ... " + size);
        }

        // Entries start at unused, so the one-based index maps to unused+index-1; e.g. unused 2
        // and index 1 read keys[2].
        return keys[unused+index-1];
    }

    /**
     * Copies keys into new array and returns it.
     *
     * @return new array filled with all keys.
     */
    public int[] keys()
    {
        int[] keys         = this.keys;
        int   length       = keys.length;
        int   unused       = this.unused;
        int   size         = length-unused;

        // note: not ArrayUtil.copyPart here, unused part is at start:
        int[] result = new int[size];
        System.arraycopy(keys, unused, result, 0, size);
        return result;
    }

    /**
     * Copies values into new array and returns it.
     *
     * @return new array filled with all values.
     */
    public V[] values()
    {
        int size = keys.length-unused;

        if ( size == 0 )
        {
            return emptyValues;
        }

        V[] result = ArrayUtil.emptyArrayFor(valueType, size);

        System.arraycopy(values, unused, result, 0, size);

        return result;
    }

    /**
     * Removes all entries.
     */
    public void clear()
    {
        reset();
    }

    /**
     * Convenience method for often used {@code clear();add(...)} code.
     *
     * <p>If called while the map is in use, an exception will be thrown.</p>
     *
     * @param initialKeys   array with keys (need not be sorted)
     * @param initialValues array with values
     */
    public void initialize(int[] initialKeys, V[] initialValues)
    {
        // Only a map in its reset state may be initialized, that is, arrays of exactly one block
        // with all slots unused.
        if ( inUse() )
        {
            throw new IllegalStateException(this + "already in use with keys: " + Arrays.toString(keys));
        }

        final int count = initialKeys.length;
        if ( initialValues.length != count )
        {
            throw new IllegalArgumentException("keys and values differs in count: " + count + " != " + initialValues.length);
        }

        // Grows the arrays first so that keys.length-uniqs.length below is not negative.
        ensureSize(count);

        int[] uniqs = ArrayUtil.sortAndCheckUniqueEntries(initialKeys, "keys contains", MIN_VALID_KEY-1);

        if ( EMPTIES_AT_START )
        {
            // keys and values are filled from the end:
            unused = keys.length-uniqs.length;
            // The sorted keys go into the tail, keeping all empty slots at the front as add and
            // remove expect.
            System.arraycopy(uniqs, 0, keys, unused, uniqs.length);

            for ( int r = 0; r < count; ++r)
            {
                V value = initialValues[r];

                if ( value == null )
                {
                    // The keys are copied already, so the map is emptied to allow another try.
                    reset();
                    throw new IllegalArgumentException("no value for key " + initialKeys[r]);
                }

                // Each value is stored at its key's position in the sorted array, so the values
                // may come in the unsorted key order.
                int index     = Arrays.binarySearch(keys, initialKeys[r]);

                values[index] = value;
            }
        }
    }

    /**
     * Returns whether {@code key} is attached in this map.
     *
     * @param key the key
     *
     * @return  {@code true} if {@code key} is attached in this map, else {@code false}
     */
    public boolean contains(int key)
    {
        int index = indexFor(key);

        return index >= 0;
    }

    /**
     * Returns value for given {@code key}.
     *
     * @param key key to get value for
     *
     * @return value (returns {@code null} if {@code key} is not attached to <tt>this</tt>)
     */
    public V get(int key)
    {
        int index = indexFor(key);

        return index < 0 ? null : values[index];
    }

    /**
     * Returns all keys in range, that represents the distance to {@code key}.
     *
     * @param key   the key
     * @param delta max distance
     *
     * @return keys with {@code key -delta <= key <= key + delta} (as new created array)
     */
    public int[] rangeKeysFor(int key, int delta)
    {
        if ( delta < 0 )
        {
            throw new IllegalArgumentException("delta must be >= 0 but not " + delta);
        }

        // index will not match in edge cases:
        int lowKey = key-delta;
        // Clamps the lower bound. If key-delta wrapped around (negative key, non-negative result)
        // or hit NULL_KEY_MARKER, MIN_VALID_KEY is used instead, which also keeps the empty front
        // slots out of the result. E.g. key -10 with delta Integer.MAX_VALUE wraps to 2147483639.
        int sKey1 = (key < 0) && (lowKey >= 0) || (lowKey == Integer.MIN_VALUE) ? MIN_VALID_KEY : lowKey;
        int startIndex = indexFor(sKey1);

        if ( startIndex < 0 )
        {
            // Not found: the insertion point is the first entry above the lower bound.
            startIndex = (startIndex+1)*-1;
        }

        int highKey = key+delta;
        // Clamps the upper bound when key+delta overflowed to a negative value.
        int sKey2 = (key > 0) && (highKey < 0) ? Integer.MAX_VALUE : highKey;
        int endIndex = indexFor(sKey2);

        if ( endIndex < 0 )
        {
            // Not found: the entry just before the insertion point is the last one below the upper
            // bound.
            endIndex = ((endIndex+1)*-1)-1;
        }

        // E.g. keys 3, 7, 9 with key 5 and delta 2 give bounds 3 and 7 and the keys 3, 7. With
        // delta 1, the bounds 4 and 6 meet no key, so the size is 0.
        int size = endIndex-startIndex+1;

        if ( size < 1 )
        {
            return ArrayUtil.EMPTY_INT_ARRAY;
        }

        int[] result = new int[size];

        for ( int r = 0; r < size; ++r, ++startIndex )
        {
            result[r] = keys[startIndex];
        }

        return result;
    }

    /**
     * Returns all values with keys in range, that represents the distance to {@code key}.
     *
     * @param key   the key
     * @param delta max distance
     *
     * @return values with keys {@code key -delta <= key <= key + delta} (as new created array)
     */
    public V[] rangeFor(int key, int delta)
    {
        if ( delta < 0 )
        {
            throw new IllegalArgumentException("delta must be >= 0 but not " + delta);
        }

        // index will not match in edge cases:
        int lowKey = key-delta;
        // Same bound clamping as in rangeKeysFor.
        int sKey1 = (key < 0) && (lowKey >= 0) || (lowKey == Integer.MIN_VALUE) ? MIN_VALID_KEY : lowKey;
        int startIndex = indexFor(sKey1);

        if ( startIndex < 0 )
        {
            startIndex = (startIndex+1)*-1;
        }

        int highKey = key+delta;
        int sKey2 = (key > 0) && (highKey < 0) ? Integer.MAX_VALUE : highKey;
        int endIndex = indexFor(sKey2);

        if ( endIndex < 0 )
        {
            endIndex = ((endIndex+1)*-1)-1;
        }

        int size = endIndex-startIndex+1;

        if ( size < 1 )
        {
            return emptyValues;
        }

        V[] result = ArrayUtil.emptyArrayFor(valueType, size);

        for ( int r = 0; r < size; ++r, ++startIndex )
        {
            result[r] = values[startIndex];
        }

        return result;
    }

    /**
     * Adds {@code value} and returns previous attached value.
     *
     * <p>
     *       NOTE:<br/>
     *       If there is already a value for {@code key} attached in this instance, this
     *       value will be replaced.<br/>
     *       This is different to the {@link java.util.List#add(Object)} semantics of the same method
     *       signature, that appends the value.
     * </p>
     *
     * Adding a new value for existing key will have no impact on the size of the map.
     *
     * @param key   its key
     * @param value its value
     *
     * @return previous value for {@code key} or {@code null}, if {@code key} was not known before.
     * @throws IllegalArgumentException if {@code key} equals {@link #NULL_KEY_MARKER}.
     */
    public V add(int key, V value)
    {
        // NULL_KEY_MARKER is refused because it marks the empty front slots and must stay below
        // every key.
        if ( key == MIN_VALID_KEY-1 )
        {
            throw new IllegalArgumentException(key + " is not valid (as is is used internally as NULL_KEY_MARKER");
        }

        if ( value == null )
        {
            throw new NullPointerException("value");
        }

        V previous;

        // The binary search covers the whole array, including the empty front slots, so these must
        // never sort above a key.
        int index = indexFor(key);

        if ( index >= 0 )
        {
            // replace at found index:
            previous      = values[index];
            values[index] = value;
        }
        else
        {
            previous = null;
            index    = (index+1) * -1;

            if ( EMPTIES_AT_START )
            {
                if ( unused == 0 )
                {
                    // previous arrays are full (since there are no empties), so we need a bigger one:
                    int blocksize = calculator.blocksize();
                    // The new slots are added at the front, so the insertion point moves up by
                    // exactly one block.
                    enlarge(keys.length + blocksize);
                    index += blocksize;
                }

                // some values (after index) to be moved down into empty place:
                int moveCount = index-unused;
                // Entries below the insertion point shift one slot down into the last empty slot,
                // and the new key goes just below the insertion point. E.g. keys M,M,3,7,9 (M =
                // NULL_KEY_MARKER, unused 2) and key 8 give insertion point 4; 3 and 7 move to
                // slots 1 and 2, 8 lands in slot 3, and unused becomes 1.
                System.arraycopy(keys, unused, keys, unused-1, moveCount);
                System.arraycopy(values, unused, values, unused-1, moveCount);

                index--;
                keys[index]   = key;
                values[index] = value;

                unused--;
            }

        }

        return previous;
    }

    /**
     * Removes key and attached value.
     *
     * <p>If {@code key} is not known, {@code false} will be returned.</p>
     *
     * @param key   its key
     *
     * @return {@code true} if {@code key} was found, else {@code false}
     */
    public boolean remove(int key)
    {
        int index = indexFor(key);

        if ( index < 0 )
        {
            // unknown key:
            return false;
        }

        if ( EMPTIES_AT_START )
        {
            // move empty from start down:

            int moveCount = index-unused;
            // Entries below the removed one shift one slot up over it, which frees slot unused.
            // E.g. removing 8 from M,3,7,8,9 (unused 1) moves 3 and 7 to slots 2 and 3, slot 1
            // gets the marker, and unused becomes 2.
            System.arraycopy(keys, unused, keys, unused+1, moveCount);
            System.arraycopy(values, unused, values, unused+1, moveCount);

            // Freed slots hold NULL_KEY_MARKER so the array stays sorted for the binary search;
            // the value is nulled to drop its reference.
            keys[unused]   = NULL_KEY_MARKER;
            values[unused] = null;
            ++unused;
        }

        return true;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append(getClass().getSimpleName()).append(" [");
        sb.append(valueType.getSimpleName()).append(", ");

        if ( inUse() )
        {
            sb.append(size()).append(" entries (of ").append(keys.length).append(')');
        }
        else
        {
            sb.append("not initialized/used");
        }

        return sb.append("] ").toString();
    }

    //
    // non public methods:
    //

    /**
     * Creates new calculator.
     *
     * @return new calculator with current settings
     */
    private BlockSizeCalculator createCalculator()
    {
        return new BlockSizeCalculator(new BlockSizeCalculator.Callback()
         {
             @Override
             public int capacity()
             {
                 // return current capacity of (first) array
                 return IntKeyMap.this.keys == null ? 0 : IntKeyMap.this.keys.length;
             }

             @Override
             public int unused()
             {
                 return IntKeyMap.this.unused;
             }

             @Override
             public int enlargeTo(int newCapacity)
             {
                 // grows internal arrays:
                 return IntKeyMap.this.enlarge(newCapacity);
             }

             @Override
             public int reduceBy(int count)
             {
                 // shrinks internal arrays by count:
                 return IntKeyMap.this.reduce(count);
             }
         },
        MIN_BLOCKSIZE);
    }

    /**
     * Internal method - resets keys and values.
     */
    private final void reset()
    {
        keys   = calculator.emptyIntBlock();
        values = calculator.emptyValueBlock(valueType);

        unused = keys.length;
    }

    /**
     * Returns whether keys or values are filled.
     *
     * @return {@code true} if keys or values are filled, else {@code false}
     */
    private boolean inUse()
    {
        // lenghts of keys, values and unused is our single source of information:
        int blocksize = calculator.blocksize();

        // A fresh map has exactly one block, all of it unused. So a map that never grew reports
        // not in use again once all its entries are removed.
        return (keys.length != blocksize) || (unused != blocksize);
    }

    /**
     * Enlarges internal arrays.
     *
     * @param newSize most likely new size
     *
     * @return implemented size (may be different in size than {@code newSize})
     */
    private int enlarge(int newSize)
    {
        int[] keys   = this.keys;
        int   length = keys.length;

        if ( newSize > length )
        {
            // Both arrays grow alike, with the new slots at the front, which is why unused rises
            // by the growth.
            this.keys   = calculator.enlarge(keys, newSize, EMPTIES_AT_START);
            this.values = calculator.enlarge(this.values, newSize, EMPTIES_AT_START);

            unused += (newSize-length);
        }
        else
        {
            // Never shrinks here; a smaller request just reports the current length.
            newSize = length;
        }

        return newSize;
    }

    /**
     * Removes {@code count} entries from internal arrays.
     *
     *  @param count amount of (the first) values
     *
     *  @return size of internal arrays
     */
    private int reduce(int count)
    {
        // Drops the first count slots, so count must be at most unused or entries would be lost.
        int newLength = keys.length-count;

        int[] newKeys    = new int[newLength];
        V[]   newValues  = ArrayUtil.emptyArrayFor(valueType, newLength);

        System.arraycopy(keys, count, newKeys, 0, newLength);
        System.arraycopy(values, count, newValues, 0, newLength);

        keys   = newKeys;
        values = newValues;

        unused -= count;

        return newLength;
    }

    /**
     * Returns index in {@link #keys} for given {@code key} (or if not found, below {@code 0}).
     *
     * @param key key to find
     *
     * @return index in {@code keys} or {@code -1 - index} where it would be.
     */
    private int indexFor(int key)
    {
        int[] keys = this.keys;

        // Only the used entries behind the empty front slots are searched, so NULL_KEY_MARKER
        // never matches an empty slot.
        return Arrays.binarySearch(keys, unused, keys.length, key);
    }

    /**
     * For serialization.
     *
     * @param out write stream
     *
     * @throws IOException on error
     */
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // reduce memory usage:
        reduce();

        // The order of these writes must match the reads in readObject.
        out.writeObject(valueType);
        out.writeObject(keys);
        out.writeObject(values);
        out.writeInt(unused);
        out.writeInt(calculator.blocksize());
    }

    /**
     * For deserialization.
     *
     * @param in read stream
     *
     * @throws IOException on error
     * @throws ClassNotFoundException on error
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Reads in the order writeObject wrote; the transient calculator and empty array are
        // rebuilt afterwards.
        valueType = (Class<V>)in.readObject();
        keys      = (int[])in.readObject();
        values    = (V[])in.readObject();
        unused    = in.readInt();

        int blockSize = in.readInt();

        emptyValues = ArrayUtil.emptyArrayFor(valueType, 0);

        // Created after keys and unused are restored, since its callbacks read them.
        calculator = createCalculator();
        calculator.blocksize(blockSize);
    }
}
