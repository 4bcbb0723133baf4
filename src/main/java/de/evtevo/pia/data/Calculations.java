package de.evtevo.pia.data;

import android.location.Location;
import android.util.Base64;

import de.evtevo.jm.common.text.TextUtil;
import de.evtevo.jm.common.util.NumberUtil;
import de.evtevo.jm.geo.LocationInfo;

/**
 * Class to handle calculations according to our 'PIA-x ...' message format
 */
public class Calculations {

	/**
	 * Holds only static helpers and constants, so no instances are made.
	 */
	private Calculations() { }

	/**
	 * The first version of the data format.
	 */
	 public static final int DATA_FORMAT_FIRST_VERSION = 1;

	/**
	 * The current version of the data format.
	 */
	 public static final int DATA_FORMAT_CURRENT_VERSION = 1;

	/**
	 * The prefix to respect, it must be concatenated with the
	 * {@link #DATA_FORMAT_CURRENT_VERSION} or another current code number.
	 */
	public static final String DATA_FORMAT_PREFIX = "PIA-";

	/**
	 * The current prefix, required if additional data formats were introduced and we need to know
	 * the current version data format.
	 */
	public static final String DATA_FORMAT_CURRENT_PREFIX = DATA_FORMAT_PREFIX
					+ DATA_FORMAT_CURRENT_VERSION;

	/**
	 * Number of lowest bits dropped from the timestamp in millis.
	 */
	public static final int TIMESTAMP_REDUCE_BIT_COUNT = 9;

	/**
	 * Bit mask to extract the first 32 bits of a long.
	 */
	public static final long FIRST_32_BIT_MASK = 0xFFFFFFFF00000000L;

	/**
	 * Bit mask to extract the last 32 bits of a long.
	 */
	public static final long LAST_32_BIT_MASK = Integer.MAX_VALUE * 2L + 1;

	/**
	 * Enum to define data format when including location data.
	 */
	public enum LocationDataSendformat {
		/**
		 * Latitude, '/', longitude (each with six decimals) and '/', followed - if a timestamp is
		 * given - by the reduced timestamp.
		 */
		Lat_Lon_Time,
		/**
		 * Latitude and longitude as one long value (latitude in the upper, longitude in the lower
		 * 32 bits), '/' and - if a timestamp is given - the reduced timestamp.
		 */
		Geodata_Time,
		/**
		 * Latitude, longitude and - if given - the reduced timestamp as 4 bytes each, Base64
		 * encoded.
		 */
		Compact_Data
	}

	private static final Class<Calculations> CL = Calculations.class;
	private static final String TAG = CL.getSimpleName();

	/**
	 * URL_SAFE writes '-' and '_' in place of '+' and '/'. Compact data therefore never holds a
	 * '/', which locationAndTimestampOfPia relies on to tell the formats apart. NO_PADDING and
	 * NO_WRAP keep '=' and line breaks out of the message.
	 */
	private static int BASE64_FLAGS = Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE;

	/**
	 * Round the latitude and longitude of the given location. Locations are edited in place.
	 * 
	 * @param location
	 *          to be rounded
	 */
	public static void roundDegrees(Location location) {
		// Edits the given instance; a null location fails here.
		double lat = location.getLatitude();
		double lon = location.getLongitude();
		double roundLat = de.evtevo.jm.geo.Calculations.roundDegree(lat);
		double roundLon = de.evtevo.jm.geo.Calculations.roundDegree(lon);
		// Each setter is called only when rounding changed the value.
		if (roundLat != lat) {
			location.setLatitude(roundLat);
		}
		if (roundLon != lon) {
			location.setLongitude(roundLon);
		}
	}

