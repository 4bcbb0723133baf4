/*
 * Maps a territory, given as a Locale's country, to the digits dialed around phone numbers there,
 * and maps the leading digits of an international number back to candidate two-letter territory
 * codes. The prefix methods are independent switch tables. iddPrefixFor gives the dial-out prefix,
 * iddPrefixAdditionalLengthFor and iddPrefixAdditionalsFor describe digit groups that go with it,
 * alternativeIddPrefixesFor lists further whole prefixes, and trunkPrefixFor gives the domestic
 * prefix. countryCodesFor switches on the first digit, then the second, and for longer codes hands
 * a parsed number to one private helper per first digit. No state is shared or changed between
 * calls, so the methods can be called in any order.
 */
package de.evtevo.jm.net.phone;

import de.evtevo.jm.common.util.ArrayUtil;
import de.evtevo.jm.common.util.NumberUtil;

import java.util.Locale;

/**
 * Every method is static and the constructor is private, so the class is only used through calls
 * such as PhoneUtil.iddPrefixFor(locale).
 */
public class PhoneUtil {

    private static Class<PhoneUtil> ownClass = PhoneUtil.class;
    private static String ownSimpleName = PhoneUtil.ownClass.getSimpleName();

    /**
     * Fallback dial-out prefix that iddPrefixFor returns for any territory it does not list,
     * including a Locale without a country, whose getCountry is the empty string.
     */
    private static final String ITU_IDD_PREFIX = "00";
    /**
     * Fallback domestic prefix that trunkPrefixFor returns for territories it does not list.
     */
    private static final String COMMON_TRUNK_PREFIX = "0";

    /**
     * Separates alternatives inside one trunk prefix string. trunkPrefixFor returns "01|02" for
     * MN, so a caller that compares a trunk prefix with dialed digits must split on this character
     * first and treat a string without it as a single prefix.
     */
    public static final char TRUNK_PREFIX_STRING_DELIM = '|';


    /**
     * Private so that no instance can be made; nothing here needs one.
     */
    private PhoneUtil() {
    }

    /**
     * Returns the digits dialed before a country calling code when calling abroad from the
     * territory. The lookup uses the country as Locale stores it, which Locale turns to upper
     * case, so new Locale("", "jp") also yields "010". A null territory throws
     * NullPointerException at getCountry. Unlisted countries and the empty country string give
     * "00", so the result is never null, unlike trunkPrefixFor. Results range from one digit ("8",
     * "1", "0") to three ("011", "810"), so a caller that strips the prefix must compare the whole
     * returned string.
     */
    public static String iddPrefixFor(Locale territory) {
        String territoryName = territory.getCountry();
        if (territoryName == null) {
            return ITU_IDD_PREFIX;
        }
        // Each group of case labels shares one return. A territory whose prefix matches an
        // existing group only needs a new label in that group, while a different prefix needs its
        // own case.
        switch (territoryName) {
            case "RU":
                return "8";
            case "CL":
                return "1";
            case "CU":
                return "119"; // 119 is IDD
            case "NG":
                return "009";
            case "GY":
            case "MN":
            case "AU":
                return "001";
            case "JP":
                return "010";
            case "WS":
            case "TW":
                return "0";
            case "BY":
            case "KZ":
            case "TJ":
            case "TM":
            case "UZ":
                return "810";
            case "AS":
            case "AI":
            case "AG":
            case "BS":
            case "BB":
            case "BM":
            case "VG":
            case "CA":
            case "KY":
            case "DM":
            case "DO":
            case "GD":
            case "GU":
            case "JM":
            case "FM":
            case "MS":
            case "MP":
            case "PW":
            case "PR":
            case "KN":
            case "LC":
            case "VC":
            case "SX":
            case "TT":
            case "TC":
            case "US":
            case "VI":
                return "011";
            default:
                return ITU_IDD_PREFIX;
        }
    }

    /**
     * Gives the length of the extra digit group that goes with the territory's dial-out prefix,
     * and 0 when the territory is unlisted or has an empty country. For each territory that
     * iddPrefixAdditionalsFor lists, this value equals the length of every entry there. For
     * example, AU gives 1 and its entries are single digits, and TW gives 2 and its entries such
     * as "02" have two digits. CL gives 3 here but has no entries there, so a non-zero length does
     * not promise a non-empty list.
     */
    public static int iddPrefixAdditionalLengthFor(Locale territory) {
        String territoryName = territory.getCountry();
        if (territoryName == null) {
            return 0;
        }
        switch (territoryName) {

            case "AU":
            case "KH":
            case "HK":
            case "SG":
            case "TH":
            case "KR":
            case "ID":
            case "KE":
            case "TZ":
            case "CO":
            case "UG":
                return 1;

            case "TW":
            case "RU":
            case "BR":
                return 2;

            case "CL":
                return 3;

            default:
                return 0;
        }
    }

