/*
 * Checks countryCodesFor and the reading of an RFC 3966 tel URI. RS must be found for a number
 * starting 381, and LC for one starting 1758, which lies inside the shared +1 prefix.
 */
package de.evtevo.jm.net.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Locale;

public class PhoneUtilTest {

    @Test
    public void callingCodesGiveTheirCountries() {
        assertArrayEquals(new String[] {"RS"}, PhoneUtil.countryCodesFor("381112345", 0));
        assertArrayEquals(new String[] {"LC"}, PhoneUtil.countryCodesFor("17584521234", 0));
    }

    @Test
    public void anRfc3966NumberWithoutDashesIsANumber() {
        // phoneNumberFor is stubbed to return null, so the test relies on phoneNumberForRfc3966
        // alone to read the tel URI.
        PhoneNumberManager numbers = new PhoneNumberManager(Locale.GERMANY) {
            @Override
            public PhoneSubscriberNumber phoneNumberFor(String number, String name) {
                return null;
            }
        };
        PhoneSubscriberNumber number = numbers.phoneNumberForRfc3966("tel:+493012345", "Office");
        // The expected format has a space after the plus sign and keeps the digits together.
        assertEquals("+ 493012345", PhoneNumberManager.formattedPhoneNumber(number));
    }
}
