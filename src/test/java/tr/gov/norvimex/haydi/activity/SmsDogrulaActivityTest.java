/*
 * Tests SmsDogrulaActivity against HaydiStubServer. Before each test, a person is registered
 * through ApiClient with the KisiKaydiOlustur call and saved to PrefsStore with the returned
 * kisiId, and the SMS the server queued for that person is kept in sms. Tests then type or receive
 * a code, press the verify or resend button, and read back the alert text, the started activity
 * and PrefsStore. The expected code is read from the queued SMS text, so no test depends on the
 * random code the server draws.
 */
package tr.gov.norvimex.haydi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsMessage;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import api.ApiClient;
import app.PrefsStore;
import callback.Callback;
import json.JsonMapper;
import stub.HaydiStubServer;
import tr.gov.norvimex.haydi.HaydiTestRunner;
import tr.gov.norvimex.haydi.R;
import tr.gov.norvimex.haydi.entity.KisiKaydiCevap;
import tr.gov.norvimex.haydi.entity.KisiKaydiIstek;
import tr.gov.norvimex.haydi.entity.TekrarSmsIstek;

@RunWith(HaydiTestRunner.class)
public class SmsDogrulaActivityTest
{
    /**
     * The last SMS HaydiStubServer queued for the signed-up person, as {phone, text}.
     */
    private String[] sms;
    private SmsDogrulaActivity activity;

    /** Signs up through the stand-in and stores the user as MainActivity does. */
    @Before
    public void signUp() throws Exception
    {
        // A one-slot array lets the anonymous callback hand the answer back; it cannot assign a
        // local variable directly.
        String[] answer = new String[1];
        new ApiClient(RuntimeEnvironment.getApplication()).sendRequest(new KisiKaydiIstek("Can", "Demir", "22222222222", "1985", "05552223344"), "KisiKaydiOlustur", new Callback()
        {
            public void onResult(String data) { answer[0] = data; }

            public void onStatus(int statusCode) { }
        });
        HaydiTestRunner.waitFor(() -> answer[0] != null);
        KisiKaydiCevap cevap = (KisiKaydiCevap) new JsonMapper().fromJson(answer[0], KisiKaydiCevap.class);
        // The kisiId saved here is the one the server just issued, so the activity's verify
        // request names a person the server knows.
        new PrefsStore(RuntimeEnvironment.getApplication()).saveUser("Can", "Demir", "22222222222", "1985", "05552223344", cevap.getKisiId(), "Evet");
        // Read as the last entry right after sign-up, because KisiKaydiOlustur queues exactly one
        // SMS for this person.
        sms = HaydiStubServer.OUTBOX.get(HaydiStubServer.OUTBOX.size() - 1);
        // The permission is granted before setup so the activity does not ask for it.
        // asksForSmsPermissionWhenMissing denies it again to reach the other branch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        activity = Robolectric.setupActivity(SmsDogrulaActivity.class);
    }

    private String sentCode()
    {
        // Removes every non-digit from the SMS text, leaving only the code: for example, "Haydi
        // doğrulama kodunuz: 042517" gives "042517". This works only while the text holds no other
        // digits.
        return sms[1].replaceAll("\\D", "");
    }

    /**
     * Types the code, presses smsDogrula, and waits until either an activity start or an alert
     * appears. Returns the alert message, or null when no alert was shown; rightCodeVerifiesUser
     * treats that null as success.
     */
    private String verify(String code) throws Exception
    {
        ((EditText) activity.findViewById(R.id.edtSms)).setText(code);
        activity.findViewById(R.id.smsDogrula).performClick();
        HaydiTestRunner.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }

    @Test
    public void rightCodeVerifiesUser() throws Exception
    {
        assertNull(verify(sentCode()));
        assertEquals(YardimIsteActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        PrefsStore prefs = new PrefsStore(activity);
        assertTrue(prefs.isLoggedIn());
        assertFalse(prefs.isWaitingForSms());
    }

    @Test
    public void wrongCodeShowsServerMessage() throws Exception
    {
        // Picks a code certain to differ from the sent one. The server may draw any six digits, so
        // "000000" itself could be the right code.
        String wrong = sentCode().equals("000000") ? "111111" : "000000";
        // The expected text is the app's kayitFalse string, a space, and the server's mesaj, which
        // HaydiStubServer sets to "SMS kodu hatalı." on a mismatch.
        assertEquals(activity.getString(R.string.kayitFalse) + " SMS kodu hatalı.", verify(wrong));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(new PrefsStore(activity).isWaitingForSms());
    }

    @Test
    public void emptyCodeSendsNothing() throws Exception
    {
        // Spaces alone must count as empty. The kodGir alert is expected before anything is sent
        // and before any activity starts.
        assertEquals(activity.getString(R.string.kodGir), verify("  "));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void resendAfterCountdownSendsNewCode() throws Exception
    {
        assertFalse(activity.findViewById(R.id.btnTekrarSms).isEnabled());
        // Moves the main looper's clock five minutes ahead. The countdown must end within that
        // time for txtTimer to switch to tekrarSmsBilgi.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(activity.getString(R.string.tekrarSmsBilgi), ((TextView) activity.findViewById(R.id.txtTimer)).getText().toString());

        int sent = HaydiStubServer.OUTBOX.size();
        activity.findViewById(R.id.btnTekrarSms).performClick();
        HaydiTestRunner.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.basarili), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(sent + 1, HaydiStubServer.OUTBOX.size());
        // The new SMS must go to the same phone as the one sent at sign-up.
        assertEquals(sms[0], HaydiStubServer.OUTBOX.get(sent)[0]);
    }

    @Test
    public void reusedClientEndsEachRequestOnlyForItsOwnCaller() throws Exception
    {
        // One ApiClient sends two requests, one after the other, and each callback counts its
        // View.GONE statuses. Each caller must get exactly one, so the first request's end must
        // not be reported twice and must not reach the second caller.
        ApiClient client = new ApiClient(RuntimeEnvironment.getApplication());
        int[] ended = new int[2];
        for (int i = 0; i < 2; i++)
        {
            int caller = i;
            // Both fields are "0". HaydiStubServer numbers people from 1, so it answers "Kişi
            // bulunamadı." and sends no SMS; only the status calls matter here.
            client.sendRequest(new TekrarSmsIstek("0", "0"), "YenidenSmsGonderimiOlustur", new Callback()
            {
                public void onResult(String data) { }

                public void onStatus(int status) { if (status == View.GONE) ended[caller]++; }
            });
            // Waiting for this caller before the next loop keeps the two requests from
            // overlapping.
            HaydiTestRunner.waitFor(() -> ended[caller] > 0);
        }
        assertEquals(1, ended[0]);
        assertEquals(1, ended[1]);
    }

    @Test
    public void asksForSmsPermissionWhenMissing()
    {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECEIVE_SMS);
        SmsDogrulaActivity asking = Robolectric.setupActivity(SmsDogrulaActivity.class);

        assertEquals(101, shadowOf(asking).getLastRequestedPermission().requestCode);
        // Besides the request code, RECEIVE_SMS must be the first permission asked for.
        assertEquals(Manifest.permission.RECEIVE_SMS, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void incomingSmsFillsCode() throws Exception
    {
        // Encodes the queued SMS text with sms[0] as the address and no service centre.
        SmsMessage.SubmitPdu pdu = SmsMessage.getSubmitPdu(null, sms[0], sms[1], false);
        // encodedMessage starts without the service-centre length octet that a received 3GPP PDU
        // begins with. One zero byte is put in front, meaning no service centre address.
        byte[] withCenter = new byte[pdu.encodedMessage.length + 1];
        System.arraycopy(pdu.encodedMessage, 0, withCenter, 1, pdu.encodedMessage.length);
        // Uses the action and the "pdus" and "format" extras that an incoming SMS broadcast
        // carries.
        Intent received = new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{withCenter}).putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(received);
        HaydiTestRunner.waitFor(() -> ((EditText) activity.findViewById(R.id.edtSms)).length() > 0);

        // The code filled in from the SMS must equal the digits taken from the queued text.
        assertEquals(sentCode(), ((EditText) activity.findViewById(R.id.edtSms)).getText().toString());
    }
}