    /**
     * Lists the digit groups that go with the territory's dial-out prefix, each as long as
     * iddPrefixAdditionalLengthFor says, so a caller can read that many digits after the prefix
     * and test them against this list. Combined with iddPrefixFor, KE yields "00" followed by "0",
     * "6" or "7", giving the strings "000", "006" and "007". Listed territories get a newly built
     * array on each call, so a caller may change it without affecting later calls.
     */
    public static String[] iddPrefixAdditionalsFor(Locale territory) {
        String territoryName = territory.getCountry();
        if (territoryName == null) {
            return ArrayUtil.EMPTY_STRING_ARRAY;
        }
        // The switch has no default, so any unlisted country, including the empty string, falls
        // out of the switch to the return after it.
        switch (territoryName) {
            case "KE":
                return new String[]{"0", "6", "7"};
            case "TZ":
                return new String[]{"0", "5", "6"};
            case "UG":
                return new String[]{"0", "5", "7"};
            case "AU":
                return new String[]{"1", "4", "5", "8", "9"};
            case "KH":
                return new String[]{"1", "7"};
            case "CO":
                return new String[]{"5", "7", "9"};
            case "HK":
                return new String[]{"1", "2"};
            case "ID":
                return new String[]{"1", "7", "8", "9"};
            case "SG":
                return new String[]{"0", "1", "2", "8"};
            case "KR":
                return new String[]{"1", "2", "5", "6", "8"};
            case "TH":
                return new String[]{"1", "4", "5", "6", "7"};
            case "BR":
                return new String[]{"15", "21", "31", "41"};
            case "TW":
                return new String[]{"02", "05", "06", "07", "09", "12", "15", "16", "17", "19"};
            case "RU":
                return new String[]{"10", "26", "27", "28", "56", "57", "58", "59"};
        }
        return ArrayUtil.EMPTY_STRING_ARRAY;
    }

    /**
     * Lists further dial-out prefixes for HK, TW and TH as complete strings, not split into a
     * prefix and an extra group. Entries differ in length, from three digits ("008") to eight, so
     * matching must test each whole entry against the dialed digits, for example with startsWith.
     * Other territories get the empty array.
     */
    public static String[] alternativeIddPrefixesFor(Locale territory) {
        String territoryName = territory.getCountry();
        if (territoryName == null) {
            return ArrayUtil.EMPTY_STRING_ARRAY;
        }
        switch (territoryName) {
            case "HK":
                return new String[]{"0030", "0050", "0059", "0060", "0070", "0080", "0090"};
            case "TW":
                return new String[]{"18866002"};
            case "TH":
                return new String[]{"008", "009", "00500", "00600"};
        }
        return ArrayUtil.EMPTY_STRING_ARRAY;
    }

    /**
     * Returns the prefix dialed before a national number inside the territory, and "0" when the
     * territory is unlisted or its country is empty. A caller must handle three result shapes. The
     * first is a plain digit string such as "1", "8", "06" or "01". The second is null for the
     * territories listed without a trunk prefix, such as DK, SG or IT. The third is "01|02" for
     * MN, two alternatives joined by TRUNK_PREFIX_STRING_DELIM. Because of the null case, test the
     * result before calling string methods on it.
     */
    public static String trunkPrefixFor(Locale territory) {
        String territoryName = territory.getCountry();
        if (territoryName == null) {
            return COMMON_TRUNK_PREFIX;
        }
        switch (territoryName) {
            case "US":
            case "CA":
            case "VG":
            case "AI":
            case "AG":
            case "BS":
            case "BB":
            case "BM":
            case "KY":
            case "DM":
            case "DO":
            case "GD":
            case "JM":
            case "MS":
            case "KN":
            case "LC":
            case "VC":
            case "TT":
            case "TC":
            case "AS":
            case "GU":
            case "MP":
            case "PR":
            case "VI":
            case "SX":
            case "FM":
            case "PW":
                return "1";

            case "DK": // denmark has no trunk
                return null;
            // Gives the same null result as DK, so callers cannot tell these territories apart by
            // this value.
            case "SG":
                return null;

            // Also null for each of these territories, handled like DK and SG.
            case "CZ":
            case "ES":
            case "EE":
            case "GR":
            case "LV":
            case "LU":
            case "NP":
            case "NO":
            case "UY":
            case "OM":
            case "SM":
            case "MC":
            case "VA":
            case "MA":
            case "CL":
            case "PL":
            case "PT":
            case "IT":
                return null;

            case "RU":
            case "KZ":
            case "UZ":
            case "TM":
            case "BY":
            case "AZ":
            case "LT":
                return "8";

            case "HU":
                return "06";

            case "MN":
                // The char is joined to a String, so Java string concatenation produces "01|02".
                // If the left operand were a char, the + would add numeric values instead.
                return "01" + TRUNK_PREFIX_STRING_DELIM + "02";
            case "MX":
                return "01";
            default:
                return COMMON_TRUNK_PREFIX;
        }
    }