	/**
	 * Generate the PIA for the given input, using the given format. The given message is
	 * normalized.
	 * 
	 * @param message
	 *          to PIA for
	 * @param location
	 *          data to use
	 * @param format
	 *          of how to include the data
	 * @return the newly constructed PIA
	 * @throws NullPointerException
	 *           if the location or the format is null
	 * @throws UnsupportedOperationException
	 *           of the given format is not supported
	 */
	public static String piaOf(String message, LocationInfo location,
					LocationDataSendformat format) {
		if(location == null) {
			throw new NullPointerException("location");
		}
		if(format == null) {
			throw new NullPointerException("format");
		}
		message = TextUtil.normalize(message);
		double lat = location.lat();
		double lon = location.lon();
		long timeMillis = location.timestamp();
		// Long.MIN_VALUE in the location's timestamp means "no time"; it leaves the time part out
		// of every format.
		boolean includesTime = timeMillis != Long.MIN_VALUE;

		// used for compact data version
		int reducedTime = (int) ((timeMillis >> TIMESTAMP_REDUCE_BIT_COUNT) & LAST_32_BIT_MASK);
		// unsigned value, used for the readable versions
		long unsignedReducedTime = reducedTime < 0 ? (reducedTime & LAST_32_BIT_MASK) : reducedTime;
		// An int of -1 prints as 4294967295, so readers must accept values up to 2^32 - 1. For
		// example, 1,000,000,000,000 ms >> 9 gives 1953125000.
		String timeString = String.valueOf(unsignedReducedTime);

		// 140 is only the starting capacity; longer messages still fit.
		StringBuilder builder = new StringBuilder(140);
		// locationAndTimestampOfPia reads the data from behind the first space after the version
		// prefix. Any further space in the message moves where parsing begins.
		builder.append(message).append(' ');
		switch (format) {
			case Lat_Lon_Time:
				builder.append(NumberUtil.roundedString(lat, 6)).append("/")
								.append(NumberUtil.roundedString(lon, 6)).append("/");
				if (includesTime) {
					builder.append(timeString);
				}
				break;
			case Geodata_Time:
				// latitude in the upper, longitude in the lower 32 bits
				int latBits = de.evtevo.jm.geo.Calculations.degreeToInt(lat);
				long latLong = latBits;
				latLong <<= 32;
				int lonBits = de.evtevo.jm.geo.Calculations.degreeToInt(lon);
				long lonLong = lonBits;
				// The mask stops a negative longitude from sign-extending into the latitude half.
				// With lat bits 1 and lon bits -1: 4294967296 + 4294967295 = 8589934591. The low
				// 32 bits of latLong are zero, so += acts as a bitwise OR.
				lonLong &= LAST_32_BIT_MASK;
				latLong += lonLong;
				builder.append(latLong).append("/");
				if (includesTime) {
					builder.append(timeString);
				}
				break;
			case Compact_Data:
				// Base64 without padding turns 8 bytes into 11 chars and 12 bytes into 16. The
				// reader uses a threshold of 14 chars to detect the timestamp.
				byte[] bytes = new byte[includesTime ? 12: 8];
				// Offsets 0, 4 and 8 must match those read in geodataOf and timestampOf.
				NumberUtil.toBytes(de.evtevo.jm.geo.Calculations.degreeToInt(lat), bytes, 0);
				NumberUtil.toBytes(de.evtevo.jm.geo.Calculations.degreeToInt(lon), bytes, 4);
				if (includesTime) {
					NumberUtil.toBytes(reducedTime, bytes, 8);
				}
				builder.append(Base64.encodeToString(bytes, BASE64_FLAGS));
				break;
			default:
				// Reached only if an enum constant is added without a case here.
				throw new UnsupportedOperationException("Data format " + format
								+ " not supported");
		}
		// The trailing space ends the data field for the reader. Without it, the data runs to the
		// end of the string.
		return builder.append(" ").toString();
	}

