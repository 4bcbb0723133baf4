package de.evtevo.jm.common.util;

import java.util.Arrays;

/**
 * General functionality for sized data structures/array based and block size enabled.<br>
 *
 * <p> For the size based aspect the callback interface has to be implemented.</p>
 *
 * <p> To represent the data structure itself general block / array functionality is used.
 * For simple data structures (w/o generics) direct usage is possible. For collections and
 * generics additional type casts are needed after interaction with this utility.</p>
 *
 * <ul>
 * <li>increase (extend) and decrease (shrink) size of data structures always in blocksize steps !</li>
 * <li>Block size MUST be at least {@link #MIN_BLOCKSIZE}.</li>
 * </ul>
 *
 * <p> Empty fields are marked with {@link Integer#MIN_VALUE} for int arrays,
 * {@link Double#NaN} for double arrays and null for object arrays.</p>
 *
 */
public class BlockSizeCalculator {

	//------------------------- constants -------------------------
	
	public static final int MIN_BLOCKSIZE = 4;
	
	//------------------------- code -------------------------

	private static final Class<BlockSizeCalculator> CL = BlockSizeCalculator.class;
	private static final String CN = CL.getSimpleName();

	/**
	 * Callback implementation needed for size based calculation. <br/>
	 */
	public interface Callback {

		/**
		 * Current maximum entrances in underlying data structure<br>
		 */
		int capacity();

		/**
		 * 	Free space at the end (after last filled element)<br>
		 */
		int unused();

		/**
		 * Enlarge the underlying data structure<br>
		 *
		 * @param newSize Size the underlying data structure will get
		 *
		 * @return new capacity
		 */
		int enlargeTo(int newSize);

		/**
		 * Reduce current size<br>
		 *
		 * @param delta Reduce current underlying data structure by this size
		 *
		 * @return new capacity
		 */
		int reduceBy(int delta);

	}

	private final Callback callback;

	private final int minBlocksize;
	private int blocksize;
	private int[] emptyIntBlock;
    private double[] emptyDoubleBlock;

	public BlockSizeCalculator(Callback callback, int minSize) {
		if (callback == null) {
			throw new NullPointerException("callback");
		}
		if (minSize < MIN_BLOCKSIZE) {
			throw new IllegalArgumentException(minSize + " lower than " + MIN_BLOCKSIZE);
		}
		this.callback = callback;
		this.minBlocksize = minSize;
		this.blocksize = this.minBlocksize;
		// Templates always have exactly blocksize elements; setNewBlocksize keeps that after every
		// change.
		this.emptyIntBlock = new int[this.blocksize];
		this.emptyDoubleBlock = new double[this.blocksize];
		for (int i = 0; i < blocksize; i++) {
			this.emptyIntBlock[i] = Integer.MIN_VALUE;
			this.emptyDoubleBlock[i] = Double.NaN;
		}
	}

	/**
	 * Current block size; sizes of the data structure in the callback
	 * are changed in steps of this size.
	 *
	 * @return current block size
	 */
	public int blocksize() {
		return blocksize;
	}

	/**
	 * Get a clone from empty int block - to be used for initialization or added in the end.
	 */
	public int[] emptyIntBlock() {
		// A clone is returned, so callers cannot alter the template used for later fills.
		return emptyIntBlock.clone();
	}

	/**
	 * Get a clone from empty double block - to be used for initialization or added in the end.
	 */
	public double[] emptyDoubleBlock() {
		return emptyDoubleBlock.clone();
	}

	/**
	 * Get a array with null fields and given class. <br>
	 * This array can be used for reset to 'empty' or for enlarge.
	 * No internal hold correspondent array.
	 *
	 * @param <T> given type
	 * @param clazz concrete class needed in case T is an abstract class
	 *
	 * @return generic typed array
	 */
	public <T> T[] emptyValueBlock(Class<T> clazz) {
		return ArrayUtil.emptyArrayFor(clazz, blocksize);
	}

