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
	
	public LongRanges(long l, long exclusive) {
		if(l >= exclusive) {
			throw new IllegalArgumentException(l + " ... " + exclusive + " forms no range");
		}
		
		this.indices = new long[]{l, exclusive};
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
	
	public boolean isInside(long l) {
		final long[] ranges = this.indices;
		return (findRangeIndex(ranges, 0, ranges.length, l) & 0x1) == 0;
	}
	
	public boolean isOutside(long l) {
		final long[] ranges = this.indices;
		return (findRangeIndex(ranges, 0, ranges.length, l) & 0x1) != 0;
	}
	
	public boolean isInside(long l, long exclusive) {
		if(l >= exclusive) {
			throw new IllegalArgumentException(l + " not less than " + exclusive);
		}
		
		long[] ranges = this.indices;
		int rangeIndex = findRangeIndex(ranges, 0, ranges.length, l);
		if((rangeIndex & 0x1) != 0) {
			return false;
		}
		
		ranges = this.indices;
		return rangeIndex == findRangeIndex(ranges, rangeIndex, ranges.length, exclusive);
	}
	
	public boolean isRangeInside(long l, long length) {
		// A range of one value has equal bounds, which isInside(long, long) refuses.
		return (length == 1L) ? isInside(l) : isInside(l, length + l - 1L);
	}
	
	public long[] intersection(long l, long exclusive) {
		if(l == exclusive) {
			throw new IllegalArgumentException("no range given: " + l + " = " + exclusive + ", to check this, use isInside(int) or isOutside(int)");
		}
		
		if(l > exclusive) {
			throw new IllegalArgumentException(l + " not less than " + exclusive);
		}
		
		if(this.indices.length == 0) {
			return ArrayUtil.EMPTY_LONG_ARRAY;
		}
		
		final int s = findRangeIndex(l);
		// The last boundary is always an exclusive end, so l at or past it leaves nothing to
		// intersect.
		if(s == this.indices.length - 1) {
			return ArrayUtil.EMPTY_LONG_ARRAY;
		}
		
		// In a gap (including s == -1), the overlap starts at the next range's start.
		final long from = (s & 0x1) == 0 ? l : this.indices[s + 1];
		final int e = findRangeIndex(this.indices, Math.max(0, s), this.indices.length, exclusive);
		if(e == -1) {
			return ArrayUtil.EMPTY_LONG_ARRAY;
		}
		
		final long to = (e & 0x1) == 0 ? exclusive : this.indices[e] - 1L;
		if(from > to) {
			return ArrayUtil.EMPTY_LONG_ARRAY;
		}
		
		if(s == e) {
			return new long[]{l, exclusive};
		}
		
		if(s + 1 == e) {
			return new long[]{from, to};
		}
		
		if(l < from && s + 2 == e) {
			return new long[]{from, to};
		}
		
		int c = 2;
		int k = from == l ? s + 2 : s + 3;
		if(k > e) k -= 2;
		while(k < this.indices.length && this.indices[k] <= to) {
			c += 2;
			k += 2;
		}
		
		final long[] result = new long[c];
		result[0] = from;
		k = result.length - 1;
		int i = from == l ? s + 1 : s + 2;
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

		final long[] ranges1 = this.indices;
		if(findRangeIndex(ranges1, i, ranges1.length, to) != i) {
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
	public boolean removeRangeByLength(long l, long length) {
		return removeRange(l, length + l - 1L);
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
		
		final long[] ranges1 = this.indices;
		// to has to fall in the same gap as from, so an added range never overlaps or spans an
		// existing one.
		if(findRangeIndex(ranges1, i < 0 ? 0 : i, ranges1.length, to) != i) {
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
	public boolean addRangeByLength(long l, long length) {
		return addRange(l, length + l - 1L);
	}
	
	/**
	 * Determines the number of values stored from the start to the given value
	 * and returns that count as the index respecting active ranges.
	 * 
	 * @return -1 if the value isn't inside any range
	 */
	public int indexInRage(long l) {
		final long[] ranges = this.indices;
		int i = findRangeIndex(ranges, 0, ranges.length, l);
		if((i & 0x1) != 0) {
			return -1;
		}
		
		// The offset inside the hit range is added to the sizes of all earlier ranges. For
		// {10,20,30,40} and 35: 5 + (20 - 10) = 15.
		long result = l - this.indices[i];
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

	private int findRangeIndex(long l) {
		final long[] ranges = this.indices;
		return findRangeIndex(ranges, 0, ranges.length, l);
	}
	
	/**
	 * Binary search for the last boundary not greater than the given value; an even result lies inside
	 * a range, an odd one (or -1) in a gap.
	 */
	private static int findRangeIndex(long[] r, int fromIndex, int toIndex, long l) {
        int low = fromIndex;
        int high = toIndex;
        while (low < high) {
            final int mid = (low + high) >>> 1;
            if (l >= r[mid]) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        
        return low - 1;
	}
}
