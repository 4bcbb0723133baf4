package de.evtevo.jm.common.util;

import java.io.Serializable;

/**
 * Storage for ranges of long values, kept as a sorted array of pairs of an inclusive start and an
 * exclusive end.
 */
public class LongRanges implements Serializable {
	private static final long serialVersionUID = 1908L;
	private static final Class<LongRanges> CL = LongRanges.class;
	private static final String CN = CL.getSimpleName();
	
	/**
	 * Even positions hold inclusive starts, odd positions exclusive ends, and the array is
	 * strictly ascending.
	 */
	private long[] indices;
	
	public LongRanges() {
		this.indices = ArrayUtil.EMPTY_LONG_ARRAY;
	}
	
	public LongRanges(long start, long exclusive) {
		if(start >= exclusive) {
			throw new IllegalArgumentException(start + " ... " + exclusive + " forms no range");
		}
		
		this.indices = new long[]{start, exclusive};
	}
	
	public void clear() {
		this.indices = ArrayUtil.EMPTY_LONG_ARRAY;
	}
	
	public int count() {
		return this.indices.length >> 1;
	}
	
	public long max() {
		final long[] ranges = this.indices;
		final int last = ranges.length - 1;
		if(last < 0) {
			throw new IllegalStateException(this + " is empty");
		}
		
		// The last entry is an exclusive end, so the largest stored value is one less.
		return ranges[last] - 1L;
	}
	
	public long min() {
		final long[] ranges = this.indices;
		if(ranges.length == 0) {
			throw new IllegalStateException(this + " is empty");
		}
		
		return ranges[0];
	}
	
	public long[] ranges() {
		// A copy, so callers cannot change the stored boundaries.
		return this.indices.clone();
	}
	
	public boolean isInside(long value) {
		final long[] ranges = this.indices;
		return (findRangeIndex(ranges, 0, ranges.length, value) & 0x1) == 0;
	}
	
	public boolean isOutside(long value) {
		final long[] ranges = this.indices;
		return (findRangeIndex(ranges, 0, ranges.length, value) & 0x1) != 0;
	}
	
	public boolean isInside(long start, long end) {
		if(start >= end) {
			throw new IllegalArgumentException(start + " not less than " + end);
		}
		
		long[] ranges = this.indices;
		int rangeIndex = findRangeIndex(ranges, 0, ranges.length, start);
		if((rangeIndex & 0x1) != 0) {
			return false;
		}
		
		return rangeIndex == findRangeIndex(ranges, rangeIndex, ranges.length, end);
	}
	
	public boolean isRangeInside(long start, long length) {
		// A range of one value has equal bounds, which isInside(long, long) refuses.
		return (length == 1L) ? isInside(start) : isInside(start, length + start - 1L);
	}
	
	public long[] intersection(long start, long end) {
		if(start == end) {
			throw new IllegalArgumentException("no range given: " + start + " = " + end + ", to check this, use isInside(int) or isOutside(int)");
		}
		
		if(start > end) {
			throw new IllegalArgumentException(start + " not less than " + end);
		}
		
		if(this.indices.length == 0) {
			return ArrayUtil.EMPTY_LONG_ARRAY;
		}
		
		final int startIndex = findRangeIndex(start);
		// The last boundary is always an exclusive end, so start at or past it leaves nothing to
		// intersect.
		if(startIndex == this.indices.length - 1) {
			return ArrayUtil.EMPTY_LONG_ARRAY;
		}
		
		// In a gap (including startIndex == -1), the overlap starts at the next range's start.
		final long from = (startIndex & 0x1) == 0 ? start : this.indices[startIndex + 1];
		final int endIndex = findRangeIndex(this.indices, Math.max(0, startIndex), this.indices.length, end);
		if(endIndex == -1) {
			return ArrayUtil.EMPTY_LONG_ARRAY;
		}
		
		final long to = (endIndex & 0x1) == 0 ? end : this.indices[endIndex] - 1L;
		if(from > to) {
			return ArrayUtil.EMPTY_LONG_ARRAY;
		}
		
		if(startIndex == endIndex) {
			return new long[]{start, end};
		}
		
		if(startIndex + 1 == endIndex) {
			return new long[]{from, to};
		}
		
		if(start < from && startIndex + 2 == endIndex) {
			return new long[]{from, to};
		}
		
		int c = 2;
		int k = from == start ? startIndex + 2 : startIndex + 3;
		if(k > endIndex) k -= 2;
		while(k < this.indices.length && this.indices[k] <= to) {
			c += 2;
			k += 2;
		}
		
		final long[] result = new long[c];
		result[0] = from;
		k = result.length - 1;
		int i = from == start ? startIndex + 1 : startIndex + 2;
		for(int p = 1; p < k; p++, i++) {
			// Odd positions take exclusive ends minus one, making them last values. Even positions
			// take the starts unchanged.
			result[p] = this.indices[i] - (p & 0x1);
		}
		
		result[k] = to;
		return result;
	}
	
