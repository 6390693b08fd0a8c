/*
 * Runs the SMS code verification step and lets the user ask for the code again. onCreate binds the
 * views and starts a five-minute countdown, which keeps the resend button disabled. It loads the
 * stored user map from PrefsStore and asks for RECEIVE_SMS. If PrefsStore reports a logged-in user
 * who is not waiting for an SMS, it sends the user straight on to YardimIsteActivity. The verify
 * button posts kisiId, the typed code and kimlikNo as "SmsDogrula"; on success it saves the user
 * as verified and moves on. The resend button restarts the countdown and posts
 * "YenidenSmsGonderimiOlustur". While the screen is resumed, an "otp" local broadcast writes its
 * message into the code field.
 */
package tr.gov.norvimex.haydi.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.PrefsStore;

import api.ApiClient;

import callback.Callback;

import json.JsonMapper;

import tr.gov.norvimex.haydi.R;
import tr.gov.norvimex.haydi.entity.SmsDogrulaCevap;
import tr.gov.norvimex.haydi.entity.SmsDogrulaIstek;
import tr.gov.norvimex.haydi.entity.TekrarSmsCevap;
import tr.gov.norvimex.haydi.entity.TekrarSmsIstek;

public class SmsDogrulaActivity extends AppCompatActivity {
    TextView sayac, txthaklar;
    ImageView txtSms;
    Button button,btntekrarsms;
    EditText edtSms;
    String smsKodu, kisiId, kimlikNo;

    SmsDogrulaIstek smsDogrulaIstek;
    SmsDogrulaCevap smsDogrulaCevap;
    TekrarSmsIstek tekrarSmsIstek;
    TekrarSmsCevap tekrarSmsCevap;
    ApiClient apiClient;
    JsonMapper jsonMapper;
    AlertDialog alertDialog;
    private PrefsStore prefsStore;
    /**
     * User map read from PrefsStore in onCreate and reloaded on each verify attempt; tekrarSms and
     * the verify callback read whatever it holds at that moment.
     */
    HashMap mapp;
    Context context;
    Dialog dialog;
    Typeface tf;
    /**
     * The single countdown in use; startCountdown replaces it and onDestroy cancels it.
     */
    CountDownTimer ct;

