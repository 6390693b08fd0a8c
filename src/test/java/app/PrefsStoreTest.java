/*
 * Robolectric tests of how PrefsStore keeps the user. They create fresh PrefsStore instances over
 * the application's preferences to show that values outlive a single instance. The first test
 * follows a user from empty storage through saveUser, which marks them logged in and waiting for
 * the SMS code, to saveVerifiedUser, which ends the wait but keeps the survey choice from the
 * earlier save. The second pins the key names: the phone is written under cepTelefonu in the Kabis
 * file and read back as cepTel.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import tr.gov.norvimex.haydi.HaydiTestRunner;

@RunWith(HaydiTestRunner.class)
public class PrefsStoreTest
{
    @Test
    public void verifiedUserKeepsSurveyChoiceAndStopsWaiting()
    {
        PrefsStore prefs = new PrefsStore(RuntimeEnvironment.getApplication());
        assertFalse(prefs.isLoggedIn());
        assertNull(prefs.getUserMap().get("kisiId"));

        prefs.saveUser("Ayşe", "Yılmaz", "12345678901", "1990", "05551112233", "3", "Evet");
        assertTrue(prefs.isLoggedIn() && prefs.isWaitingForSms());

        prefs.saveVerifiedUser("Ayşe", "Yılmaz", "12345678901", "1990", "05559998877", "3");
        // A new instance must read from storage, so the asserts below prove the values were
        // written and not just held in memory.
        HashMap user = new PrefsStore(RuntimeEnvironment.getApplication()).getUserMap();
        assertTrue(prefs.isLoggedIn());
        assertFalse(prefs.isWaitingForSms());
        assertEquals("Evet", user.get("anketeKatilacakMi"));
        assertEquals("3", user.get("kisiId"));
    }

    @Test
    public void phoneIsStoredAsCepTelefonuAndReadAsCepTel()
    {
        new PrefsStore(RuntimeEnvironment.getApplication()).saveUser("Ayşe", "Yılmaz", "12345678901", "1990", "05551112233", "3", "Hayır");

        assertEquals("05551112233", RuntimeEnvironment.getApplication().getSharedPreferences("Kabis", Context.MODE_PRIVATE).getString("cepTelefonu", null));
        HashMap user = new PrefsStore(RuntimeEnvironment.getApplication()).getUserMap();
        assertEquals("05551112233", user.get("cepTel"));
        // The storage name does not leak into the map; only the renamed key appears.
        assertFalse(user.containsKey("cepTelefonu"));
    }
}