	/**
	 * @return true if the last stored range was removed and is now empty
	 */
	public boolean removeRange(final long from, final long to) {
		if(this.indices.length == 0) {
			throw new IllegalStateException(this + " is empty");
		
		} else if((this.indices.length == 2) && (this.indices[0] == from) && (this.indices[1] == (to + 1L))) {
			this.indices = ArrayUtil.EMPTY_LONG_ARRAY;
			return true;
		}
		
		if(from > to) {
			throw new IllegalArgumentException(from + " greater than " + to);
		}
		
		final long[] ranges = this.indices;
		final int i = findRangeIndex(ranges, 0, ranges.length, from);
		if((i & 0x1) != 0) {
			String msg = from + " is outside ranges: ";
			if(i >= 0) {
				if(i == (this.indices.length - 1)) {
					msg += ">= " + this.indices[i];
				} else {
					msg += ">= " + this.indices[i] + " and < " + this.indices[i + 1];
				}
			
			} else {
				msg += "< " + this.indices[0];
			}
			
			throw new IllegalArgumentException(msg);
		}

		if(findRangeIndex(ranges, i, ranges.length, to) != i) {
			throw new IllegalArgumentException(to + " is outside range " + this.indices[i]+" ... " + (this.indices[i+1]-1L));
		}
		
		final long toEx = to + 1L;
		if(this.indices[i] == from) {
			if(this.indices[i + 1] == toEx) {
				final long[] r = new long[this.indices.length - 2];
				if(i > 0) {
					System.arraycopy(this.indices, 0, r, 0, i);
				}
				
				if(i < r.length) {
					System.arraycopy(this.indices, i + 2, r, i, r.length - i);
				}
				
				this.indices = r;
			} else {
				// The removed part starts the range, so the range now starts after to.
				this.indices[i] = toEx;
			}
		} else {
			// from lies past the range start. If to is the range's last value, only the end moves.
			// Otherwise the range splits: {10,20} minus 13..15 gives {10,13,16,20}.
			final int o = i + 1;
			if(this.indices[o] == toEx) {
				this.indices[o] = from;
			} else {
				final long[] r = new long[this.indices.length + 2];
				System.arraycopy(this.indices, 0, r, 0, o);
				r[o] = from;
				r[o + 1] = toEx;
				System.arraycopy(this.indices, o, r, o + 2, this.indices.length - o);
				this.indices = r;
			}
		}
		
		return false;
	}
	
	/**
	 * @return true if the last stored range was removed and is now empty
	 */
	public boolean removeRangeByLength(long start, long length) {
		return removeRange(start, length + start - 1L);
	}
	