	/**
	 * Scan the given PIA for the location and time data following the prefix of the given
	 * version. The data format is detected by the number of '/' found.
	 * 
	 * @param version
	 *          the version of the data
	 * @param pia
	 *          to be checked
	 * @param timeMillisPreset
	 *          timestamp in millis whose upper bits complete the parsed timestamp
	 * @param buffer
	 *          buffer to reuse, if {@code null} or too small, a new instance is constructed
	 * @param failOnError
	 *          if {@code true}, a corresponding {@code IllegalArgumentException} is thrown in the
	 *          case of an error
	 * @return an array containing the geodata and the timestamp (or {@code Long.MIN_VALUE}), or
	 *         {@code null} in the case of an error
	 * @throws IllegalArgumentException
	 *           if {@code failOnError} is {@code true} in the case of an error
	 */
	public static long[] locationAndTimestampOfPia(int version, String pia,
					long timeMillisPreset, long[] buffer, boolean failOnError) {
		long[] results = buffer;
		String expectedStart = DATA_FORMAT_PREFIX + version;
		long[] returned = null;
		String errorMessage;

		if (pia == null) {
			errorMessage = "No data";
		} else if (!pia.startsWith(DATA_FORMAT_PREFIX)) {
			errorMessage = "No PIA data";
		} else if (!pia.startsWith(expectedStart)) {
			errorMessage = "Not expected " + expectedStart;
		} else {
			int length = pia.length();
			int space;
			for (space = pia.indexOf(' ', expectedStart.length()); space > 0 && space + 1 < length
							&& pia.charAt(space + 1) == ' '; space++) {
			}
			// the data starts behind the last space
			int index = space + 1;
			int len = pia.indexOf(' ', index);
			// index is 0 only when no space followed the prefix, because indexOf returned -1.
			if (index == 0) {
				errorMessage = "Corrupted PIA data";
			} else {
				// A reused buffer needs room for two values: geodata at 0 and timestamp at 1.
				if (buffer == null || buffer.length < 2) {
					results = new long[2];
				}
				// Stays Long.MIN_VALUE when the PIA carries no time.
				results[1] = Long.MIN_VALUE;
				if (len == -1) {
					len = pia.length();
				}
				// first check the compact format
				LocationDataSendformat format = LocationDataSendformat.Compact_Data;
				// 11 chars mean 8 bytes (no time) and 16 chars mean 12 bytes (with time), so more
				// than 14 chars signals a timestamp.
				boolean expectMillisPart = len - index > 14;
				int slash = pia.indexOf('/', index);
				if (slash > index) {
					// not the compact format
					format = LocationDataSendformat.Geodata_Time;
					int afterSlash = slash + 1;
					// A time is present only if characters follow the '/'.
					expectMillisPart = len > afterSlash;
					// check for second '/'
					slash = pia.indexOf('/', afterSlash);
					if (slash > index) {
						format = LocationDataSendformat.Lat_Lon_Time;
						expectMillisPart = len > slash + 1;
					}
				}
				try {
					results[0] = Calculations.geodataOf(pia, index, len, format);
					// Long.MIN_VALUE from geodataOf counts as a failed parse.
					errorMessage = results[0] == Long.MIN_VALUE ? "Invalid location data '"
									+ pia.substring(index, len) + "' for expected format " + format : null;
					if (expectMillisPart) {
						results[1] = Calculations.timestampOf(pia, index, len, timeMillisPreset,
										format);
					}
				} catch (Exception e) {
					errorMessage = "Invalid location data '" + pia.substring(index, len)
									+ "' for expected format " + format + ": " + TextUtil.messageOf(e);
				}
			}
		}
		// When null is returned, a passed buffer may already hold partly written values.
		if (errorMessage != null) {
			if (failOnError) {
				throw new IllegalArgumentException(errorMessage);
			}
		} else {
			returned = results;
		}
		return returned;
	}

