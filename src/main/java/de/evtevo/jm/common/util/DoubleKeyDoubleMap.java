package de.evtevo.jm.common.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

/**
 *
 * <p>The data get indexed by double values serving as keys. The corresponding double values
 * are stored in a parallel array sharing the index.</p>
 *
 * <p> Keys are kept sorted and are found by binary search.</p>
 *
 * <p> Map MUST not contain the key Double.NaN as it is used as null value.</p>
 * <p> Map MUST not contain the keys infinite as this is not supported by algorithm.</p>
 * <p> Values MUST not be the null marker.</p>
 * <p> The position of removed item will not be kept but packed/moved in.</p>
 *
 */
public class DoubleKeyDoubleMap implements Serializable {

	//------------------------- constants -------------------------

    public static final int MIN_BLOCKSIZE = 8;

	/** Marker for not given values (NaN) **/
    public static final double NULL_MARKER = Double.NaN;

    //------------------------- code -------------------------

	private static final long serialVersionUID = 1909L;

	/** Empty fields are appended at the end when enlarging */
	private static final boolean EMPTIES_AT_START = false;

	private static final Class<DoubleKeyDoubleMap> CL = DoubleKeyDoubleMap.class;
	private static final String CN = CL.getSimpleName();

	/** key values must not contain these values **/
	private static final double[] INVALID_KEYS = {Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NaN};

	/**
	 * Transient and rebuilt in readObject, since its callback refers to this instance.
	 */
	private transient BlockSizeCalculator calculator = createCalculator();

	private double[] keys;
	private double[] values;

	private int unused;

	/**
	 * Empty map with the default block size.<br>
	 *
	 * <p>No double entries in keys allowed: each key has max. one entry!</p>
	 */
	public DoubleKeyDoubleMap() {
		this(MIN_BLOCKSIZE);
	}

	/**
	 * Empty map with given block size.<br>
	 *
	 * <p>No double entries in keys allowed: each key has max. one entry!</p>
	 *
	 * @param minBlocksize block size for this map - raised to {@link #MIN_BLOCKSIZE} if smaller
	 */
	public DoubleKeyDoubleMap(int minBlocksize) {
		// Sets the block size before reset(). With no arrays yet the calculator has nothing to
		// resize, and reset() then allocates one block of the new size.
		calculator.blocksize(minBlocksize);
		reset();
	}

	/**
	 * Get used block size in this map
	 *
	 * @return current block size
	 */
	public int blocksize() {
		return calculator.blocksize();
	}

	/**
	 * Set a new block size in this map
	 *
	 * @param blocksize new desirable block size
	 * @return new capacity
	 */
	public int blocksize(int blocksize) {
		return calculator.blocksize(blocksize);
	}

	/**
	 * Ensure capacity for the given number of entries.<br>
	 *
	 * @param finalSize desired size, at least 1
	 *
	 * @return new capacity
	 */
	public int ensureSize(int finalSize) {
		return calculator.ensureSize(finalSize);
	}

	/**
	 * Reduce capacity by fully unused blocks.<br>
	 *
	 * @return new capacity
	 */
	public int reduce() {
		return calculator.reduce();
	}

	/**
	 * Number of entries in this map<br>
	 */
	public int size() {
		// Filled entries occupy keys[0 .. size-1] in ascending order.
		return keys.length - unused;
	}

	/**
	 * Key at given position in key order
	 *
	 * @param idx set index (1, 2, ...)
	 * @return key at this index
	 * @throws IllegalArgumentException if idx outside 1 ... {@link #size()}
	 */
	public double getKey(int idx) {
		final int currentSize = keys.length - unused;
        if ((idx <= 0) || (idx > currentSize)) {
            String error = idx + " outside 1 ... " + currentSize;
            throw new IllegalArgumentException(error);
        }
        // Positions are 1-based: idx 1 is the smallest key.
        return keys[idx-1];
	}

	/**
	 * Get known keys.<br>
	 * A copy is returned
	 *
	 * @return set of all keys
	 */
    public double[] keys() {
        int cnt = keys.length - unused;
        double[] result = new double[cnt];
        System.arraycopy(keys, 0, result, 0, cnt);
        return result;
    }