    /**
     * Returns the territory codes whose country calling code matches the digits of number from
     * numberStartIDX onward, where numberStartIDX is the first digit of the calling code. The
     * result holds several territories when they share a code, is empty when nothing matches, and
     * is never null. number must be non-null and numberStartIDX at most length - 1. A negative
     * index is not checked here and makes charAt throw StringIndexOutOfBoundsException.
     */
    public static String[] countryCodesFor(String number, int numberStartIDX) {
        if (number == null) {
            throw new NullPointerException("number");
        }

        // For an empty number this is -1, so any start index of 0 or more fails the check below
        // with IllegalArgumentException.
        final int maxNumberIDX = number.length() - 1;
        // An index exactly at the last character passes. The second digit is then missing and is
        // treated as a blank.
        if (numberStartIDX > maxNumberIDX) {
            throw new IllegalArgumentException("startIndex (" + numberStartIDX + ") > max valid index (" + maxNumberIDX + ")");
        }

        // Stays empty whenever no branch assigns it, for example when the first character is '0'
        // or a non-digit such as '+', which no case of the outer switch matches.
        String[] result = ArrayUtil.EMPTY_STRING_ARRAY;

        int secondIDX = numberStartIDX + 1;
        char first = number.charAt(numberStartIDX);
        // A blank means there is no second digit. Several inner switches match it, so a number
        // that ends after its first digit gets a fixed answer: "7" gives RU and KZ, "1" gives the
        // whole shared list, and "4" gives the empty array.
        char second = ' ';
        if (secondIDX <= maxNumberIDX) {
            second = number.charAt(secondIDX);
        }
        // two digits starting at the second one, -1 if the number is too short
        int codeEndIDX = secondIDX + 2;
        // For "4203..." at index 0, secondIDX is 1 and the digits "20" give 20, which
        // countryCodesFor04 maps to CZ. Helper case labels are these two digits read as a number,
        // so "509" reaches countryCodesFor05 as 9 and yields HT, and "500" arrives as 0 and yields
        // FK and GS. The value -1 matches no helper case, so a short number yields the empty array
        // there.
        int code = -1;
        if (codeEndIDX <= number.length()) {
            code = NumberUtil.parseInteger(number, secondIDX, codeEndIDX);
        }
        // Three-digit codes are reached only through the default branches. When the first two
        // digits already form a listed code such as 49, code is parsed but not used. Second digits
        // with their own empty case, such as "28", "83" and "89", never reach a helper.
        switch (first) {
            case '1':
                switch (second) {
                    case '0':   // Canadian number plan
                    case '1':   // "
                    case '5':   // "
                    case ' ':   // " or always three digits
                        // Returned for second digits 0, 1 and 5 and for a missing second digit.
                        // Every territory that shares code 1 is a candidate, with CA and US first.
                        result = new String[]{"CA", "US", "AG", "AI", "AS", "BB", "BM", "BS", "DM", "DO", "GD", "GU", "JM", "KN", "KY", "LC", "MP", "MS", "PR", "SX", "TC", "TT", "VC", "VG", "VI", "UM"};
                        break;
                    default:
                        // Other second digits read the three-digit area code after the '1', so
                        // "1876..." gives 876 and is looked up as JM. When nrEndIDX lies past the
                        // end of the number, nr stays -1 and the result is the empty array.
                        int nrEndIDX = secondIDX + 3;
                        int nr = -1;
                        if (nrEndIDX <= number.length()) {
                            nr = NumberUtil.parseInteger(number, secondIDX, nrEndIDX);
                        }
                        // A listed area code gives one territory, so "1242..." yields BS. An
                        // unlisted one such as 212 gives the empty array, so "1212..." yields no
                        // candidates at all, not this shared list.
                        result = countryCodesFor01(nr);
                }
                break;
            case '2':
                switch (second) {
                    case '0':
                        result = new String[]{"EG"};
                        break;
                    case '7':
                        result = new String[]{"ZA"};
                        break;
                    // '8' and a missing second digit leave the result empty without asking
                    // countryCodesFor02, so numbers beginning "28" never match.
                    case '8':
                    case ' ':
                        break;
                    default:
                        // code holds the second and third digits, so "2125..." gives 12 and
                        // countryCodesFor02 answers MA and EH, while "290" gives 90 for SH and TA.
                        result = countryCodesFor02(code);
                        break;
                }
                break;
            case '3':
                switch (second) {
                    case '0':
                        result = new String[]{"GR"};
                        break;
                    case '1':
                        result = new String[]{"NL"};
                        break;
                    case '2':
                        result = new String[]{"BE"};
                        break;
                    case '3':
                        result = new String[]{"FR"};
                        break;
                    case '4':
                        result = new String[]{"ES"};
                        break;
                    case '6':
                        result = new String[]{"HU"};
                        break;
                    case '9':
                        // both italy and vatican
                        result = new String[]{"IT", "VA"};
                        break;
                    case ' ':
                        // A lone "3" matches nothing.
                        break;
                    default:
                        // Second digits 5, 7 and 8 reach here. For example, "358" gives 58 for FI
                        // and AX, and "370" gives 70 for LT.
                        result = countryCodesFor03(code);
                        break;
                }
                break;
            case '4':
                switch (second) {
                    case '0':
                        result = new String[]{"RO"};
                        break;
                    case '1':
                        result = new String[]{"CH"};
                        break;
                    case '3':
                        result = new String[]{"AT"};
                        break;
                    case '4':
                        // uk, guernsey, isle of man, jersey
                        result = new String[]{"UK", "GG", "IM", "JE"};
                        break;
                    case '5':
                        result = new String[]{"DK"};
                        break;
                    case '6':
                        result = new String[]{"SE"};
                        break;
                    case '7':
                        // norway, svalbard and jan mayen, bouvet island
                        result = new String[]{"NO", "SJ", "BV"};
                        break;
                    case '8':
                        result = new String[]{"PL"};
                        break;
                    case '9':
                        result = new String[]{"DE"};
                        break;
                    case ' ':
                        // A lone "4" matches nothing.
                        break;
                    default:
                        // Only a second digit of '2', or a non-digit, reaches here, since every
                        // other digit has its own case. So only "420", "421" and "423" can match.
                        result = countryCodesFor04(code);
                        break;
                }
                break;
            case '5':
                switch (second) {
                    case '1':
                        result = new String[]{"PE"};
                        break;
                    case '2':
                        result = new String[]{"MX"};
                        break;
                    case '3':
                        result = new String[]{"CU"};
                        break;
                    case '4':
                        result = new String[]{"AR"};
                        break;
                    case '5':
                        result = new String[]{"BR"};
                        break;
                    case '6':
                        result = new String[]{"CL"};
                        break;
                    case '7':
                        result = new String[]{"CO"};
                        break;
                    case '8':
                        result = new String[]{"VE"};
                        break;
                    case ' ':
                        // A lone "5" matches nothing.
                        break;
                    default:
                        // Second digits 0 and 9 reach here. "500" to "509" become 0 to 9, and
                        // "590" to "599" become 90 to 99.
                        result = countryCodesFor05(code);
                        break;
                }
                break;
            case '6':
                switch (second) {
                    case '0':
                        result = new String[]{"MY"};
                        break;
                    case '1':
                        result = new String[]{"AU", "CX", "CC"};
                        break;
                    case '2':
                        result = new String[]{"ID"};
                        break;
                    case '3':
                        result = new String[]{"PH"};
                        break;
                    case '4':
                        result = new String[]{"NZ", "PN"};
                        break;
                    case '5':
                        result = new String[]{"SG"};
                        break;
                    case '6':
                        result = new String[]{"TH"};
                        break;
                    case ' ':
                        break;
                    default:
                        // Second digits 7, 8 and 9 reach here, giving keys 70 to 99 for
                        // countryCodesFor06. For example, "679" gives 79 for FJ.
                        result = countryCodesFor06(code);
                        break;
                }
                break;
            case '7':
                // Every digit and the blank have a case, and there is no default. So only a
                // non-digit second character leaves the result empty, and the third digit is never
                // read after a leading 7.
                switch (second) {
                    case '6':
                    case '7':
                        result = new String[]{"KZ"};
                        break;
                    case '3':
                    case '4':
                    case '8':
                    case '9':
                        result = new String[]{"RU"};
                        break;
                    case '0':
                    case '1':
                    case '2':
                    case '5':
                    case ' ':
                        result = new String[]{"RU", "KZ"};
                        break;
                }
                break;
            case '8':
                switch (second) {
                    case '1':
                        result = new String[]{"JP"};
                        break;
                    case '2':
                        result = new String[]{"KR"};
                        break;
                    case '3':
                        // "83" has a case of its own that assigns nothing, so it yields the empty
                        // array.
                        break;
                    case '4':
                        result = new String[]{"VN"};
                        break;
                    case '6':
                        result = new String[]{"CN"};
                        break;
                    case '9':
                    case ' ':
                        break;
                    default:
                        // Second digits 0, 5, 7 and 8 reach countryCodesFor08. "808" gives 8 and
                        // "800" gives 0, and both are listed there.
                        result = countryCodesFor08(code);
                        break;
                }
                break;
            case '9':
                switch (second) {
                    case '0':
                        // turkey and cyprus
                        result = new String[]{"TR", "CT"};
                        break;
                    case '1':
                        result = new String[]{"IN"};
                        break;
                    case '2':
                        result = new String[]{"PK"};
                        break;
                    case '3':
                        result = new String[]{"AF"};
                        break;
                    case '4':
                        result = new String[]{"LK"};
                        break;
                    case '5':
                        result = new String[]{"MM"};
                        break;
                    case '8':
                        result = new String[]{"IR"};
                        break;
                    case ' ':
                        break;
                    default:
                        // Second digits 6, 7 and 9 reach here. For example, "971" gives 71 for AE,
                        // and "998" gives 98 for UZ.
                        result = countryCodesFor09(code);
                        break;
                }
                break;
        }
        return result;
    }