	/**
	 * Get the latitude / longitude data from the given input String, in the given format.
	 * 
	 * @param toParse
	 * @param start
	 * @param end
	 * @param format
	 * @return geolocation data compiled into a single long instance
	 */
	public static long geodataOf(String toParse, int start, int end,
					LocationDataSendformat format) {
		if(toParse == null) {
			throw new NullPointerException("toParse");
		}
		if(format == null) {
			throw new NullPointerException("format");
		}
		int len = toParse.length();
		if(len == 0) {
			throw new IllegalArgumentException("toParse is empty");
		}
		if(start < 0) {
			throw new IllegalArgumentException("start index (" + start + ") < 0");
		}
		if(end <= start) {
			throw new IllegalArgumentException("end index (" + end + ") <= start index ("
							+ start + ")");
		}
		if(end > len) {
			throw new IllegalArgumentException("end index (" + end + ") > char number ("
							+ len +") of " + toParse);
		}
		int rangeLength = end - start;
		int latBits, lonBits;
		switch (format) {
			case Lat_Lon_Time:
				// lowest case 2 x 8 value: 8.000000/7.000000
				if(rangeLength < 17) {
					throw new IllegalArgumentException("at least 17 chars expected, not " + rangeLength);
				}
				double lat;
				double lon;
				int slash = toParse.indexOf('/', start);
				// A latitude with six decimals takes at least 8 chars, so a '/' earlier than that
				// is rejected.
				if (slash < start + 8) {
					throw new IllegalArgumentException("'/' expected at index " + (start + 8)
									+ " or behind, not at " + slash);
				}
				String part = toParse.substring(start, slash);
				try {
					lat = Double.parseDouble(part);
					latBits = de.evtevo.jm.geo.Calculations.degreeToInt(lat);
				} catch (Exception e) {
					throw new IllegalArgumentException(part + " is no valid value: "
									+ TextUtil.messageOf(e));
				}
				start = slash + 1;
				slash = toParse.indexOf('/', start);
				// Stopping at the second '/' keeps a trailing timestamp out of the longitude.
				// Without one, the longitude runs to end.
				if (slash != -1) {
					end = slash;
				}
				if (end < start + 8) {
					throw new IllegalArgumentException("'/' expected at index " + (start + 8)
									+ " or behind, not at " + end);
				}
				part = toParse.substring(start, end);
				try {
					lon = Double.parseDouble(part);
					lonBits = de.evtevo.jm.geo.Calculations.degreeToInt(lon);
				} catch (Exception e) {
					throw new IllegalArgumentException(part + " is no valid value: "
									+ TextUtil.messageOf(e));
				}
				break;
			case Geodata_Time:
				// shortest case: 2/
				if(rangeLength < 2) {
					throw new IllegalArgumentException("at least 2 chars expected, not " + rangeLength);
				}
				slash = toParse.indexOf('/', start);
				if (slash < start + 1) {
					throw new IllegalArgumentException("'/' expected at an index behind "
									+ start + ", not at " + slash);
				}
				// The number is already in the packed lat/lon layout written by piaOf, so it is
				// returned unchanged.
				return NumberUtil.parseLong(toParse, start, slash);
			case Compact_Data:
				// Uses the same flags as piaOf. Input that is not Base64 makes decode throw
				// IllegalArgumentException.
				byte[] bytes = Base64.decode(toParse.substring(start, end), BASE64_FLAGS);
				if (bytes.length < 8) {
					throw new IllegalArgumentException(
									"expected a decoded byte array of at least 8 elements, not "
													+ bytes.length);
				}
				// Bytes from offset 8 (the timestamp) are ignored here.
				latBits = NumberUtil.toInt(bytes, 0);
				lonBits = NumberUtil.toInt(bytes, 4);
				break;
			default:
				throw new UnsupportedOperationException("Data format " + format
								+ " not supported");
		}
		// latitude in the upper, longitude in the lower 32 bits
		long latLong = latBits;
		latLong <<= 32;
		long lonLong = lonBits;
		// Same packing as the Geodata_Time case of piaOf, so every format of one location yields
		// the same long.
		lonLong &= LAST_32_BIT_MASK;
		latLong += lonLong;
		return latLong;
	}