	/**
	 * Get all values related to keys.<br>
	 * A copy is returned
	 *
	 * @return set of all values
	 */
    public double[] values() {
        int cnt = keys.length - unused;
        if (cnt == 0) {
            // The shared empty constant is returned when empty; keys() allocates a new array
            // instead.
            return ArrayUtil.EMPTY_DOUBLE_ARRAY;
        }

        double[] result = new double[cnt];
        System.arraycopy(values, 0, result, 0, cnt);
        return result;
    }

	/**
	 * Make empty as after construction<br>
	 * Capacity is reset to one block
	 */
	public void clear() {
		reset();
	}

	/**
	 * Initialize an unused map with keys and values.<br>
	 * Keys and values are copied into the map.<br>
	 * No double key allowed<br>
	 * NaN and infinite keys are not allowed, values must not be the null marker.
	 *
	 * @param keys keys to set
	 * @param values to given keys
	 *
	 * @throws IllegalStateException if the map is already in use
	 * @throws IllegalArgumentException if keys and values set has different size
	 */
	public void initialize(double[] keys, double[] values) {
		if (inUse()) {
			throw new IllegalStateException(this + "already in use" + " with keys: " + Arrays.toString(this.keys));
		}

		int cnt = keys.length;
		if (values.length != cnt) {
			String error = "keys and values differs in count: " + cnt + " != " + values.length;
			throw new IllegalArgumentException(error);
		}
		// An empty keys array is rejected here, as ensureSize requires at least 1.
		ensureSize(cnt);

		// Sorted and no double keys as needed for binary search algorithm!
		double[] sortedKeys = ArrayUtil.sortAndCheckUniqueEntries(keys, "keys contains", INVALID_KEYS);
		unused = this.keys.length - sortedKeys.length;
		System.arraycopy(sortedKeys, 0, this.keys, 0, sortedKeys.length);

        for (int i = 0; i < cnt; i++) {
            if (NumberUtil.isDoubleNullmarker(values[i])) {
                String error = "value for key " + keys[i] + " (= " + values[i] + ") is null marker";
                // The keys are copied already, so the map is emptied to allow another try.
                reset();
                throw new IllegalArgumentException(error);
            }
			// The search covers the whole array. The NaN tail sorts after all keys, so each copied
			// key is found.
			int idx = Arrays.binarySearch(this.keys, keys[i]);
			this.values[idx] = values[i];
		}

	}

    /**
     * Check if key in use (is already added).<br>
     *
     */
    public boolean contains(double key) {
		return indexFor(key) >= 0;
    }

	/**
	 * Get value stored for a key.<br>
	 *
	 * @param key key to look up
	 * @return stored value or {@link #NULL_MARKER} if the key is not contained
	 */
    public double get(double key) {
		int idx = indexFor(key);
		return (idx < 0) ? NULL_MARKER : values[idx];
    }

    /**
     * Get range of keys located in this set - based on binary search in given set.<br>
     *
     * @param key start or middle point from which to search<br>
     * Must not be one of {@link #INVALID_KEYS}
     * @param delta delta-range around given key<br>
     * Must not be NaN<br>
     * Must not be negative<br>
     *
     * @return array of existing keys in range - if no keys in range an empty array (but: not null)
     *
     * <p> Infinite range limits (key +/- delta) are replaced by the largest finite values.</p>
     */
    public double[] rangeKeysFor(double key, double delta) {
        // INVALID_KEYS is sorted ascending with NaN last, as Arrays.binarySearch requires. Its
        // order must be kept for this check to find each entry.
        if (Arrays.binarySearch(INVALID_KEYS, key) >= 0) {
            String error = key + " is one of not supported keys: " + Arrays.toString(INVALID_KEYS);
            throw new IllegalArgumentException(error);
        }
        if (Double.isNaN(delta) || delta < 0) {
            throw new IllegalArgumentException("delta must be >= 0 but not " + delta);
        }

		// Start index retrieval:
        int index1, index2;
        double from = key - delta;
        // A limit beyond the double range becomes infinite. It is clamped to the largest finite
        // value so the search still works, e.g. key -1e308 with delta 1e308.
        index1 = indexFor( (Double.isInfinite(from)) ? -Double.MAX_VALUE : from);
        if (index1 < 0) {
            // Converts -(insertion point) - 1 back to the insertion point. Example: keys [1, 3, 5]
            // and from 2 give -2, so index1 is 1.
            index1++;
            index1 *= -1;  // insertion point: first key above the lower limit
        }
		// End index retrieval:
        double to = key + delta;
        index2 = indexFor( (Double.isInfinite(to)) ? Double.MAX_VALUE : to);
        if (index2 < 0) {
            index2++;
            index2 *= -1;
            // Example continued: to 4 gives -3, insertion point 2, index2 1, so cnt is 1 and the
            // result is [3]. On an empty map index2 becomes -1 and cnt 0.
            index2--;  // last key below the upper limit
        }

        int cnt = index2 - index1 + 1;
        if (cnt < 1) {
            return ArrayUtil.EMPTY_DOUBLE_ARRAY;
        }

        double[] result = new double[cnt];
        for (int i = 0; i < cnt; i++) {
            result[i] = keys[index1 + i];
        }

        return result;
    }

