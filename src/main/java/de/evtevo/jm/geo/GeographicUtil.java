/*
 * Formats and parses angles given in degrees. The locationToString overloads choose a hemisphere
 * from each sign and pass the absolute value to addStringOf. That method writes degrees,
 * zero-padded minutes and seconds rounded to three decimals, followed by a direction symbol.
 * toUniformHexagesimal writes the same split as signed degree:minutes:seconds text, and
 * parseUniformHexagesimal reads one to three colon-separated fields back into decimal degrees.
 * Both formatters carry seconds that round up to 60 into the minutes and from there into the
 * degrees.
 */
package de.evtevo.jm.geo;

import de.evtevo.jm.common.util.NumberUtil;

import java.text.ParseException;

/**
 * Utility class.
 */
public class GeographicUtil
  { private GeographicUtil()
      { }
    
    private static final Class<GeographicUtil> geographicUtilClass = GeographicUtil.class;
    private static final String geographicUtilSimpleName = geographicUtilClass.getSimpleName();

    
    /**
     * toString location.
     *
     * @param location  location
     * @return  String, representing location
     */
    public static String locationToString(final Location location)
      { return locationToString(location.lat(), location.lon());
      }
    
    /**
     * Appends to the caller's builder and returns all of its content, including anything it held
     * before.
     */
    public static String locationToString(final Location location, final StringBuilder strb)
      { return locationToString(location.lat(), location.lon(), strb);
      }
    
    public static String locationToString(final double latitude, final double longitude)
      { return locationToString(latitude, longitude, new StringBuilder());
      }
    
    public static String locationToString(final double latitude, final double longitude, final StringBuilder strb)
      { if (latitude < 0)
          { addStringOf(-latitude, Direction.SOUTH, strb);
          }
        else
          { addStringOf(latitude, Direction.NORTH, strb);
          }
        strb.append("  ");
        if (longitude < 0)
          { addStringOf(-longitude, Direction.WEST, strb);
          }
        else
          { addStringOf(longitude, Direction.EAST, strb);
          }
        return strb.toString();
      }
    
    /**
     * toString degree in degree point notation with degree and minute symbols.
     *
     * @param degree  degree
     * @param dir     direction
     * @return        String
     */
    public static String degreeToString(final double degree, final Direction dir)
      { return degreeToString(degree, dir, new StringBuilder());
      }
    
    /**
     * toString degree in degree point notation with degree and minute symbols.
     *
     * @param degree  degree
     * @param dir     direction
     * @return        String
     */
    public static String degreeToString(final double degree, final Direction dir, final StringBuilder strb)
      { addStringOf(Math.abs(degree), dir, strb);
        return strb.toString();
      }
    
    /**
     * Writes deg°MM'SS.sss'' and then the direction symbol; a whole-number degree is written as
     * deg° alone, without minutes or seconds.
     */
    private static void addStringOf(final double degree, final Direction dir, final StringBuilder strb)
      { if (degree < 0)
          { throw new IllegalArgumentException("degree must be >= 0, but not "+ degree);
          }
        long deg = (long)degree;
        // Example: 48.5 splits into deg 48 and fraction 0.5, which gives 30 minutes and a seconds
        // remainder of 0.
        final double degFrac = degree -deg;
        if (degFrac == 0)
          { strb.append(deg).append('°');
          }
        else
          { final double minutesDbl = degFrac *SIXTY;
            int min = (int)minutesDbl;
            double secFrac = SIXTY *(minutesDbl -min);
            String roundFullSecOfDegree = NumberUtil.roundedString(secFrac, 3);
            // When the seconds text starts with 60., the digits after the point are kept behind 0.
            // and one minute is added; 60 minutes become one more degree, so 10°59' with seconds
            // rounding to 60 turns into 11°00'.
            if (roundFullSecOfDegree.startsWith(SIXTY_DOT))  // round within next minute or degree
              { roundFullSecOfDegree = "0." + roundFullSecOfDegree.substring(SIXTY_DOT_LENGTH);
                min++;
                if (min == SIXTY)
                  { deg++;
                    min = 0;
                  }
              }
            strb.append(deg).append('°');
            // Minutes are padded to two digits, e.g. 5 becomes 05.
            if (min < 10)
              { strb.append('0'); 
              }
            strb.append(min);
            strb.append('\'');
            // Pads the seconds to two integer digits, e.g. 5.25 becomes 05.25. The rounded text
            // decides, so 9.9999 rounded to 10.000 gets no zero, and 0.000 after a rollover does.
            if (roundFullSecOfDegree.indexOf('.') == 1)
              { strb.append('0');
              }
            // Whole seconds lose their .000, so a text 0.000 ends as 00 after padding, while
            // 12.500 stays as it is.
            if (roundFullSecOfDegree.endsWith(".000"))
              { roundFullSecOfDegree = roundFullSecOfDegree.substring(0, roundFullSecOfDegree.length() -4);
              }
            strb.append(roundFullSecOfDegree);
            strb.append('\'').append('\'');
          }
        strb.append(dir.symbol());
      }
    
  
    
    public static final int SIXTY = 60;
    /**
     * Prefix that marks a seconds text rounded up to a full minute.
     */
    private static final String SIXTY_DOT = "60.";
    private static final int SIXTY_DOT_LENGTH = SIXTY_DOT.length();
    
    /**
     * Returns the degree as 'degree:minutes:seconds', with two digits of minutes and seconds.<br>
     *
     * The seconds are rounded to three digits after the point at most.<br>
     * A negative degree gets a leading '-'.<br>
     *
     * @param degree  double, representing a degree
     * @return  String
     */
    public static String toUniformHexagesimal(double degree)
      { final StringBuilder strb = new StringBuilder();
        // The sign is written once and the rest works on the absolute value, so -48.5 gives
        // -48:30: followed by the seconds.
        if (degree < 0)
          { strb.append('-');
            degree = -degree;
          }
        // Unlike addStringOf there is no shortcut for whole degrees, so minutes and seconds are
        // always written.
        long deg = (long)degree;
        double degFrac = degree -deg;
        final double minutesDbl = degFrac *SIXTY;
        int min = (int)minutesDbl;
        double secFrac = SIXTY *(minutesDbl -min);
        String roundFullSecOfDegree = NumberUtil.roundedString(secFrac, 3);
        // Same carry into minutes and degrees as in addStringOf.
        if (roundFullSecOfDegree.startsWith(SIXTY_DOT))  // round within next minute or degree
          { roundFullSecOfDegree = "0." + roundFullSecOfDegree.substring(SIXTY_DOT_LENGTH);
            min++;
            if (min == SIXTY)
              { deg++;
                min = 0;
              }
          }
        strb.append(deg).append(UNIFORM_HEXAGESIMAL_DELIM);
        if (min < 10)
          { strb.append('0');
          }
        strb.append(min).append(UNIFORM_HEXAGESIMAL_DELIM);
        // Same two-digit padding of the seconds text as in addStringOf.
        if (roundFullSecOfDegree.indexOf('.') == 1)
          { strb.append('0');
          }
        if (roundFullSecOfDegree.endsWith(".000"))
          { roundFullSecOfDegree = roundFullSecOfDegree.substring(0, roundFullSecOfDegree.length() -4);
          }
        strb.append(roundFullSecOfDegree);
        return strb.toString();
      }

    public static final char UNIFORM_HEXAGESIMAL_DELIM = ':';
    
    /**
     * Accepts d, d:m or d:m:s with an optional leading sign that applies to the total: 48:30 gives
     * 48.5, 48:30:36 gives 48.51 and -48:30 gives -48.5. Degrees and minutes go through parseInt
     * and seconds through parseDouble. Minutes and seconds are not range-checked, so 48:90 gives
     * 49.5.
     */
    public static double parseUniformHexagesimal(final String text) throws ParseException
      { final String txt = text.trim();
        final int length = txt.length();
        // Text that is blank or only whitespace fails here, after trimming.
        if (length == 0)
          { throw new ParseException("no characters", 0);
          }
        final boolean negative;
        int start;
        // negative marks a leading '-', and start is the index of the first digit.
        if (txt.charAt(0) == '-')
          { negative = true;
            start = 1;
          }
        else if (txt.charAt(0) == '+')
          { negative = false;
            start = 1;
          }
        else
          { negative = false;
            start = 0;
          }
        double deg;
        // idx1 separates the degrees from the rest; without a colon, everything after the sign is
        // read as degrees.
        final int idx1 = txt.indexOf(UNIFORM_HEXAGESIMAL_DELIM);
        if (idx1 == -1)
          { deg = parseInt(txt, start, length);
          }
        else
          { double _deg = parseInt(txt, start, idx1);
            final int _min;
            double _sec;
            start = idx1 +1;
            final int idx2 = txt.indexOf(UNIFORM_HEXAGESIMAL_DELIM, start);
            if (idx2 == -1)
              { _min = parseInt(txt, start, length);
                // With two fields the minutes become a fraction of a degree; _sec holds min/60 in
                // this branch.
                final double tmpMin = _min;
                _sec = tmpMin/SIXTY;
              }
            else
              { _min = parseInt(txt, start, idx2);
                _deg += _min/60d;
                final double secFra;
                start = idx2 +1;
                final int idx3 = txt.indexOf(UNIFORM_HEXAGESIMAL_DELIM, start);
                // A third colon is reported at its own index.
                if (idx3 != -1)
                  { throw new ParseException("another "+ UNIFORM_HEXAGESIMAL_DELIM +" found, but not more then 'degree"+ UNIFORM_HEXAGESIMAL_DELIM +"minutes"+ UNIFORM_HEXAGESIMAL_DELIM +"seconds' supported", idx3);
                  }
                secFra = parseDouble(txt, start, length);
                _sec = secFra/3600d;
              }
            deg = _sec +_deg;
          }
        return negative ? -deg : deg;
      }
    

    /**
     * NumberUtil.parseInteger signals failure with Integer.MIN_VALUE, so that value is never
     * returned. The error offset is the first non-digit in the range, or -1 when every character
     * is a digit or the range is empty.
     */
    private static int parseInt(final String string, final int begin, final int end) throws ParseException
      { final int number = NumberUtil.parseInteger(string, begin, end);
        if (number == Integer.MIN_VALUE)
          { int idx = -1;
            for (int cp = begin; cp < end; cp++)
              { if (Character.isDigit(string.charAt(cp)))
                  { continue;
                  }
                idx = cp;
                break;
              }
            if (idx > -1)
              { throw new ParseException("no digit at "+ idx, idx);
              }
            throw new ParseException(string +" - is not an integer number", idx);
          }
        return number;
      }
    
    /**
     * On failure the offset is the first character that is neither a digit nor '.', otherwise -1
     * with the library's message, e.g. for 1.2.3.
     */
    private static double parseDouble(final String string, final int begin, final int end) throws ParseException
      { try
          { return Double.parseDouble(string.substring(begin, end));
          }
        catch (NumberFormatException exc)
          { int idx = -1;
            for (int cp = begin; cp < end; cp++)
              { final char ch = string.charAt(cp);
                if (Character.isDigit(ch) || ch == '.')
                  { continue;
                  }
                idx = cp;
                break;
              }
            if (idx > -1)
              { throw new ParseException("no digit at "+ idx, idx);
              }
            throw new ParseException(exc.getMessage(), idx);
          }
      }
  }