    /**
     * Each call builds a new dialog and stores it in alertDialog; the OK button dismisses the
     * dialog the field refers to when the button is pressed.
     */
    private void showAlert(String title, String message) {
        alertDialog = new AlertDialog.Builder(SmsDogrulaActivity.this).create();
        alertDialog.setMessage(message);
        alertDialog.setTitle(title);
        alertDialog.setIcon(R.mipmap.logo_round);
        alertDialog.setCancelable(true);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.tamam), (dialog, which) -> alertDialog.dismiss());
        alertDialog.show();
    }

    /**
     * The wait dialog cannot be cancelled by the user, so it stays up until a result callback or a
     * catch block dismisses it through the dialog field.
     */
    private void showWaitDialog() {
        context = this;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setCancelable(false);
        dialog.show();
    }

    private void smsSend(){
        // Trimming makes a code of only spaces count as empty, which leads to the kodGir alert
        // instead of a request.
        smsKodu = edtSms.getText().toString().trim();

        if (smsKodu.length() > 0) {
            // Reloaded here so the request and the later saveVerifiedUser call both use the
            // currently stored user.
            mapp = prefsStore.getUserMap();
            kisiId = (String) mapp.get("kisiId");

            kimlikNo = (String) mapp.get("kimlikNo");

            try {
                // Shown before the request so the callback and the catch block always have a
                // dialog to dismiss.
                showWaitDialog();
                smsDogrulaIstek = new SmsDogrulaIstek(kisiId, smsKodu,kimlikNo);
                //noinspection unchecked
                apiClient.sendRequest(smsDogrulaIstek, "SmsDogrula", new Callback() {
                    @Override
                    public void onResult(String result) {
                        // Dismissed before parsing, so the wait dialog closes for every result,
                        // including one that fails to parse.
                        dialog.dismiss();
                        smsDogrulaCevap = (SmsDogrulaCevap) jsonMapper.fromJson(result, SmsDogrulaCevap.class);

                            // A null parse result shows the generic smsHata alert; a parsed
                            // failure shows the server's own message instead.
                            if (smsDogrulaCevap != null) {
                                if (smsDogrulaCevap.isBasariliMi()){
                                    // Copies six fields from the user map into the verified-user
                                    // store; kimlikNo and kisiId are read again from the map, not
                                    // taken from the local fields.
                                    prefsStore.saveVerifiedUser((String) mapp.get("ad"),
                                            (String) mapp.get("soyad"),
                                            (String) mapp.get("kimlikNo"),
                                            (String) mapp.get("dogumYili"),
                                          (String) mapp.get("cepTel"),
                                            (String) mapp.get("kisiId"));
                                    Intent intent = new Intent(SmsDogrulaActivity.this, YardimIsteActivity.class);
                                    // CLEAR_TOP with NEW_TASK, followed by finish(), keeps this
                                    // screen from being reached with the back button after
                                    // verification.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    // The server's mesaj is appended after the kayitFalse text
                                    // with one space between them.
                                    showAlert(getString(R.string.hata), getString(R.string.kayitFalse) + " " + smsDogrulaCevap.getMesaj());
                                }
                            } else {
                                // servis boş dönerse
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                showAlert(getString(R.string.hata), getString(R.string.smsHata));
                            }
                    }

                    // Status codes are not acted on; only onResult drives the screen.
                    @Override
                    public void onStatus(int status) {
                    }
                });
            } catch (Exception e) {
                // Any exception thrown inside the try block closes the wait dialog and shows the
                // smsHata alert.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                showAlert(getString(R.string.hata), getString(R.string.smsHata));
            }
        } else {
            showAlert(getString(R.string.hata), getString(R.string.kodGir));
        }
    }

    private void tekrarSms() {
        // The countdown restarts before the request is sent, so the resend button is locked for
        // another five minutes whatever the request returns.
        startCountdown();
        // Uses the map loaded in onCreate or in the last verify attempt.
        kisiId = (String) mapp.get("kisiId");
        kimlikNo = (String) mapp.get("kimlikNo");
        try {
            showWaitDialog();
            tekrarSmsIstek = new TekrarSmsIstek(kisiId, kimlikNo);
            //noinspection unchecked
            apiClient.sendRequest(tekrarSmsIstek, "YenidenSmsGonderimiOlustur", new Callback() {
                @Override
                public void onResult(String result) {
                    dialog.dismiss();
                    tekrarSmsCevap = (TekrarSmsCevap) jsonMapper.fromJson(result, TekrarSmsCevap.class);
                    if (tekrarSmsCevap != null) {
                        // Both outcomes show the server's mesaj; only the title differs.
                        if (tekrarSmsCevap.isBasariliMi()){
                            showAlert(getString(R.string.basarili),tekrarSmsCevap.getMesaj());
                        }else {
                            showAlert(getString(R.string.hata), tekrarSmsCevap.getMesaj());
                        }
                    } else {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        showAlert(getString(R.string.hata), getString(R.string.tekrarSmsHata));
                    }
                }

                @Override
                public void onStatus(int status) {
                }
            });
        } catch (Exception e) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            showAlert(getString(R.string.hata), getString(R.string.tekrarSmsHata));
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_dogrula2);
        // On API 30 and above the status bar is hidden through the insets controller; older
        // versions use FLAG_FULLSCREEN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.statusBars());
            }
        } else {
            // noinspection deprecation
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        button = findViewById(R.id.smsDogrula);
        btntekrarsms = findViewById(R.id.btnTekrarSms);
        sayac = findViewById(R.id.txtTimer);
        txtSms = findViewById(R.id.imgSmsTxt);
        edtSms = findViewById(R.id.edtSms);
        Typeface.createFromAsset(getAssets(), "tekoregular.ttf");
        // Must run after btntekrarsms is bound, because startCountdown disables that button at
        // once.
        startCountdown();
        apiClient = new ApiClient(getApplicationContext());
        jsonMapper = new JsonMapper();

        prefsStore = new PrefsStore(this);
        // Loaded here so a resend works even before any verify attempt has filled mapp.
        mapp = prefsStore.getUserMap();
        // Incoming SMS fill the code field through SmsReceiver, which needs this permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            // Request code 101 is the case handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, 101);
        }


        tf = Typeface.createFromAsset(getAssets(), "titilliumwebregular.ttf");
        sayac.setTypeface(tf);

        // finish() only schedules closing the activity, so the setup below still runs for this
        // instance.
        if (prefsStore.isLoggedIn() && !prefsStore.isWaitingForSms()) {
            Intent intent = new Intent(SmsDogrulaActivity.this, YardimIsteActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }


        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                smsSend();
            }

        });
        btntekrarsms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tekrarSms();
            }
        });
        // The current year's number is appended directly after the haklar text.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        txthaklar = findViewById(R.id.txthaklar);
        txthaklar.setText(getString(R.string.haklar)+year);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer so its ticks and onFinish no longer update views after the screen is
        // destroyed.
        ct.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the receiver registered in onResume, so the code field is filled only while
        // the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 101:

                if (grantResults.length > 0) {
                    int result = grantResults[0];

                }
                break;

            default:
                break;

        }
    }

    @Override
    protected void onResume() {
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("otp"));
        super.onResume();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches the "otp" action used in the filter, ignoring case.
            if (intent.getAction().equalsIgnoreCase("otp")) {
                String message = intent.getStringExtra("message");
                // Only fills the field; the user still has to press verify.
                edtSms.setText(message);
            }
        }
    };

    public void startCountdown(){

        // The resend button stays dimmed and disabled until onFinish re-enables it. A timer
        // started before is cancelled here, and the running one when the screen is destroyed.
        if (ct != null) ct.cancel();
        btntekrarsms.setAlpha(0.7f);
        btntekrarsms.setEnabled(false);
        // 300000 ms total with a tick every 1000 ms gives five minutes of once-a-second updates.
        ct=new CountDownTimer(300000,1000) {
            @SuppressLint("DefaultLocale")
            @Override
            public void onTick(long millisUntilFinished) {
                // Example: 185000 ms left gives toMinutes 3 and toSeconds 185 % 60 = 5, shown as
                // "03:05".
                String text = String.format(Locale.getDefault(), "Doğrulama İçin Kalan Süre %02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60,
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60);
                sayac.setText(text);

            }

            @Override
            public void onFinish() {

                // When time runs out, the timer text is replaced and the resend button returns to
                // full opacity and becomes enabled.
                sayac.setText(getResources().getString(R.string.tekrarSmsBilgi));
                btntekrarsms.setAlpha(1f);
                btntekrarsms.setEnabled(true);
            }
        }.start();

    }

}