	/**
	 * Set a new block size. If it changed, the data structure is enlarged
	 * to or reduced to the block boundary of its filled part.
	 *
	 * <p> Values below the minimal block size of this calculator are raised to it.</p>
	 *
	 * @param newBlocksize new desired blocksize
	 *
	 * @return new capacity
	 */
	public int blocksize(int newBlocksize) {
		boolean changed = setNewBlocksize(newBlocksize);
		int capacity = callback.capacity();
		if (changed) {
			// Enlarge to the block boundary of the filled part or keep it.
			int maxFill = capacity - callback.unused();
			// An empty data structure needs no enlargement
			int maxSize = (maxFill > 0) ? ensureSize(maxFill) : capacity;
			if (maxSize > capacity) {
				capacity = maxSize;
			} else {
				// Drop blocks behind the block boundary of the filled part:
				int maxBlockLimit = ((maxFill-1) / this.blocksize + 1) * this.blocksize;
				if (maxBlockLimit < capacity) {
					capacity = callback.reduceBy(capacity-maxBlockLimit);
				}
			}
		}

		return capacity;
	}

	/**
	 * Enlarge underlying data structure to the next block boundary of the given size
	 * if not already enough. <br>
	 *
	 * @param setSize finally desired size, at least 1
	 *
	 * @return new capacity
	 */
	public int ensureSize(int setSize) {
		if (setSize < 1) {
			throw new IllegalArgumentException(setSize + " < 1");
		}

		// Extend always to next blockSize boundary.
		int newSize = ((setSize - 1) / blocksize + 1) * blocksize;

		// The calculator never resizes data itself. Whether a target below the capacity shrinks
		// anything is left to the callback.
		return callback.enlargeTo(newSize);
	}

	/**
	 * Optimization scenario: Size can be reduced ?<br>
	 * Fully unused blocks are truncated - no effect if no fully empty block.
	 *
	 * @return new capacity
	 */
	public int reduce() {
		int unused = callback.unused();
		// Only whole free blocks are dropped: unused 11 with block size 4 reduces by 8 and keeps 3
		// free slots.
		int freeBlocks = unused / blocksize;
		if (freeBlocks > 0) {
			return callback.reduceBy(freeBlocks*blocksize);
		}
		return callback.capacity();
	}

	/**
	 * An int array has to be enlarged and needs empty fields.
	 *
	 * @param oldArray must not be null, no check
	 * @param newSize must not be smaller than old length
	 * @param emptiesAtStart true means first empty then filled fields - false means empty fields at the end
	 *
	 * @return enlarged array (no deep copy)
	 */
	public int[] enlarge(int[] oldArray, int newSize, boolean emptiesAtStart) {
		int oldSize = oldArray.length;
		if (newSize < oldSize) {
			String error = "can't 'enlarge' an array of " + oldSize + " elements to new length " + newSize;
			throw new IllegalArgumentException(error);
		}

		int deltaSize = newSize - oldSize;
		if (deltaSize > 0) {
			// copyOf pads with 0, which is overwritten below by Integer.MIN_VALUE.
			int[] newArr = Arrays.copyOf(oldArray, newSize);

			if (emptiesAtStart) {
				int insideStartPosition = 0;
				int outsideStartPosition = deltaSize;
				// Copy old elements to outside (end part) position:
				System.arraycopy(newArr, insideStartPosition, newArr, outsideStartPosition, oldSize);
				// Copy empty blocks to inside (start part) position:
				while (insideStartPosition + blocksize <= deltaSize) {
					System.arraycopy(emptyIntBlock, 0, newArr, insideStartPosition, blocksize);
					insideStartPosition += blocksize;
				}
				while (insideStartPosition < deltaSize) {
					newArr[insideStartPosition] = Integer.MIN_VALUE;
					insideStartPosition++;
				}

			} else {
				int insideEndPosition = oldSize;
				// Copy empty blocks to inside (end part) position:
				while (insideEndPosition + blocksize <= newSize) {
					System.arraycopy(emptyIntBlock, 0, newArr, insideEndPosition, blocksize);
					insideEndPosition += blocksize;
				}
				while (insideEndPosition < newSize) {
					newArr[insideEndPosition] = Integer.MIN_VALUE;
					insideEndPosition++;
				}
			}
			oldArray = newArr;
		}

		return oldArray;
	}