    /**
     * Get range of values for keys located in this set - based on binary search in given set.<br>
     *
     * @param key start or middle point from which to search
     * Must not be one of {@link #INVALID_KEYS}
     * @param delta delta-range around given key<br>
     * Must not be NaN<br>
     * Must not be negative<br>
     * 
     * @return array of values in range - if no keys in range an empty array (but: not null)
     *
     * <p> If the caller needs the set of entries with key not single values, please call rangeKeysFor
     * by himself and based on the result set call get(key) for each entry.</p>
     *
     * <p> Infinite range limits (key +/- delta) are replaced by the largest finite values.</p>
     */
    public double[] rangeFor(double key, double delta) {
        if (Arrays.binarySearch(INVALID_KEYS, key) >= 0) {
            String error = key + " is one of not supported keys: " + Arrays.toString(INVALID_KEYS);
            throw new IllegalArgumentException(error);
        }
        if (Double.isNaN(delta) || delta < 0) {
            throw new IllegalArgumentException("delta must be >= 0 but not " + delta);
        }

        // Start index retrieval:
        int index1, index2;
        double from = key - delta;
        // Same index arithmetic as rangeKeysFor, but the values at those positions are copied.
        index1 = indexFor( (Double.isInfinite(from)) ? -Double.MAX_VALUE : from);
        if (index1 < 0) {
            index1++;
            index1 *= -1;  // insertion point
        }
        // End index retrieval:
        double to = key + delta;
        index2 = indexFor( (Double.isInfinite(to)) ? Double.MAX_VALUE : to);
        if (index2 < 0) {
            index2++;
            index2 *= -1;
            index2--;      // last key below the upper limit
        }

        int cnt = index2 - index1 + 1;
        if (cnt < 1) {
            return ArrayUtil.EMPTY_DOUBLE_ARRAY;
        }

        // Filter values and build new instance for the result:
        double[] result = new double[cnt];
        for (int i = 0; i < cnt; i++) {
            result[i] = values[index1 + i];
        }

        return result;
    }

	/**
	 * Enter value under given key<br>
	 * New keys are inserted in key order; if map is full: increase capacity by one block<br>
	 *
	 * @param key key, must not be one of {@link #INVALID_KEYS}
	 * @param value value, must not be the null marker
	 *
	 * @return old value if exist or {@link #NULL_MARKER} if the key did not exist before
	 */
	public double add(double key, double value) {
		double result = NULL_MARKER;

        if (Arrays.binarySearch(INVALID_KEYS, key) >= 0) {
            String error = key + " is one of not supported keys: " + Arrays.toString(INVALID_KEYS);
            throw new IllegalArgumentException(error);
        }
        if (NumberUtil.isDoubleNullmarker(value)) {
            throw new IllegalArgumentException(value + " is not valid as value as is is used internally to mark not given values");
        }

        int valueIdx = indexFor(key);
        if (valueIdx >= 0) {
            result = values[valueIdx];
            values[valueIdx] = value;
        } else {
            int insertIdx = (valueIdx + 1) * (-1);
            if (unused == 0) {
                // increment by blocksize
                int blocksize = calculator.blocksize();
                // A full map grows by one block: capacity 8 with block size 8 becomes 16, and the
                // new slots at the end hold NaN.
                enlarge(keys.length + blocksize);
            }
            // Insert: shift rest of values/keys - inefficient as all keys after index
            int shiftCount = keys.length - unused - insertIdx;
            System.arraycopy(keys, insertIdx, keys, insertIdx+1, shiftCount);
            System.arraycopy(values, insertIdx, values, insertIdx+1, shiftCount);
			keys[insertIdx] = key;
			values[insertIdx] = value;
            unused--;
        }

		return result;
	}