    /**
     * Maps the three-digit area code after a leading 1 to a single territory. The value -1, used
     * when fewer than three digits follow, and any unlisted code both give the empty array. The
     * mapping is many-to-one: 809, 829 and 849 all give DO, and 787 and 939 both give PR.
     */
    private static String[] countryCodesFor01(int code) {
        String[] result = ArrayUtil.EMPTY_STRING_ARRAY;
        switch (code) {
            case 242:
                result = new String[]{"BS"};
                break;
            case 246:
                result = new String[]{"BB"};
                break;
            case 264:
                result = new String[]{"AI"};
                break;
            case 268:
                result = new String[]{"AG"};
                break;
            case 284:
                result = new String[]{"VG"};
                break;
            case 340:
                result = new String[]{"VI"};
                break;
            case 345:
                result = new String[]{"KY"};
                break;
            case 441:
                result = new String[]{"BM"};
                break;
            case 473:
                result = new String[]{"GD"};
                break;
            case 758:
                result = new String[]{"LC"};
                break;
            case 649:
                result = new String[]{"TC"};
                break;
            case 658:
                result = new String[]{"JM"};
                break;
            case 664:
                result = new String[]{"MS"};
                break;
            case 670:
                result = new String[]{"MP"};
                break;
            case 671:
                result = new String[]{"GU"};
                break;
            case 684:
                result = new String[]{"AS"};
                break;
            case 721:
                result = new String[]{"SX"};
                break;
            case 767:
                result = new String[]{"DM"};
                break;
            case 784:
                result = new String[]{"VC"};
                break;
            case 787:
                result = new String[]{"PR"};
                break;
            case 809:
                result = new String[]{"DO"};
                break;
            case 829:
                result = new String[]{"DO"};
                break;
            case 849:
                result = new String[]{"DO"};
                break;
            case 868:
                result = new String[]{"TT"};
                break;
            case 869:
                result = new String[]{"KN"};
                break;
            case 876:
                result = new String[]{"JM"};
                break;
            case 939:
                result = new String[]{"PR"};
                break;
        }
        return result;
    }

