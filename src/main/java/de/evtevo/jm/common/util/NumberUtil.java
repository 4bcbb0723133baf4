package de.evtevo.jm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import de.evtevo.jm.common.data.AngleUnit;
import de.evtevo.jm.common.text.TextUtil;

/**
 * Utilities for numbers.
 */
public class NumberUtil {
    // <editor-fold defaultstate="collapsed" desc=" Constants ">
    private static final Class<NumberUtil> CL = NumberUtil.class;
    private static final String CN = CL.getSimpleName();

    /**
     * Null marker for type float.
     */
    public static final float FLOAT_NULLMARKER = Float.NaN;

    /**
     * Null marker for type double.
     */
    public static final double DOUBLE_NULLMARKER = Double.NaN;

    /**
     * Null marker for type int.
     */
    public static final int INT_NULLMARKER = Integer.MIN_VALUE;

    /**
     * Null marker for type long.
     */
    public static final long LONG_NULLMARKER = Long.MIN_VALUE;

    /**
     * Factor to convert a degree number into a radian number by multiplication.
     */
    public static final double DEGREE2RADIAN = Math.PI / 180;

    /**
     * Factor to convert a radian number into a degree number by multiplication.
     */
    public static final double RADIAN2DEGREE = 180 / Math.PI;

    /**
     * Max. of digits after decimal point on method {@code round}.
     */
    public static final int MAX_PRECISION = 16;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Variables ">

    private static int INT_BIT_MASK_LAST_8;

    private static long LONG_BIT_MASK_LAST_8;
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Initialization ">

