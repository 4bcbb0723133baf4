/*
 * Tests DataStore with a fresh instance for each test. JUnit runs the rule's before() ahead of
 * @Before, so instanceFor builds a new store for the test's application. One test stores a
 * UserManager under a key and reads it back with its user and location. The other shows that
 * reading a key that was never stored throws IllegalStateException.
 */
package de.evtevo.pia.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import de.evtevo.jm.geo.FixLocationInfo;
import de.evtevo.pia.PiaTesting;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    private DataStore store;

    @Rule
    public final PiaTesting.DataStoreReset dataStoreReset = new PiaTesting.DataStoreReset();

    @Before
    public void newStore() {
        Context context = RuntimeEnvironment.getApplication();
        store = DataStore.instanceFor(context);
    }

    @Test
    public void storedUserManagerComesBackWithItsUser() {
        UserManager manager = new UserManager(Locale.GERMANY);
        User anna = manager.userFor("+49 170 1234567", "Anna");
        anna.currentLocation(new FixLocationInfo(52.52, 13.405, "PIA: Anna", "Berlin", 1_765_000_000_000L));
        store.store("Pia.pum", manager, true);

        // The object read back is a new one from storage, so its user is found by name rather than
        // by identity.
        UserManager read = (UserManager) store.storedSerializable("Pia.pum");

        User back = read.currentUserByName("Anna");
        assertNotNull(back);
        assertEquals(anna.number(), back.number());
        // Compared with equals, so this checks that the location came back with the same content.
        assertEquals(anna.currentLocation(), back.currentLocation());
    }

    @Test(expected = IllegalStateException.class)
    public void keyNeverStoredFailsAsStoreFailureCallersCatch() {
        store.storedSerializable("Pia.lvm");
    }
}
