/*
 * Drives MainActivity's sign-up form under Robolectric against HaydiStubServer and checks where
 * the app goes next. fillForm fills the form; the tests then click btnKayit and read the started
 * intent, the PrefsStore user map and the growth of HaydiStubServer.OUTBOX. OUTBOX is static and
 * shared by every test, so each count is taken from its size just before the click, not from zero.
 * Other tests change ShadowBuild before setup to reach the device checks, or save a user in
 * PrefsStore first to check how a stored user is routed.
 */
package tr.gov.norvimex.haydi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import app.PrefsStore;
import stub.HaydiStubServer;
import tr.gov.norvimex.haydi.HaydiTestRunner;
import tr.gov.norvimex.haydi.R;

@RunWith(HaydiTestRunner.class)
public class MainActivityTest
{
    /**
     * Sets up a new MainActivity and fills edtAd, edtSoyad, edtDogumYili and edtCepTel with fixed
     * values. Only edtKimlikNo comes from the caller, so a test can pass "" to leave exactly one
     * field blank.
     */
    private MainActivity fillForm(String kimlikNo)
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((EditText) activity.findViewById(R.id.edtAd)).setText("Ayşe");
        ((EditText) activity.findViewById(R.id.edtSoyad)).setText("Yılmaz");
        ((EditText) activity.findViewById(R.id.edtKimlikNo)).setText(kimlikNo);
        ((EditText) activity.findViewById(R.id.edtDogumYili)).setText("1990");
        ((EditText) activity.findViewById(R.id.edtCepTel)).setText("05551112233");
        return activity;
    }

    @Test
    public void newUserSignsUpAndWaitsForSms() throws Exception
    {
        MainActivity activity = fillForm("12345678901");
        // The test expects this tick to come back as anketeKatilacakMi "Evet" in the saved user.
        activity.findViewById(R.id.AnketBox).performClick();
        int sent = HaydiStubServer.OUTBOX.size();
        activity.findViewById(R.id.btnKayit).performClick();

        // waitFor polls until an activity start is queued. peek leaves that start in the queue, so
        // the next line can still take it with getNextStartedActivity.
        HaydiTestRunner.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(SmsDogrulaActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        PrefsStore prefs = new PrefsStore(activity);
        HashMap user = prefs.getUserMap();
        assertTrue(prefs.isLoggedIn() && prefs.isWaitingForSms());
        // kisiId comes from the server's answer. HaydiStubServer numbers people from the size of
        // its store, for example "1" for the first, and the number depends on earlier tests, so
        // only non-emptiness is checked.
        assertFalse(((String) user.get("kisiId")).isEmpty());
        assertEquals("12345678901", user.get("kimlikNo"));
        assertEquals("Evet", user.get("anketeKatilacakMi"));
        // Exactly one SMS is queued. Its first element is the phone typed into edtCepTel, because
        // HaydiStubServer stores each SMS as {phone, text}.
        assertEquals(sent + 1, HaydiStubServer.OUTBOX.size());
        assertEquals("05551112233", HaydiStubServer.OUTBOX.get(sent)[0]);
    }

    @Test
    public void emptyFieldIsRefusedAndNothingSent() throws Exception
    {
        MainActivity activity = fillForm("");
        int sent = HaydiStubServer.OUTBOX.size();
        activity.findViewById(R.id.btnKayit).performClick();
        // The pause gives a request that should not have been sent time to reach the server, so
        // the OUTBOX check below cannot pass only because it ran too early.
        Thread.sleep(500);
        HaydiTestRunner.waitFor(() -> true);

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(sent, HaydiStubServer.OUTBOX.size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void compromisedDeviceIsRefused()
    {
        // The tag is set before setupActivity, so the device already carries it when the activity
        // is created.
        ShadowBuild.setTags("test-keys");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // A missing btnKayit shows the form is never put on screen for such a device, so there is
        // nothing to register with.
        assertNull(activity.findViewById(R.id.btnKayit));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void deviceWhoseProductHasLdIsNotTakenForEmulator()
    {
        // "shieldtablet" contains "ld" inside "shield". The form must still appear, so emulator
        // detection must not match on that substring.
        ShadowBuild.setProduct("shieldtablet");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertNotNull(activity.findViewById(R.id.btnKayit));
    }

    /**
     * An unverified saved user is expected to be sent to SmsDogrulaActivity, and a verified one to
     * YardimIsteActivity. Each setupActivity creates a fresh activity; the only state the two
     * checks share is the prefs.
     */
    @Test
    public void storedUserIsRoutedOn()
    {
        PrefsStore prefs = new PrefsStore(RuntimeEnvironment.getApplication());
        prefs.saveUser("Ali", "Kaya", "11111111111", "1980", "05550000000", "7", "Hayır");
        Intent next = shadowOf(Robolectric.setupActivity(MainActivity.class)).getNextStartedActivity();
        assertEquals(SmsDogrulaActivity.class.getName(), next.getComponent().getClassName());

        // On the same prefs, saveVerifiedUser is expected to end the waiting-for-SMS state, so the
        // second launch routes past verification.
        prefs.saveVerifiedUser("Ali", "Kaya", "11111111111", "1980", "05550000000", "7");
        next = shadowOf(Robolectric.setupActivity(MainActivity.class)).getNextStartedActivity();
        assertEquals(YardimIsteActivity.class.getName(), next.getComponent().getClassName());
    }
}