    static {
        // Both masks are 255 and keep only the lowest 8 bits; the long one keeps the masked byte
        // in long arithmetic.
        INT_BIT_MASK_LAST_8 = (1 << 8) - 1;
        LONG_BIT_MASK_LAST_8 = (1L << 8) - 1;
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Constructor ">
    /**
     * Default construtor.
     */
    private NumberUtil() {
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" Methods ">
    // <editor-fold defaultstate="collapsed" desc=" - null marker ">

    /**
     * Is the indicated number the null marker?
     * @param number the number to check
     * @return if {@code number} is the null marker
     */
    public static boolean isFloatNullmarker(float number) {
        // A comparison with FLOAT_NULLMARKER would always be false, as NaN never equals itself.
        return Float.isNaN(number);
    }

    /**
     * Is the indicated number the null marker?
     * @param number the number to check
     * @return if {@code number} is the null marker
     */
    public static boolean isDoubleNullmarker(double number) {
        // NaN never equals itself, so == DOUBLE_NULLMARKER cannot be used.
        return Double.isNaN(number);
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" - rounding & clipping ">

    /**
     * Converts milliseconds into seconds, rounding halves away from zero.
     * @param ms milliseconds
     * @return the rounded number of seconds
     */
    public static long msToSeconds(long ms) {
        // r counts half seconds, truncated toward zero: 1500 ms gives 3, -1499 ms gives -2.
        long r = ms / 500;
        // -ms >>> 63 is 1 only for positive ms and then adds the lowest bit of r, so the result is
        // r / 2 rounded up. For negative ms the arithmetic shift floors, which already rounds
        // halves away from zero. Examples: 1500 -> 2, 1499 -> 1, -1500 -> -2, -1499 -> -1, 0 -> 0.
        return (-ms >>> 63 & r) + (r >> 1);
    }

    /**
     * Returns the closest int value for the indicated number; halves are
     * rounded away from zero.<br /><br />
     *
     * Important: Rounding with {@code Math.round(double)} or {@code Math.floor(double)}
     * and a cast to {@code int} or comparable is in most cases a bad idea!
     * (Caution with negative numbers.)
     * @param number a number
     * @return the closest int
     * @throws IllegalArgumentException in case of a {@code NaN}, {@code Infinity}
     * or {@code -Infinity} (see {@code java.lang.Double}) or a number outside
     * the int range
     */
    public static int toInt(double number) {
        // NaN fails every comparison, so it is tested explicitly; the infinities are caught by the
        // range comparisons. Any value above 2147483647 or below -2147483648 is rejected, also
        // fractions just beyond those limits.
        if (Double.isNaN(number) || number > Integer.MAX_VALUE || number < Integer.MIN_VALUE) {
            throw new IllegalArgumentException(number + " outside -2147483648 ... 2147483647");
        } else {
            // Doubling before the truncating cast keeps the first fractional bit: 2.5 becomes 5,
            // 2.4 becomes 4, -2.5 becomes -5. The range check keeps the doubled value well inside
            // long.
            final long doubled = (long)(number * 2.0);
            // doubled >> 1 floors, so negative halves already go away from zero. -doubled >>> 63
            // is 1 only for positive doubled and then adds its lowest bit, which rounds positive
            // halves up. 2.5 -> 2 + 1 = 3, 2.4 -> 2 + 0 = 2, -2.5 -> -3, -2.4 -> -2.
            return (int)((doubled >> 1) + (doubled & -doubled >>> 63));
        }
    }

    /**
     * Rounds the indicated number to the indicated decimal position. ({@code precision = 0}
     * means rounding to an integral number, equal to {@code Math.round(double)}.)
     * @param number the number to round
     * @param precision decimal position for rounding. 0 means rounding to an
     * integral number, -1 returns {@code number} unchanged
     * @return The rounded number. (See {@code Math.round(d)}.)
     * @throws IllegalArgumentException if precision < -1 or precision > MAX_PRECISION
     */
    public static double round(double number, int precision) {
        if (precision < -1 || precision > MAX_PRECISION) {
            throw new IllegalArgumentException("precision must be within -1 ... "
                    + MAX_PRECISION + " but not: " + precision);
        }

        if (precision == -1) {
            return number;
        }

        // 10^precision; with precision at most 16 the factor 10^16 stays within long, whose limit
        // is about 9.2 * 10^18.
        long factorInt = 1;
        for (int precisionIdx = 0; precisionIdx < precision; precisionIdx++) {
            factorInt *= 10;
        }
        final double factor = factorInt;
        // From 2^53 on a double holds no fraction, so there is nothing to round, while Math.round
        // would stop at the long range: round(1000.0, 16) stays 1000.0. NaN and the infinities
        // are returned as well.
        if (!(Math.abs(number * factor) < 0x1p53)) {
            return number;
        }
        // Math.round rounds halves toward positive infinity, unlike toInt(double): round(-2.5, 0)
        // is -2.0. Example: round(3.14159, 2) computes Math.round(314.159) = 314, then 314 / 100 =
        // 3.14.
        return Math.round(number * factor) / factor;
    }

    /**
     * Rounds the indicated number to the indicated decimal position. ({@code precision = 0}
     * means rounding to an integral number, equal to {@code Math.round(double)}.)
     * @param number the number to round
     * @param precision decimal position for rounding. 0 means rounding to an
     * integral number
     * @return the rounded number formatted as integral or floating point number
     * with exactly {@code precision} position behind the decimal point; like 12.3400
     * (advantage: always the expected number of places)
     * with {@code precision > 0} the
     * Java way to create a String out of a double value leads to a String with
     * not the needed number of digits behind the decimal point, so missing
     * zeros are appended.
     * @throws IllegalArgumentException if precision < -1 or precision > MAX_PRECISION
     * @see #round(double, int)
     */
    public static String roundedString(double number, int precision) {
        // An invalid precision throws inside round before any formatting.
        String result = String.valueOf(round(number, precision));
        // String.valueOf writes values below 10^-3 and from 10^7 on in exponent notation, "1.0E-4"
        // or "1.0E7"; these are written out plainly with precision digits after the point.
        if (precision >= 0 && result.indexOf('E') > -1) {
            result = new BigDecimal(result).setScale(precision, RoundingMode.HALF_UP).toPlainString();
        }

        switch (precision) {
            case 0:
                // Cuts the ".0" that String.valueOf appends even to integral values: "12.0"
                // becomes "12".
                int posPoint = result.indexOf('.');
                if (posPoint > -1) {
                    result = result.substring(0, posPoint);
                } // if
                break;
            default:
                String add = null;
                // Missing digits after the point: precision 4 and "12.34" give 4 - (5 - 2 - 1) =
                // 2, so "00" is appended to get "12.3400". For precision -1 the value is negative
                // and nothing is appended.
                int add0 = precision - (result.length() - result.indexOf('.') - 1);
                // String.valueOf(double) shows at least one digit after the point and precision is
                // at most 16, so at most 15 zeros can be missing. Any other value of add0 leaves
                // the string unchanged.
                switch (add0) {
                    case 1: add = "0"; break;
                    case 2: add = "00"; break;
                    case 3: add = "000"; break;
                    case 4: add = "0000"; break;
                    case 5: add = "00000"; break;
                    case 6: add = "000000"; break;
                    case 7: add = "0000000"; break;
                    case 8: add = "00000000"; break;
                    case 9: add = "000000000"; break;
                    case 10: add = "0000000000"; break;
                    case 11: add = "00000000000"; break;
                    case 12: add = "000000000000"; break;
                    case 13: add = "0000000000000"; break;
                    case 14: add = "00000000000000"; break;
                    case 15: add = "000000000000000"; break;
                }
                if (add != null) {
                    result += add;
                } // if
        } // switch

        return result;
    }

    /**
     * Clips the indicated {@code value} to the range min .. max (including
     * both borders). The borders must not be {@code NaN} but can be
     * {@code Infinity} and {@code -Infinity}, if min and max are not equal.
     * If min == max, the single border value max will be returned.
     * @param value to clip
     * @param min Lower border (inclusive). Must not be {@code NaN}
     * @param max Upper border (inclusive). Must not be {@code NaN}
     * @return {@code value}, if {@code (min <= value <= max)}, else min or max
     * @throws IllegalArgumentException in case,
     * - that min is greater than max,
     * - that {@code value}, {@code min} or {@code max} is {@code NaN}
     */
    public static double clip(double value, double min, double max) {
        // NaN borders are rejected first, because every comparison with NaN is false and min > max
        // could not catch them.
        if (Double.isNaN(min) || Double.isNaN(max)) {
            throw new IllegalArgumentException("NaN can't be a clipping border (neither min nor max)");
        }
        if (min > max) {
            throw new IllegalArgumentException("min (" + min + ") > max (" + max + ")");
        }
        // A NaN value would fail all comparisons below and be returned unchanged, so it is
        // rejected explicitly.
        if (Double.isNaN(value)) {
            throw new IllegalArgumentException(value + " can't be clipped");
        }

        // Examples: clip(-3.0, 0.0, 10.0) = 0.0, clip(12.0, 0.0, 10.0) = 10.0, and clip(5.0, 2.0,
        // 2.0) = 2.0 for any value.
        if (min == max || value > max) {
            return max;
        } else if (value < min) {
            return min;
        } else {
            return value;
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc=" - normalizing ">

    /**
     * Normalizes the indicated {@code value} into the range:<br />
     * {@code min < value <= max}<br />
     * (or {@code min <= value < max}, if {@code minInclusive} is set)<br /><br />
     *
     * Algorithm:<br />
     * - rest = (value - min) % (max - min)<br />
     * - if rest > 0 then res = rest + min<br />
     * - else if minInclusive and rest = 0 then res = min<br />
     * - else res = rest + max
     * @param value to normalize
     * @param min Lower border. Must not be {@code Infinity} or {@code NaN}
     * @param max Upper border. Must not be {@code Infinity} or {@code NaN}
     * @param minInclusive if {@code true}, min is included and max is excluded
     * @return {@code value}, if {@code (min < value < max)}, else a normalized variant
     * @throws IllegalArgumentException - in case,
     * - that min is greater than or equal to max,
     * - that {@code min} or {@code max} is {@code Infinity} or {@code NaN} or
     * - that {@code value} is {@code Infinity} or {@code NaN}
     */
    public static double normalize(double value,
                                   double min,
                                   double max,
                                   boolean minInclusive) {
        // range is NaN if a border is NaN or both borders are the same infinity. It is infinite if
        // exactly one border is infinite or the borders are opposite infinities.
        final double range = max - min;

        if (Double.isNaN(range)) {
            // min != max tells the two NaN causes apart: a NaN border is never equal to anything,
            // while two equal infinities are equal.
            throw new IllegalArgumentException(min != max
                ? "NaN can't be a normalizing border (neither min nor max)"
                : "Neither Infinity nor -Infinity can be a normalizing border (neither min nor max)"
                );
        }
        if (Double.isInfinite(range)) {
            throw new IllegalArgumentException("Neither Infinity nor -Infinity can be a normalizing border (neither min nor max)");
        }
        if (range < 0.0d) {
            throw new IllegalArgumentException("min (" + min + ") > max (" + max + ")");
        }
        // A zero range would make the % below yield NaN.
        if (range == 0.0d) {
            throw new IllegalArgumentException("min == max (" + min
                + ") - no range to normalize into");
        }
        if (Double.isNaN(value)) {
            throw new IllegalArgumentException(value + " can't be normalized");
        }
        if (Double.isInfinite(value)) {
            throw new IllegalArgumentException("Neither Infinity nor -Infinity can be normalized");
        }

        // Values strictly inside are returned unchanged whatever minInclusive is; only the borders
        // and values outside go through the remainder.
        if (min < value && value < max) {
            return value;
        }

        // Java's % keeps the sign of the dividend, so rest lies in (-range, range) and is negative
        // for values below min. Example with min 0, max 360: 725 gives 5, -30 gives -30.
        final double rest = (value - min) % range;

        final double res;
        // Continuing the example: 5 -> 5, and -30 -> 360 - 30 = 330. A multiple of the range,
        // including value == min or value == max, gives rest 0 (or -0.0) and thus min if
        // minInclusive, else max: 720 -> 0 or 360.
        if (rest > 0.0d) {
            res = min + rest;
        } else if (minInclusive && rest == 0.0d) {
            res = min;
        } else {
            res = max + rest;
        }
        return res;
    }

    /**
     * Values strictly between 0 and the unit's full circle are returned unchanged. A full circle
     * stays as is only when signed is false; with signed true it becomes 0.0. Negative multiples
     * of the full circle and -0.0 come out as the full circle, since their remainder is -0.0. A
     * null unit throws NullPointerException at fullCircleValue().
     */
    public static double normalize(double angle, AngleUnit unit, boolean signed) {
        // Infinite or NaN angles would make the % below yield NaN, so they are rejected first.
        if (!Double.isFinite(angle)) {
            throw new IllegalArgumentException("no finite value " + angle + " can't be normalized");
        }

        final double FULL_CIRCLE = unit.fullCircleValue();
        if (0.0 < angle && angle < FULL_CIRCLE) {
            return angle;
        }
        if (angle == FULL_CIRCLE && !signed) {
            return angle;
        }
        // rest keeps the sign of angle and lies in (-FULL_CIRCLE, FULL_CIRCLE). With 360: 720 ->
        // 0.0; -90 -> -90, then 270; -360 -> -0.0, then 360.
        final double rest = angle % FULL_CIRCLE;
        // adds a full circle if the sign bit of rest is set (including -0.0)
        return rest + (Double.doubleToLongBits(rest) >>> 63) * FULL_CIRCLE;
    }

    /**
     * Normalizes and checks the indicated String {@code strNumber} as an
     * integral number String: all white spaces are removed, a leading sign
     * is allowed, all other chars must be digits.
     * @param strNumber a String that represents an integral number
     * @param minDigits minimum number of digits (at least 1)
     * @param maxDigits maximum number of digits (at least {@code minDigits})
     * @param negativ if {@code true}, a leading '-' is not permitted
     * @return {@code strNumber} without white spaces
     * @throws NullPointerException if {@code strNumber} is {@code null}
     * @throws IllegalArgumentException if {@code strNumber} has too few or
     * too many digits or a not permitted negative sign
     * @throws NumberFormatException if the parameter {@code strNumber}
     * is not valid for an integral number
     */
    public static String normalizeIntegerString(
        String strNumber,
        int minDigits,
        int maxDigits,
        boolean negativ
    ) {
        if (strNumber == null) {
            throw new NullPointerException("null");
        }

        // Bounds out of range are corrected instead of rejected: minDigits 0 becomes 1, and a
        // maxDigits below minDigits becomes minDigits.
        if (minDigits < 1) { minDigits = 1; }
        if (maxDigits < minDigits) { maxDigits = minDigits; }

        strNumber = strNumber.replaceAll("\\s", ""); // replace all: spaces, tabs and more

        // signCount is 0 or 1. Only a sign in the first position is counted; a sign elsewhere
        // fails the digit loop below.
        int signCount =                   (strNumber.length() > 0 && strNumber.charAt(0) == '-') ? 1 : 0;
        signCount = signCount + ((strNumber.length() > 0 && strNumber.charAt(0) == '+') ? 1 : 0);
        // With negativ set a leading '-' is forbidden; a '+' is always accepted.
        if (signCount > 0 && strNumber.charAt(0) == '-' && negativ) {
            throw new IllegalArgumentException("negativ value not permitted");
        }
        // Digits are counted without the sign and after whitespace removal. An empty or
        // whitespace-only input, or a lone sign, has 0 digits and throws here, which keeps
        // charAt(0) below in range.
        if (strNumber.length() - signCount < minDigits) {
            throw new IllegalArgumentException(
                strNumber + " is to short, less than " + minDigits + " digit(-s)");
        }
        if (strNumber.length() - signCount > maxDigits) {
            throw new IllegalArgumentException(
                strNumber + " is to long, more than " + maxDigits + " digit(-s)");
        }

        // Character.isDigit accepts any Unicode decimal digit, not only '0' .. '9', here and in
        // the loop.
        char charNumber = strNumber.charAt(0);
        if (!(Character.isDigit(charNumber)
                || charNumber == '+'
                || (!negativ && charNumber == '-'))) {
            throw new NumberFormatException(String.valueOf(charNumber));
        }

        for (int charIdx = 1, max = strNumber.length(); charIdx < max; charIdx++) {
            charNumber = strNumber.charAt(charIdx);
            if (!Character.isDigit(charNumber)) {
                // The message shows the accepted prefix and the offending char: "12a4" gives "12
                // >>a<<".
                throw new NumberFormatException(new StringBuilder(charIdx + 5)
                    .append(strNumber.substring(0, charIdx))
                    .append(" >>").append(strNumber.charAt(charIdx)).append("<<")
                    .toString());
            }
        } // for charIdx

        return strNumber;
    }

    /**
     * Parses the whole string without spaces; a null string throws NullPointerException at
     * length().
     */
    public static int parseInteger(String stringIntegral) {
        return parseInteger(stringIntegral, 0, stringIntegral.length(), false);
    }

    public static int parseInteger(String stringIntegral, boolean withSpaces) {
        return parseInteger(stringIntegral, 0, stringIntegral.length(), withSpaces);
    }

    public static int parseInteger(String stringIntegral, int start, int endPlus) {
        return parseInteger(stringIntegral, start, endPlus, false);
    }

    /**
     * Converts the {@code stringIntegral} parameter to an int.
     * @param stringIntegral String representing the integral value
     * @param start start char position for parsing
     * @param endPlus end char position plus one (!) for parsing
     * @param withSpaces are spaces after the first digit permitted
     * @return int value represented by {@code stringIntegral} or
     * {@code INT_NULLMARKER} if it is no valid number or overflows
     */
    public static int parseInteger(String stringIntegral, int start, int endPlus, boolean withSpaces) {
        // Together these checks guarantee 0 <= start < endPlus <= LENGTH, so charAt(start) below
        // is in range.
        final int LENGTH = stringIntegral.length();
        if (LENGTH == 0) {
            throw new IllegalArgumentException("empty string");
        }
        if (start < 0) {
            throw new IllegalArgumentException("start index (" + start + ") < 0");
        }
        if (endPlus <= start) {
            throw new IllegalArgumentException("end index (" + endPlus + ") <= start index (" + start + ")");
        }
        if (endPlus > LENGTH) {
            throw new IllegalArgumentException("end index (" + endPlus + ") > char number (" + LENGTH + ") of " + stringIntegral);
        }

        // Only one leading sign is consumed; a lone "-" or "+" leaves no digits and returns the
        // null marker.
        final int SIGN = stringIntegral.charAt(start) == '-' ? -1 : 1;
        if (SIGN == -1 || stringIntegral.charAt(start) == '+') {
            ++start;
        }

        // Starting at Integer.MIN_VALUE, the null marker, makes every non-digit path return the
        // marker. SIGN * Integer.MIN_VALUE wraps back to Integer.MIN_VALUE, so a '-' cannot turn
        // the marker into a number.
        int result = Integer.MIN_VALUE;
        int charPos = start;
        // The first char after the sign must be a digit, since spaces are only skipped after it.
        // Otherwise charPos jumps to endPlus, the loop is skipped and the marker is returned.
        if (charPos < endPlus) {
            final int NEXT = charPos + 1;
            final char C = stringIntegral.charAt(charPos);
            if (C >= '0' && C <= '9') {
                result = C - '0';
                charPos = NEXT;
            } else {
                charPos = endPlus;
            }
        }
        loop:
        while (charPos < endPlus) {
            final int NEXT = charPos + 1;
            final char C = stringIntegral.charAt(charPos);
            // Only ' ' is skipped, not tabs; skipped spaces may also trail the digits.
            if (withSpaces && C == ' ') {
                charPos = NEXT;
                continue loop;
            }
            if (C >= '0' && C <= '9') {
                // DOUBLED + DOUBLED * 4 is result * 10: 12 followed by '3' gives 24 + 96 + 3 =
                // 123.
                final int DOUBLED = result << 1;
                // Above Integer.MAX_VALUE / 10 the product overflows, which may wrap to a positive
                // value: "9999999999" would give 1410065407.
                final boolean OVERFLOW = result > Integer.MAX_VALUE / 10;
                result = DOUBLED + (DOUBLED << 2) + (C - '0');
                // An overflow or a negative intermediate result ends parsing with the null marker.
                // Since 2147483648 turns negative, "-2147483648" yields Integer.MIN_VALUE, the
                // value of INT_NULLMARKER.
                if (OVERFLOW || result < 0) {
                    result = Integer.MIN_VALUE;
                    break loop;
                }
                charPos = NEXT;
            } else {
                result = Integer.MIN_VALUE;
                break loop;
            }
        }
        // For the marker both signs give Integer.MIN_VALUE; otherwise SIGN only flips a
        // non-negative result.
        return SIGN * result;
    }

    public static long parseLong(String stringIntegral) {
        return parseLong(stringIntegral, 0, stringIntegral.length(), false);
    }

    public static long parseLong(String stringIntegral, boolean withSpaces) {
        return parseLong(stringIntegral, 0, stringIntegral.length(), withSpaces);
    }

    public static long parseLong(String stringIntegral, int start, int endPlus) {
        return parseLong(stringIntegral, start, endPlus, false);
    }

    /**
     * Converts the {@code stringIntegral} parameter to a long.
     * @param stringIntegral String representing the integral value
     * @param start start char position for parsing
     * @param endPlus end char position plus one (!) for parsing
     * @param withSpaces are spaces after the first digit permitted
     * @return long value represented by {@code stringIntegral} or
     * {@code LONG_NULLMARKER} if it is no valid number or overflows
     */
    public static long parseLong(String stringIntegral, int start, int endPlus, boolean withSpaces) {
        // Same validation and parsing as parseInteger, with long arithmetic and Long.MIN_VALUE as
        // marker.
        final int LENGTH = stringIntegral.length();
        if (LENGTH == 0) {
            throw new IllegalArgumentException("empty string");
        }
        if (start < 0) {
            throw new IllegalArgumentException("start index (" + start + ") < 0");
        }
        if (endPlus <= start) {
            throw new IllegalArgumentException("end index (" + endPlus + ") <= start index (" + start + ")");
        }
        if (endPlus > LENGTH) {
            throw new IllegalArgumentException("end index (" + endPlus + ") > char number (" + LENGTH + ") of " + stringIntegral);
        }

        final int SIGN = stringIntegral.charAt(start) == '-' ? -1 : 1;
        if (SIGN == -1 || stringIntegral.charAt(start) == '+') {
            ++start;
        }

        long result = Long.MIN_VALUE;
        int charPos = start;
        if (charPos < endPlus) {
            final int NEXT = charPos + 1;
            final char C = stringIntegral.charAt(charPos);
            if (C >= '0' && C <= '9') {
                result = C - '0';
                charPos = NEXT;
            } else {
                charPos = endPlus;
            }
        }
        loop:
        while (charPos < endPlus) {
            final int NEXT = charPos + 1;
            final char C = stringIntegral.charAt(charPos);
            if (withSpaces && C == ' ') {
                charPos = NEXT;
                continue loop;
            }

            if (C >= '0' && C <= '9') {
                final long DOUBLED = result << 1;
                final boolean OVERFLOW = result > Long.MAX_VALUE / 10;
                result = DOUBLED + (DOUBLED << 2) + (C - '0');
                // Since 9223372036854775808 turns negative, "-9223372036854775808" yields
                // Long.MIN_VALUE, the value of LONG_NULLMARKER.
                if (OVERFLOW || result < 0) {
                    result = Long.MIN_VALUE;
                    break loop;
                }
                charPos = NEXT;
            } else {
                result = Long.MIN_VALUE;
                break loop;
            }
        }
        // SIGN is an int widened to long; -1 * Long.MIN_VALUE wraps back to Long.MIN_VALUE, which
        // keeps the marker.
        return SIGN * result;
    }

    /**
     * Calculates the smallest divider such that {@code value} divided by
     * this divider does not exceed {@code max}.
     *
     * @param value positiv long
     * @param max maximum of the division result
     * @return divider new calculated divider;<br>
     * as rule result = 1 in case of {@code value <= max}, result = value if {@code max = 1}
     * @throws IllegalArgumentException if {@code value < 0}
     * or {@code max < 1}
     */
    public static long dividerToNotExceedMax(long value, int max) {
        if (value < 0L) {
            throw new IllegalArgumentException("value (" + value + ") < 0");
        }
        if (max < 1) {
            throw new IllegalArgumentException("max (" + max + ") < 1");
        }

        // Also value 0 returns 1, so the result is always at least 1.
        if (value <= max) {
            return 1L;
        }

        // k * max never exceeds value, so it cannot overflow. Equality means exact division and k
        // is the answer; otherwise k + 1, the ceiling of value / max. Example: value 10, max 3
        // gives k 3, and 9 < 10, so 4 (10 / 4 = 2.5 <= 3); value 9 gives 3.
        final long k = value / max;
        return value <= k * max ? k : k + 1L;
    }

    /**
     * Calculates the smallest divider such that {@code value} divided by
     * this divider does not exceed {@code max}.
     *
     * @param value positiv int
     * @param max maximum of the division result
     * @return divider new calculated divider;<br>
     * as rule result = 1 in case of {@code value <= max}, result = value if {@code max = 1}
     * @throws IllegalArgumentException if {@code value < 0}
     * or {@code max < 1}
     */
    public static int dividerToNotExceedMax(int value, int max) {
        if (value < 0) {
            throw new IllegalArgumentException("value (" + value + ") < 0");
        }
        if (max < 1) {
            throw new IllegalArgumentException("max (" + max + ") < 1");
        }

        if (value <= max) {
            return 1;
        }

        // Same ceiling computation as the long version; k * max <= value, so no overflow.
        final int k = value / max;
        return value <= k * max ? k : k + 1;
    }

    /**
     * Transforms the indicated {@code value} in {@code byte} format (in 4 parts)
     * to the indicated {@code bytes} at {@code offset} .. {@code offset + 3}
     * (big-endian: {@code bytes[offset]} gets the highest 8 bits,
     * {@code bytes[offset + 3]} the lowest 8 bits of {@code value}).
     * @param value to transform in {@code byte} format
     * @param bytes storing the {@code byte} representation of {@code value}
     * - the {@code value} will be finally represented by
     * {@code bytes[offset] .. bytes[offset + 3]}
     * @param offset with {@code offset + 3} as index in {@code bytes} for
     * the last resulting single byte
     * @return true if transformation was executed, else false
     */
    public static boolean toBytes(int value, byte[] bytes, int offset) {
        // Invalid arguments return false and write nothing, unlike toInt(byte[], int), which
        // throws.
        if (bytes == null || offset < 0 || (offset + 3) >= bytes.length) {
            return false;
        }

        // Fills from offset + 3 backwards, lowest byte first: 0x01020304 is written as 01 02 03
        // 04. The sign fill of >> never reaches a written byte, as only four bytes are taken.
        int idx = 3;
        while (idx >= 0) {
            bytes[offset + idx--] = (byte)(value & INT_BIT_MASK_LAST_8);
            value = value >> 8;
        } // while idx

        return true;
    }

    /**
     * Transforms the indicated {@code bytes} into a numeric representation
     * of type int. The byte representation (big-endian) of the numeric result
     * of this method is in the 4 bytes {@code bytes[0] .. bytes[3]}.<br /><br />
     *
     * Don't use {@code Integer.parseInt(bytes.toString())} to transform
     * the byte array into an int!
     * @param bytes to transform into a numeric representation of type int
     * @return the int value represented by {@code bytes[0] .. bytes[3]}
     * @throws IllegalArgumentException if {@code bytes} is {@code null}
     * or has less than 4 elements
     */
    public static int toInt(byte[] bytes) {
        return toInt(bytes, 0);
    }

    /**
     * Transforms the indicated {@code bytes} into a numeric representation
     * of type int. The byte representation (big-endian) of the numeric result
     * of this method is in the 4 bytes {@code bytes[start + 0] .. bytes[start + 3]}.
     * @param bytes to transform into a numeric representation of type int
     * @param start starting index for the transformation of the byte array into a numeric value
     * @return the int value represented by {@code bytes[start] .. bytes[start + 3]}
     * @throws IllegalArgumentException if {@code start} is negative,
     * {@code bytes} is {@code null} or has less than (start + 4) fields
     */
    public static int toInt(byte[] bytes, int start) {
        if (start < 0) {
            throw new IllegalArgumentException("start must not be negative");
        }

        if (bytes == null || bytes.length < start + 4) {
            throw new IllegalArgumentException("bytes must not be 'null' and have at least " + (start + 4) + " fields");
        }

        // The mask turns the signed byte into 0 .. 255; without it a byte such as -1 would
        // sign-extend to all ones and corrupt the higher bytes.
        int value = bytes[start] & INT_BIT_MASK_LAST_8;
        int idx = 1;
        while (idx <= 3) {
            // After four bytes the first byte occupies bits 24..31, so a first byte of 0x80 or
            // more yields a negative int, matching what toBytes(int, byte[], int) writes.
            value = (value << 8) + (bytes[start + idx++] & INT_BIT_MASK_LAST_8);
        } // while idx
        return value;
    }

    /**
     * Transforms the indicated {@code value} in {@code byte} format (in 8 parts)
     * to the indicated {@code bytes} at {@code offset} .. {@code offset + 7}
     * (big-endian: {@code bytes[offset]} gets the highest 8 bits,
     * {@code bytes[offset + 7]} the lowest 8 bits of {@code value}).
     * @param value to transform in {@code byte} format
     * @param bytes storing the {@code byte} representation of {@code value}
     * - the {@code value} will be finally represented by
     * {@code bytes[offset] .. bytes[offset + 7]}
     * @param offset with {@code offset + 7} as index in {@code bytes} for
     * the last resulting single byte
     * @return true if transformation was executed, else false
     */
    public static boolean toBytes(long value, byte[] bytes, int offset) {
        if (bytes == null || offset < 0 || (offset + 7) >= bytes.length) {
            return false;
        }

        // Same big-endian order as the int version, over 8 bytes.
        int idx = 7;
        while (idx >= 0) {
            bytes[offset + idx--] = (byte)(value & LONG_BIT_MASK_LAST_8);
            value = value >> 8;
        } // while idx

        return true;
    }

    /**
     * Transforms the indicated {@code bytes} into a numeric representation
     * of type long. The byte representation (big-endian) of the numeric result
     * of this method is in the 8 bytes {@code bytes[0] .. bytes[7]}.<br /><br />
     *
     * Don't use {@code Long.parseLong(bytes.toString())} to transform
     * the byte array into a long!
     * @param bytes to transform into a numeric representation of type long
     * @return the long value represented by {@code bytes[0] .. bytes[7]}
     * @throws IllegalArgumentException if {@code bytes} is {@code null}
     * or has less than 8 fields
     */
    public static long toLong(byte[] bytes) {
        return toLong(bytes, 0);
    }

    /**
     * Transforms the indicated {@code bytes} into a numeric representation
     * of type long. The byte representation (big-endian) of the numeric result
     * of this method is in the 8 bytes {@code bytes[start] .. bytes[start + 7]}.
     * @param bytes to transform into a numeric representation of type long
     * @param start starting index for the transformation of the byte array into a numeric value
     * @return the long value represented by {@code bytes[start] .. bytes[start + 7]}
     * @throws IllegalArgumentException if {@code start} is negative,
     * {@code bytes} is {@code null} or has less than (start + 8) fields
     */
    public static long toLong(byte[] bytes, int start) {
        if (start < 0) {
            throw new IllegalArgumentException("start must not be negative");
        }

        if (bytes == null || bytes.length < start + 8) {
            throw new IllegalArgumentException("bytes must not be 'null' and have at least " + (start + 8) + " fields");
        }

        // Masking with the long mask widens the byte to long and keeps 0 .. 255, so no sign
        // extension enters the 64-bit value.
        long value = bytes[start] & LONG_BIT_MASK_LAST_8;
        int idx = 1;
        while (idx <= 7) {
            value = (value << 8) + (bytes[start + idx++] & LONG_BIT_MASK_LAST_8);
        } // while idx
        return value;
    }

    /**
     * Checked calculation of {@code a + b}.
     * @param a first summand
     * @param b second summand
     * @return the sum of {@code a} and {@code b}
     * @throws ArithmeticException if the sum leads to integer overflow
     */
    public static int checkedAdd(int a, int b) {
        return checkekdAdd(a, b, null);
    }

    /**
     * Checked calculation of {@code a + b}.
     * @param a first summand
     * @param b second summand
     * @param addAction could be added to {@code ArithmeticException}
     * @return the sum of {@code a} and {@code b}
     * @throws ArithmeticException if the sum leads to integer overflow
     */
    public static int checkekdAdd(int a, int b, String addAction) {
        final int sum = a + b;
        // Overflow happens only when both summands have the same sign and the sum's sign differs;
        // then a ^ sum and b ^ sum both have the sign bit set. Example: Integer.MAX_VALUE + 1
        // wraps to Integer.MIN_VALUE and throws, while 5 + (-3) = 2 can never overflow.
        if (((a ^ sum) & (b ^ sum)) < 0) {
            final String action = TextUtil.normalize(addAction);
            throw new ArithmeticException(
                action.length() > 0
                    ? new StringBuilder()
                        .append("adding ").append(action).append("  ")
                        .append(a).append(" + ").append(b)
                        .append(" leads to integer overflow (").append(sum).append(')')
                        .toString()
                    : new StringBuilder()
                        .append(a).append(" + ").append(b)
                        .append(" leads to integer overflow (").append(sum).append(')')
                        .toString()
            );
        }

        return sum;
    }

    /**
     * Checked calculation of {@code a + b}.
     * @param a first summand
     * @param b second summand
     * @return the sum of {@code a} and {@code b}
     * @throws ArithmeticException if the sum leads to integer overflow
     */
    public static long checkedAdd(long a, long b) {
        return checkekdAdd(a, b, null);
    }

    /**
     * Checked calculation of {@code a + b}.
     * @param a first summand
     * @param b second summand
     * @param addAction could be added to {@code ArithmeticException}
     * @return the sum of {@code a} and {@code b}
     * @throws ArithmeticException if the sum leads to integer overflow
     */
    public static long checkekdAdd(long a, long b, String addAction) {
        final long sum = a + b;
        // Same sign test as the int version, on long values.
        if (((a ^ sum) & (b ^ sum)) < 0) {
            final String action = TextUtil.normalize(addAction);
            throw new ArithmeticException(
                action.length() > 0
                    ? new StringBuilder()
                        .append("adding ").append(action).append("  ")
                        .append(a).append(" + ").append(b)
                        .append(" leads to integer overflow (").append(sum).append(')')
                        .toString()
                    : new StringBuilder()
                        .append(a).append(" + ").append(b)
                        .append(" leads to integer overflow (").append(sum).append(')')
                        .toString()
            );
        }

        return sum;
    }

    /**
     * Checked calculation of {@code a * b}.
     * @param a first factor
     * @param b second factor
     * @return the product of {@code a} and {@code b}
     * @throws ArithmeticException if there's an overflow
     */
    public static int checkedMultipy(int a, int b) {
        return checkedMultiply(a, b, null);
    }

    /**
     * Checked calculation of {@code a * b}.
     * @param a first factor
     * @param b second factor
     * @param factors could be added to {@code ArithmeticException}
     * @return the product of {@code a} and {@code b}
     * @throws ArithmeticException if there's an overflow
     */
    public static int checkedMultiply(int a, int b, String factors) {
        // Zero returns early, which also keeps a from being 0 in product / a below; | evaluates
        // both tests.
        if ((a == 0) | (b == 0)) {
            return 0;
        }
        if (a == 1) {
            return b;
        }
        if (b == 1) {
            return a;
        }
        final int product = a * b;
        // The division test alone misses -1 * Integer.MIN_VALUE: the product wraps to
        // Integer.MIN_VALUE, and Integer.MIN_VALUE / -1 is again Integer.MIN_VALUE. The sign test
        // catches this case, because the product must have the sign of a ^ b. Example: 65536 *
        // 65536 wraps to 0, passes the sign test and fails 0 / 65536 == 65536.
        if ((a ^ b ^ product) >= 0 && product / a == b) {
            return product;
        }
        final String action = TextUtil.normalize(factors);
        throw new ArithmeticException(
            action.length() > 0
                ? new StringBuilder()
                    .append("multiplying ").append(action).append("  ")
                    .append(a).append(" * ").append(b)
                    .append(" leads to integer overflow (").append(product).append(')')
                    .toString()
                : new StringBuilder()
                    .append(a).append(" * ").append(b)
                    .append(" leads to integer overflow (").append(product).append(')')
                    .toString()
        );
    }

    /**
     * Checked calculation of {@code a * b}.
     * @param a first factor
     * @param b second factor
     * @return the product of {@code a} and {@code b}
     * @throws ArithmeticException if there's an overflow
     */
    public static long checkedMultipy(long a, long b) {
        return checkedMultiply(a, b, null);
    }

    /**
     * Checked calculation of {@code a * b}.
     * @param a first factor
     * @param b second factor
     * @param factors could be added to {@code ArithmeticException}
     * @return the product of {@code a} and {@code b}
     * @throws ArithmeticException if there's an overflow
     */
    public static long checkedMultiply(long a, long b, String factors) {
        if ((a == 0L) | (b == 0L)) {
            return 0L;
        }
        if (a == 1L) {
            return b;
        }
        if (b == 1L) {
            return a;
        }
        final long product = a * b;
        // Same checks as the int version; -1 * Long.MIN_VALUE is caught by the sign test.
        if ((a ^ b ^ product) >= 0 && product / a == b) {
            return product;
        }
        final String action = TextUtil.normalize(factors);
        throw new ArithmeticException(
            action.length() > 0
                ? new StringBuilder()
                    .append("multiplying ").append(action).append("  ")
                    .append(a).append(" * ").append(b)
                    .append(" leads to integer overflow (").append(product).append(')')
                    .toString()
                : new StringBuilder()
                    .append(a).append(" * ").append(b)
                    .append(" leads to integer overflow (").append(product).append(')')
                    .toString()
        );
    }
    // </editor-fold>
    // </editor-fold>
} // class NumberUtil