	/**
	 * @return true if the given range adds before or after all the ranges (or they were empty)
	 */
	public boolean addRange(long from, long to) {
		if(from > to) {
			throw new IllegalArgumentException(from + " greater than " + to);
		}
		
		if(this.indices.length == 0) {
			this.indices = new long[]{from, to + 1L};
			return true;
		}
		
		final long[] ranges = this.indices;
		final int i = findRangeIndex(ranges, 0, ranges.length, from);
		if((i & 0x1) == 0) {
			throw new IllegalArgumentException(from + " is inside range " + this.indices[i] + " ... " + (this.indices[i+1]-1L));
		}
		
		// to has to fall in the same gap as from, so an added range never overlaps or spans an
		// existing one.
		if(findRangeIndex(ranges, i < 0 ? 0 : i, ranges.length, to) != i) {
			String msg = to + " is beyond 'gap' ";
			if(i == -1) {
				msg += " at start (before " + this.indices[i + 1] + ")";
			} else {
				msg += this.indices[i] + " ... " + (this.indices[i+1]-1L);
			}
			
			throw new IllegalArgumentException(msg);
		}
		
		// The last boundary is the last range's exclusive end, so i is at most length - 1.
		boolean addedAtEnd = (i == -1) || (i == this.indices.length - 1);
		// The end is stored exclusive as to + 1, so a to of Long.MAX_VALUE wraps to
		// Long.MIN_VALUE.
		final long toEx = to + 1L;
		// The new range does not touch the previous range's end. If it ends right at the next
		// range's start, that start moves down to from. Otherwise a new start/end pair is inserted
		// after i.
		if((i < 0) || (this.indices[i] != from)) {
			final int o = i + 1;
			if((o < this.indices.length) && (this.indices[o] == toEx)) {
				this.indices[o] = from;
			} else {
				final long[] r = new long[this.indices.length + 2];
				System.arraycopy(this.indices, 0, r, 0, o);
				r[o] = from;
				r[o+1] = toEx;
				System.arraycopy(this.indices, o, r, o + 2, this.indices.length - o);
				this.indices = r;
			}
			
		} else if((i < (this.indices.length - 2)) && (this.indices[i + 1] == toEx)) {
			final long[] r = new long[this.indices.length - 2];
			if(i > 0) {
				System.arraycopy(this.indices, 0, r, 0, i);
			}
			
			if(i < r.length) {
				System.arraycopy(this.indices, i + 2, r, i, r.length - i);
			}
			
			this.indices = r;
		} else {
			// Only the previous range touches the new one, so its exclusive end grows to to + 1.
			this.indices[i] = toEx;
		}
		
		return addedAtEnd;
	}
	
	/**
	 * @return true if the given range adds before or after all the ranges (or they were empty)
	 */
	public boolean addRangeByLength(long start, long length) {
		return addRange(start, length + start - 1L);
	}
	
	/**
	 * Determines the number of values stored from the start to the given value
	 * and returns that count as the index respecting active ranges.
	 * 
	 * @return -1 if the value isn't inside any range
	 */
	public int indexInRage(long value) {
		final long[] ranges = this.indices;
		int i = findRangeIndex(ranges, 0, ranges.length, value);
		if((i & 0x1) != 0) {
			return -1;
		}
		
		// The offset inside the hit range is added to the sizes of all earlier ranges. For
		// {10,20,30,40} and 35: 5 + (20 - 10) = 15.
		long result = value - this.indices[i];
		while(i > 0) {
			// Each step subtracts a start from the following exclusive end, which is the length of
			// one earlier range.
			result += this.indices[--i] - this.indices[--i];
		}
		
		if(result > Integer.MAX_VALUE) {
			throw new IllegalStateException(result + " exceeds Integer.MAX_VALUE (" + Integer.MAX_VALUE + ")");
		}
		
		return (int) result;
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(CN);
		sb.append(" [");
		if(this.indices.length > 1) {
			// Prints inclusive ranges, e.g. "LongRanges [10-19|30-39]". The loop advances i twice
			// per pair.
			sb.append(this.indices[0]).append('-').append(this.indices[1] - 1L);
			for(int i = 2; i < this.indices.length; i++) {
				sb.append('|').append(this.indices[i++]).append('-').append(this.indices[i] - 1L);
			}
		}
		
		return sb.append(']').toString();
	}

	private int findRangeIndex(long value) {
		final long[] ranges = this.indices;
		return findRangeIndex(ranges, 0, ranges.length, value);
	}
	
	/**
	 * Binary search for the last boundary not greater than the given value; an even result lies inside
	 * a range, an odd one (or -1) in a gap.
	 */
	private static int findRangeIndex(long[] r, int fromIndex, int toIndex, long key) {
        int low = fromIndex;
        int high = toIndex;
        while (low < high) {
            final int mid = (low + high) >>> 1;
            if (key >= r[mid]) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        
        return low - 1;
	}
}
