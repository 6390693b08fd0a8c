/*
 * Receives incoming SMS and forwards a digit code through LocalBroadcastManager, which reaches
 * only receivers inside this app.
 */
package tr.gov.norvimex.haydi.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes the first run of digits of an incoming SMS and hands it to SmsDogrulaActivity through the
 * local "otp" broadcast, whose "message" extra fills the code field.
 */
public class SmsReceiver extends BroadcastReceiver
{
    /**
     * find takes the leftmost run, so in the text "code 4821 valid 5 minutes" the result is 4821.
     */
    private static final Pattern CODE = Pattern.compile("\\d+");

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // A long SMS can arrive as several parts, and each part is searched separately, in order.
        for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent))
        {
            Matcher matcher = CODE.matcher(sms.getMessageBody());
            if (matcher.find())
            {
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("otp").putExtra("message", matcher.group()));
                // Stops at the first part that contains digits, so each received intent sends at
                // most one broadcast.
                return;
            }
        }
    }
}
