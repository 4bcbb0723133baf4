/*
 * Checks how UserManager ties names to phone numbers. The same name with the same number, even
 * with spaces around the name, gives back the same User. The same name with another number throws
 * ConcurrentIdException and keeps the first number. Numbers come back in the manager's formatted
 * form.
 */
package de.evtevo.pia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import de.evtevo.jm.id.ConcurrentIdException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

    @Test
    public void aNameKeepsItsNumber() {
        UserManager users = new UserManager(Locale.GERMANY);
        User anna = users.userFor("+49 170 1234567", "Anna");
        // Surrounding spaces are ignored: " Anna " finds the User made for "Anna".
        assertSame(anna, users.userFor("+49 170 1234567", " Anna "));
        try {
            users.userFor("+49 170 7654321", "Anna");
            fail("a second number for Anna");
        } catch (ConcurrentIdException expected) {
            // the add dialog shows the conflict
        }
        assertEquals(anna.number(), users.currentUserByName("Anna").number());
    }

    @Test
    public void aNumberKeepsTheZerosOfItsLastGroup() {
        UserManager users = new UserManager(Locale.US);
        // Both numbers carry a + country code, so the US locale does not decide their country. The
        // expected form has a space after "+", and the last group keeps its zeros, as in "0000".
        assertEquals("+ 1 212 555 0142", users.userFor("+1 212 555 0142", "NY Office").number());
        assertEquals("+ 54 11 4321 0000", users.userFor("+54 11 4321 0000", "Buenos Aires").number());
    }
}