    /**
     * Keys are the second and third digits after a leading '2', read as one number, so case 54
     * answers "254" with KE. 59 has no case and gives the empty array. Keys 70 to 89 are never
     * passed in, because a second digit of 7 or 8 is decided in countryCodesFor.
     */
    private static String[] countryCodesFor02(int code) {
        String[] result = ArrayUtil.EMPTY_STRING_ARRAY;
        switch (code) {
            case 11:
                result = new String[]{"SS"};
                break;
            case 12:
                result = new String[]{"MA", "EH"};
                break;
            case 13:
                result = new String[]{"DZ"};
                break;
            case 16:
                result = new String[]{"TN"};
                break;
            case 18:
                result = new String[]{"LY"};
                break;
            case 20:
                result = new String[]{"GM"};
                break;
            case 21:
                result = new String[]{"SN"};
                break;
            case 22:
                result = new String[]{"MR"};
                break;
            case 23:
                result = new String[]{"ML"};
                break;
            case 24:
                result = new String[]{"GN"};
                break;
            case 25:
                result = new String[]{"CI"};
                break;
            case 26:
                result = new String[]{"BF"};
                break;
            case 27:
                result = new String[]{"NE"};
                break;
            case 28:
                result = new String[]{"TG"};
                break;
            case 29:
                result = new String[]{"BJ"};
                break;
            case 30:
                result = new String[]{"MU"};
                break;
            case 31:
                result = new String[]{"LR"};
                break;
            case 32:
                result = new String[]{"SL"};
                break;
            case 33:
                result = new String[]{"GH"};
                break;
            case 34:
                result = new String[]{"NG"};
                break;
            case 35:
                result = new String[]{"TD"};
                break;
            case 36:
                result = new String[]{"CF"};
                break;
            case 37:
                result = new String[]{"CM"};
                break;
            case 38:
                result = new String[]{"CV"};
                break;
            case 39:
                result = new String[]{"ST"};
                break;
            case 40:
                result = new String[]{"GQ"};
                break;
            case 41:
                result = new String[]{"GA"};
                break;
            case 42:
                result = new String[]{"CG"};
                break;
            case 43:
                result = new String[]{"CD"};
                break;
            case 44:
                result = new String[]{"AO"};
                break;
            case 45:
                result = new String[]{"GW"};
                break;
            case 46:
                result = new String[]{"IO"};
                break;
            case 47:
                result = new String[]{"AC"};
                break;
            case 48:
                result = new String[]{"SC"};
                break;
            case 49:
                result = new String[]{"SD"};
                break;
            case 50:
                result = new String[]{"RW"};
                break;
            case 51:
                result = new String[]{"ET"};
                break;
            case 52:
                result = new String[]{"SO"};
                break;
            case 53:
                result = new String[]{"DJ"};
                break;
            case 54:
                result = new String[]{"KE"};
                break;
            case 55:
                result = new String[]{"TZ"};
                break;
            case 56:
                result = new String[]{"UG"};
                break;
            case 57:
                result = new String[]{"BI"};
                break;
            case 58:
                result = new String[]{"MZ"};
                break;
            case 60:
                result = new String[]{"ZM"};
                break;
            case 61:
                result = new String[]{"MG"};
                break;
            case 62:
                result = new String[]{"RE", "YT", "TF" /*French Southern and Antarctic Lands*/};
                break;
            case 63:
                result = new String[]{"ZW"};
                break;
            case 64:
                result = new String[]{"NA"};
                break;
            case 65:
                result = new String[]{"MW"};
                break;
            case 66:
                result = new String[]{"LS"};
                break;
            case 67:
                result = new String[]{"BW"};
                break;
            case 68:
                result = new String[]{"SZ"};
                break;
            case 69:
                result = new String[]{"KM"};
                break;
            case 90:
                // Saint Helena, Ascension and Tristan da Cunha.
                result = new String[]{"SH", "TA"};
                break;
            case 91:
                result = new String[]{"ER"};
                break;
            case 97:
                result = new String[]{"AW"};
                break;
            case 98:
                result = new String[]{"FO"};
                break;
            case 99:
                result = new String[]{"GL"};
                break;
        }
        return result;
    }