	/**
	 * Get the timestamp for the geolocation data from the given input String, in the given format.
	 * 
	 * @param toParse
	 * @param start
	 * @param end
	 * @param timestampNow
	 * @param format
	 * @return the timestamp in millis
	 */
	public static long timestampOf(String toParse, int start, int end,
					long timestampNow, LocationDataSendformat format) {
		if(toParse == null) {
			throw new NullPointerException("toParse");
		}
		if(format == null) {
			throw new NullPointerException("format");
		}
		int len = toParse.length();
		if(len == 0) {
			throw new IllegalArgumentException("toParse is empty");
		}
		if(start < 0) {
			throw new IllegalArgumentException("start index (" + start + ") < 0");
		}
		if(end <= start) {
			throw new IllegalArgumentException("end index (" + end + ") <= start index ("
							+ start + ")");
		}
		if(end > len) {
			throw new IllegalArgumentException("end index (" + end + ") > char number ("
							+ len +") of " + toParse);
		}
		int rangeLength = end - start;
		int timestampPart;
		long parsedPart;
		switch (format) {
			case Lat_Lon_Time:
				// lowest case 2 x 8 value: 8.000000/7.000000/1
				if(rangeLength < 19) {
					throw new IllegalArgumentException("at least 19 chars expected, not " + rangeLength);
				}
				int slash = toParse.indexOf('/', start);
				if (slash == -1) {
					throw new IllegalArgumentException("no '/' found");
				}
				// The timestamp follows the second '/'.
				slash = toParse.indexOf('/', slash + 1);
				if (slash == -1) {
					throw new IllegalArgumentException("missing second '/'");
				}
				start = slash + 1;
				parsedPart = NumberUtil.parseLong(toParse, start, end);
				if (parsedPart == Long.MIN_VALUE) {
					throw new IllegalArgumentException("invalid timestamp value: "
									+ toParse.substring(start, end));
				}
				// Compute integer from long using modulo
				if(parsedPart >= Integer.MAX_VALUE + 1L) {
					// Maps the unsigned text value back to the int bit pattern. 4294967295 -
					// 4294967296 = -1, and 3000000000 becomes -1294967296.
					parsedPart -= ((Integer.MAX_VALUE + 1L) * 2);
					timestampPart = (int) parsedPart;
				} else {
				timestampPart = (int) parsedPart;
				}
				break;
			case Geodata_Time:
				// shortest case: 2/1
				if(rangeLength < 3) {
					throw new IllegalArgumentException("at least 3 chars expected, not " + rangeLength);
				}
				slash = toParse.indexOf('/', start);
				if (slash == -1) {
					throw new IllegalArgumentException("no '/' found");
				}
				start = slash + 1;
				parsedPart = NumberUtil.parseLong(toParse, start, end);
				if (parsedPart == Long.MIN_VALUE) {
					throw new IllegalArgumentException("invalid timestamp value: "
									+ toParse.substring(start, end));
				}
				// Compute integer from long using modulo
				if(parsedPart >= Integer.MAX_VALUE + 1L) {
					parsedPart -= ((Integer.MAX_VALUE + 1L) * 2);
					timestampPart = (int) parsedPart;
				} else {
					timestampPart = (int) parsedPart;
				}
				break;
			case Compact_Data:
				byte[] bytes = Base64.decode(toParse.substring(start, end), BASE64_FLAGS);
				// Exactly 12 bytes: an 8-byte form has no timestamp.
				if (bytes.length != 12) {
					throw new IllegalArgumentException(
									"expected a decoded byte array of 12 elements, not "
													+ bytes.length);
				}
				timestampPart = NumberUtil.toInt(bytes, 8);
				break;
			default:
				throw new UnsupportedOperationException("Data format " + format
								+ " not supported");
		}
		// '+' binds tighter than '<<', so the whole sum is shifted. Bits above 32 of the reduced
		// time come from timestampNow, and the low 32 come from the part, masked to unsigned. The
		// 9 dropped bits come back as zero, so the result is a multiple of 512. Sender and reader
		// must lie in the same 2^41 ms window (about 69.7 years). For example, part 1953125000
		// with a zero upper half gives 1,000,000,000,000.
		return ((timestampNow >> TIMESTAMP_REDUCE_BIT_COUNT) & FIRST_32_BIT_MASK)
						+ (timestampPart & LAST_32_BIT_MASK) << TIMESTAMP_REDUCE_BIT_COUNT;
	}
}