    /**
     * Remove the entry for a key; following entries are moved forward.
     *
     * @param key key of the entry to remove
     *
	 * @return true if an entry was removed
     *
     */
    public boolean remove(double key) {
        int idx = indexFor(key);
        if (idx >= 0) {
			final int dataLength = keys.length;
            // The filled length is taken before unused is raised, so usedLength - 1 is the slot
            // freed by the shift.
            final int usedLength = dataLength - unused;
            unused++;

            // Shift in: move the rest of entries onto the removed entry
            int restCount = usedLength - idx - 1;
            int idx1 = idx+1;
            System.arraycopy(keys, idx1, keys, idx, restCount);
			System.arraycopy(values, idx1, values, idx, restCount);
            // The vacated slot gets NaN, so the free tail stays NaN as reset() leaves it.
            keys[usedLength - 1] = Double.NaN;
            values[usedLength - 1] = Double.NaN;
			return true;
        }
		return false;
    }

	//------------------------- tests -------------------------

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName()).append(" [");
		if (inUse()) {
			sb.append(size()).append(" entries (of ").append(keys.length).append(')');
		} else {
			sb.append("not initialized/used");
		}

		return sb.append("] ").toString();
	}

	//------------------------- internals -------------------------

	private BlockSizeCalculator createCalculator() {
		return new BlockSizeCalculator(new BlockSizeCalculator.Callback() {
			@Override
			public int capacity() {
				// Called while the field initializer runs, before reset() has set keys, so a null
				// array counts as capacity 0.
				return (keys == null) ? 0 : keys.length;
			}

			@Override
			public int unused() {
				return unused;
			}

			@Override
			public int enlargeTo(int size) {
				return enlarge(size);
			}

			@Override
			public int reduceBy(int delta) {
				return reduce(delta);
			}

		}, MIN_BLOCKSIZE);
	}

	private final void reset() {
		keys = calculator.emptyDoubleBlock();
        values = calculator.emptyDoubleBlock();
		// Both arrays start as one block of NaN, all slots free.
		unused = keys.length;
	}

	private boolean inUse() {
        int blocksize = calculator.blocksize();
		// Only the state right after construction or clear() counts as unused: one block with all
		// slots free. A map emptied by remove but larger than one block still counts as in use.
		return (keys.length != blocksize) || (unused != blocksize);
	}

	private int enlarge(int setSize) {
		int result = keys.length;
		if (setSize > result) {
			// Grows only. A target at or below the current length leaves the arrays unchanged, so
			// ensureSize never shrinks the map.
			keys = calculator.enlarge(keys, setSize, EMPTIES_AT_START);
			values = calculator.enlarge(values, setSize, EMPTIES_AT_START);
			unused += setSize - result;
			result = setSize;
		}
		return result;
	}

	private int reduce(int delta) {
		int newSize = keys.length - delta;
		// Truncation drops tail slots, which callers only ever pass as free slots, so unused
		// shrinks by the same delta.
		unused -= delta;
		keys = Arrays.copyOf(keys, newSize);
		values = Arrays.copyOf(values, newSize);

		return newSize;
	}

	/**
	 * Get index for given key by binary search.<br>
	 *
	 * @param key key to look up
	 *
	 * @return index in values/keys-array, or (-(insertion point) - 1) if not found.
	 */
	private int indexFor(double key) {

        // Binary search - works with correct sorted and no duplicate keys arrays. Only the used
        // entries are searched, so NaN never matches the NaN of a free slot:
        return Arrays.binarySearch(keys, 0, keys.length - unused, key);
	}

	/**
	 * Write keys, values, unused count and block size.
     */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Whole free blocks are dropped first, so less is written; this also changes the capacity
		// of the live map.
		reduce();  // drop fully unused blocks before writing
		// readObject reads in exactly this order: keys, values, unused, block size.
		out.writeObject(keys);   // key array must be written first
        out.writeObject(values); // values array can be written after key array
		out.writeInt(unused);
		out.writeInt(calculator.blocksize());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException  {
		keys = (double[]) in.readObject();  // order should not be changed!
        values = (double[])in.readObject();

		unused = in.readInt();
		final int blocksize = in.readInt();

		// The calculator is created after the arrays are assigned, so setting the stored block
		// size resizes against the restored capacity.
		calculator = createCalculator();
		calculator.blocksize(blocksize);
	}
}