    /**
     * Keys are the two digits after a leading '3' and are reached only for second digits 5, 7 and
     * 8. For example, case 80 answers "380" with UA, while 84 has no case and gives the empty
     * array.
     */
    private static String[] countryCodesFor03(int code) {
        String[] result = ArrayUtil.EMPTY_STRING_ARRAY;
        switch (code) {
            case 50:
                result = new String[]{"GI"};
                break;
            case 51:
                result = new String[]{"PT"};
                break;
            case 52:
                result = new String[]{"LU"};
                break;
            case 53:
                result = new String[]{"IE"};
                break;
            case 54:
                result = new String[]{"IS"};
                break;
            case 55:
                result = new String[]{"AL"};
                break;
            case 56:
                result = new String[]{"MT"};
                break;
            case 57:
                result = new String[]{"CY"};
                break;
            case 58:
                result = new String[]{"FI", "AX"};
                break;
            case 59:
                result = new String[]{"BG"};
                break;
            case 70:
                result = new String[]{"LT"};
                break;
            case 71:
                result = new String[]{"LV"};
                break;
            case 72:
                result = new String[]{"EE"};
                break;
            case 73:
                result = new String[]{"MD"};
                break;
            case 74:
                // Armenia and Nagorno-Karabakh Republic
                result = new String[]{"AM", "QN"};
                break;
            case 75:
                result = new String[]{"BY"};
                break;
            case 76:
                result = new String[]{"AD"};
                break;
            case 77:
                result = new String[]{"MC"};
                break;
            case 78:
                result = new String[]{"SM"};
                break;
            case 79:
                result = new String[]{"VA"};
                break;
            case 80:
                result = new String[]{"UA"};
                break;
            case 81:
                result = new String[]{"RS"};
                break;
            case 82:
                result = new String[]{"ME"};
                break;
            case 83:
                result = new String[]{"XK"};
                break;
            case 85:
                result = new String[]{"HR"};
                break;
            case 86:
                result = new String[]{"SI"};
                break;
            case 87:
                result = new String[]{"BA"};
                break;
            case 88:
                result = new String[]{"EU"};
                break;
            case 89:
                result = new String[]{"MK"};
                break;
        }
        return result;
    }