    /**
     * A double array has to be enlarged and needs empty fields.
     *
     * @param oldArray must not be null, no check
     * @param newSize must not be smaller than old length
     * @param emptiesAtStart true means first empty then filled fields - false means empty fields at the end
     *
     * @return enlarged array (no deep copy)
     */
    public double[] enlarge(double[] oldArray, int newSize, boolean emptiesAtStart) {
        int oldSize = oldArray.length;
        if (newSize < oldSize) {
            String error = "can't 'enlarge' an array of " + oldSize + " elements to new length " + newSize;
            throw new IllegalArgumentException(error);
        }

        int deltaSize = newSize - oldSize;
        if (deltaSize > 0) {
            double[] newArr = Arrays.copyOf(oldArray, newSize);

            if (emptiesAtStart) {
                int insideStartPosition = 0;
                int outsideStartPosition = deltaSize;
                // Copy old elements to outside (end part) position:
                System.arraycopy(newArr, insideStartPosition, newArr, outsideStartPosition, oldSize);
                // Copy empty blocks to inside (start part) position:
                while (insideStartPosition + blocksize <= deltaSize) {
                    System.arraycopy(emptyDoubleBlock, 0, newArr, insideStartPosition, blocksize);
                    insideStartPosition += blocksize;
                }
                while (insideStartPosition < deltaSize) {
                    newArr[insideStartPosition] = Double.NaN;
                    insideStartPosition++;
                }

            } else {
                int insideEndPosition = oldSize;
                // Copy empty blocks to inside (end part) position:
                while (insideEndPosition + blocksize <= newSize) {
                    System.arraycopy(emptyDoubleBlock, 0, newArr, insideEndPosition, blocksize);
                    insideEndPosition += blocksize;
                }
                while (insideEndPosition < newSize) {
                    newArr[insideEndPosition] = Double.NaN;
                    insideEndPosition++;
                }
            }
            oldArray = newArr;
        }

        return oldArray;
    }

    /**
	 * Any generic typed array has to be enlarged and needs empty (null) fields.
	 *
	 * @param <T> Any Typed Object
	 * @param oldArray must not be null, no check
	 * @param newSize must not be smaller than old length
	 * @param emptiesAtStart true means first empty then filled fields - false means empty fields at the end
	 *
	 * @return enlarged array (no deep copy)
	 */
	public <T> T[] enlarge(T[] oldArray, int newSize, boolean emptiesAtStart) {
		int oldSize = oldArray.length;
		if (newSize < oldSize) {
			String error = "can't 'enlarge' an array of " + oldSize + " elements to new length " + newSize;
			throw new IllegalArgumentException(error);
		}

		int deltaSize = newSize - oldSize;
		if (deltaSize > 0) {
			// copyOf pads with null, so empties at the end need nothing more.
			T[] newArr = Arrays.copyOf(oldArray, newSize);

			if (emptiesAtStart) {
				// Copy old values/elements to outside (end part) position:
				System.arraycopy(newArr, 0, newArr, deltaSize, oldSize);
				// Copy empty blocks to inside (start part) position:
				T[] empties = ArrayUtil.emptyArrayFor(newArr, deltaSize);
				System.arraycopy(empties, 0, newArr, 0, deltaSize);
			}
			oldArray = newArr;
		}

		return oldArray;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getClass().getSimpleName());
		sb.append(" [");
		// Names the class enclosing the callback's class, which for an anonymous callback is its
		// owner; a top-level callback class has none and is named itself.
		Class<?> owner = callback.getClass().getEnclosingClass();
		sb.append((owner != null) ? owner.getSimpleName() : callback.getClass().getSimpleName());
		sb.append(", ");
		sb.append(blocksize);
		sb.append("] ");
		return sb.toString();
	}

	//------------------------- internals -------------------------

	private boolean setNewBlocksize(int bs) {
		int oldBlocksize = blocksize;
		// Requests below the minimal size are raised to it, so a smaller value may leave the block
		// size unchanged and return false.
		blocksize = Math.max(minBlocksize, bs);

		if (blocksize == oldBlocksize) {
			return false;
		}

		// enlarge or 'shrink' empty block
		if (blocksize < oldBlocksize) {
			// Shrinking the template only truncates it; its elements are already markers.
			emptyIntBlock = Arrays.copyOf(emptyIntBlock, blocksize);
            emptyDoubleBlock = Arrays.copyOf(emptyDoubleBlock, blocksize);
        } else {
			// The field already holds the larger size, so enlarge's block loop never runs (oldSize
			// + blocksize > blocksize). The shorter template is therefore never read past its end,
			// and the tail is filled element by element.
			emptyIntBlock = enlarge(emptyIntBlock, blocksize, false);
            emptyDoubleBlock = enlarge(emptyDoubleBlock, blocksize, false);
        }
		
		return true;
	}
}