    /**
     * Only three keys exist, and all are reached through a second digit of '2'. Any other pair,
     * such as "422", gives the empty array.
     */
    private static String[] countryCodesFor04(int code) {
        String[] result = ArrayUtil.EMPTY_STRING_ARRAY;
        switch (code) {
            case 20:
                result = new String[]{"CZ"};
                break;
            case 21:
                result = new String[]{"SK"};
                break;
            case 23:
                result = new String[]{"LI"};
                break;
        }
        return result;
    }

    /**
     * The two digits after the leading '5' are parsed as one number and lose any leading zero. So
     * keys 0 to 9 stand for "500" to "509", and 90 to 99 stand for "590" to "599".
     */
    private static String[] countryCodesFor05(int code) {
        String[] result = ArrayUtil.EMPTY_STRING_ARRAY;
        switch (code) {
            case 0:
                result = new String[]{"FK", "GS" /*South Georgia & the South Sandwich Is.*/};
                break;
            case 1:
                result = new String[]{"BZ"};
                break;
            case 2:
                result = new String[]{"GT"};
                break;
            case 3:
                result = new String[]{"SV"};
                break;
            case 4:
                result = new String[]{"HN"};
                break;
            case 5:
                result = new String[]{"NI"};
                break;
            case 6:
                result = new String[]{"CR"};
                break;
            case 7:
                result = new String[]{"PA"};
                break;
            case 8:
                result = new String[]{"PM"};
                break;
            case 9:
                result = new String[]{"HT"};
                break;
            case 90:
                // Guadeloupe, Saint Barthélemy, and Saint Martin
                result = new String[]{"GP", "BL", "MF"};
                break;
            case 91:
                result = new String[]{"BO"};
                break;
            case 92:
                result = new String[]{"GY"};
                break;
            case 93:
                result = new String[]{"EC"};
                break;
            case 94:
                result = new String[]{"GF"};
                break;
            case 95:
                result = new String[]{"PY"};
                break;
            case 96:
                result = new String[]{"MQ"};
                break;
            case 97:
                result = new String[]{"SR"};
                break;
            case 98:
                result = new String[]{"UY"};
                break;
            case 99:
                // Caribbean Netherlands and Curaçao
                result = new String[]{"BQ", "CW"};
                break;
        }
        return result;
    }

    /**
     * Keys are the two digits after a leading '6', reached for second digits 7, 8 and 9. 72
     * returns three territories at once. 71, 84 and 93 to 99 have no case and give the empty
     * array.
     */
    private static String[] countryCodesFor06(int code) {
        String[] result = ArrayUtil.EMPTY_STRING_ARRAY;
        switch (code) {
            case 70:
                result = new String[]{"TL"};
                break;
            case 72:
                result = new String[]{"NF", "AQ" /*Antarctica*/, "HM" /*Heard Island and the McDonald Islands*/};
                break;
            case 73:
                result = new String[]{"BN"};
                break;
            case 74:
                result = new String[]{"NR"};
                break;
            case 75:
                result = new String[]{"PG"};
                break;
            case 76:
                result = new String[]{"TO"};
                break;
            case 77:
                result = new String[]{"SB"};
                break;
            case 78:
                result = new String[]{"VU"};
                break;
            case 79:
                result = new String[]{"FJ"};
                break;
            case 80:
                result = new String[]{"PW"};
                break;
            case 81:
                result = new String[]{"WF"};
                break;
            case 82:
                result = new String[]{"CK"};
                break;
            case 83:
                result = new String[]{"NU"};
                break;
            case 85:
                result = new String[]{"WS"};
                break;
            case 86:
                result = new String[]{"KI"};
                break;
            case 87:
                result = new String[]{"NC"};
                break;
            case 88:
                result = new String[]{"TV"};
                break;
            case 89:
                result = new String[]{"PF"};
                break;
            case 90:
                result = new String[]{"TK"};
                break;
            case 91:
                result = new String[]{"FM"};
                break;
            case 92:
                result = new String[]{"MH"};
                break;
        }
        return result;
    }

    /**
     * Keys cover "800", "808" and codes beginning "85", "87" and "88". 0 stands for "800" and 8
     * for "808". Several results begin with X and stand for services, not places, as the notes
     * beside them say, so callers expecting a geographic territory must allow for them.
     */
    private static String[] countryCodesFor08(int code) {
        String[] result = ArrayUtil.EMPTY_STRING_ARRAY;
        switch (code) {
            case 0:
                result = new String[]{"XT"}; // international premium rate telephony
                break;
            case 50:
                result = new String[]{"KP"};
                break;
            case 52:
                result = new String[]{"HK"};
                break;
            case 53:
                result = new String[]{"MO"};
                break;
            case 55:
                result = new String[]{"KH"};
                break;
            case 56:
                result = new String[]{"LA"};
                break;
            case 70:
                result = new String[]{"XN"}; // satellite
                break;
            case 78:
                result = new String[]{"XP"}; // shared number services
                break;
            case 80:
                result = new String[]{"BD"};
                break;
            case 81:
                result = new String[]{"XG"}; // UAN
                break;
            case 82:
                result = new String[]{"XY"}; // telephony for disaster relief
                break;
            case 83:
                result = new String[]{"XV"};
                break;
            case 86:
                result = new String[]{"TW"};
                break;
            case 88:
                result = new String[]{"XD"}; // international networks
                break;
            case 8:
                result = new String[]{"XS"}; // GSM
                break;
        }
        return result;
    }

    /**
     * Keys are the two digits after a leading '9', reached for second digits 6, 7 and 9. "976"
     * gives 76 for MN. 69, 78, 90, 97 and 99 have no case and give the empty array.
     */
    private static String[] countryCodesFor09(int code) {
        String[] result = ArrayUtil.EMPTY_STRING_ARRAY;
        switch (code) {
            case 60:
                result = new String[]{"MV"};
                break;
            case 61:
                result = new String[]{"LB"};
                break;
            case 62:
                result = new String[]{"JO"};
                break;
            case 63:
                result = new String[]{"SY"};
                break;
            case 64:
                result = new String[]{"IQ"};
                break;
            case 65:
                result = new String[]{"KW"};
                break;
            case 66:
                result = new String[]{"SA"};
                break;
            case 67:
                result = new String[]{"YE"};
                break;
            case 68:
                result = new String[]{"OM"};
                break;
            case 70:
                result = new String[]{"PS"};
                break;
            case 71:
                result = new String[]{"AE"};
                break;
            case 72:
                result = new String[]{"IL"};
                break;
            case 73:
                result = new String[]{"BH"};
                break;
            case 74:
                result = new String[]{"QA"};
                break;
            case 75:
                result = new String[]{"BT"};
                break;
            case 76:
                result = new String[]{"MN"};
                break;
            case 77:
                result = new String[]{"NP"};
                break;
            case 79:
                result = new String[]{"XR"}; // radio paging services
                break;
            case 91:
                result = new String[]{"XC"}; // computer data network
                break;
            case 92:
                result = new String[]{"TJ"};
                break;
            case 93:
                result = new String[]{"TM"};
                break;
            case 94:
                result = new String[]{"AZ"};
                break;
            case 95:
                result = new String[]{"GE"};
                break;
            case 96:
                result = new String[]{"KG"};
                break;
            case 98:
                result = new String[]{"UZ"};
                break;
        }
        return result;
    }

}
