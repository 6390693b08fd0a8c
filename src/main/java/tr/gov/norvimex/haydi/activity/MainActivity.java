/*
 * Sign-up screen that also routes users at start-up. onCreate first refuses compromised devices,
 * then sends a user already kept in PrefsStore straight on, and only otherwise shows the form.
 * kayitOl reads and trims the five fields and sends them as a KisiKaydiIstek under the name
 * KisiKaydiOlustur through ApiClient. On a successful KisiKaydiCevap it stores the user with the
 * returned kisiId and the survey choice, then moves to SMS confirmation. Every failure ends in a
 * non-cancelable alert made by showAlert.
 */
package tr.gov.norvimex.haydi.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import api.ApiClient;

import app.PrefsStore;
import app.RootDetector;

import callback.Callback;

import json.JsonMapper;

import tr.gov.norvimex.haydi.R;
import tr.gov.norvimex.haydi.entity.KisiKaydiCevap;
import tr.gov.norvimex.haydi.entity.KisiKaydiIstek;

public class MainActivity extends AppCompatActivity {
    EditText edtAd, edtSoyad, edtKimlikNo, edtDogumYili, edtCepTel;
    CheckBox anketBox;
    Button btnKayit;
    ApiClient apiClient;
    JsonMapper jsonMapper;
    PrefsStore prefsStore;

    /**
     * Not cancelable, so only the OK button closes the alert; a null onOk just closes it.
     */
    private void showAlert(String title, String message, DialogInterface.OnClickListener onOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setIcon(R.mipmap.logo_round);
        builder.setPositiveButton(getString(R.string.tamam), onOk);
        builder.show();
    }

    /**
     * Validation stops at emptiness: any blank field, after trimming, stops the request before
     * anything is sent.
     */
    private void kayitOl() {
        final String ad = edtAd.getText().toString().trim();
        final String soyad = edtSoyad.getText().toString().trim();
        final String kimlikNo = edtKimlikNo.getText().toString().trim();
        final String dogumYili = edtDogumYili.getText().toString().trim();
        final String cepTel = edtCepTel.getText().toString().trim();
        // Kept only on the device: the request below has no survey field, and the choice reaches
        // PrefsStore only after a successful sign-up.
        final String anketeKatilacakMi = anketBox.isChecked() ? "Evet" : "Hayır";

        if (ad.isEmpty() || soyad.isEmpty() || kimlikNo.isEmpty() || dogumYili.isEmpty() || cepTel.isEmpty()) {
            showAlert(getString(R.string.hata), "Lütfen tüm alanları doldurunuz.", null);
            return;
        }
        //noinspection unchecked
        apiClient.sendRequest(new KisiKaydiIstek(ad, soyad, kimlikNo, dogumYili, cepTel), "KisiKaydiOlustur", new Callback() {
            @Override
            public void onResult(String result) {
                // The literal HATA result is handled as a connection problem and is never parsed.
                if (result.equals("HATA")) {
                    showAlert("İnternet", "İnternet bağlantınızı kontrol ediniz.", null);
                    return;
                }
                // fromJson gives null for text that is not a JSON object, so the null check below
                // covers unreadable answers.
                KisiKaydiCevap cevap = (KisiKaydiCevap) jsonMapper.fromJson(result, KisiKaydiCevap.class);
                if (cevap != null && cevap.isBasariliMi()) {
                    // saveUser marks the user as logged in and waiting for the SMS code, so a
                    // restart routes straight to SmsDogrulaActivity.
                    prefsStore.saveUser(ad, soyad, kimlikNo, dogumYili, cepTel, cevap.getKisiId(), anketeKatilacakMi);
                    startActivity(new Intent(MainActivity.this, SmsDogrulaActivity.class));
                    // Finishing keeps Back from returning to the filled form.
                    finish();
                } else {
                    showAlert(getString(R.string.hata), cevap != null ? cevap.getMesaj() : "Hata Oluştu.", null);
                }
            }

            @Override
            public void onStatus(int status) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing else runs on a compromised device; OK closes the app.
        if (RootDetector.isCompromised(this)) {
            showAlert("Uyarı", "Uygulama bu cihazda çalıştırılamaz.", (dialog, which) -> {
                finishAffinity();
                // finishAffinity closes this task's activities, and System.exit then ends the
                // process.
                System.exit(0);
            });
            return;
        }
        // Created only after the root check; on a compromised device onCreate has already
        // returned.
        prefsStore = new PrefsStore(this);
        // A signed-up user goes on: to the SMS screen while the code is pending, else to the menu.
        if (prefsStore.isLoggedIn()) {
            startActivity(new Intent(this, prefsStore.isWaitingForSms() ? SmsDogrulaActivity.class : YardimIsteActivity.class));
            finish();
            return;
        }
        // Only users not yet stored reach the form, and kayitOl relies on the views and clients
        // set up below existing.
        setContentView(R.layout.activity_main);
        edtAd = findViewById(R.id.edtAd);
        edtSoyad = findViewById(R.id.edtSoyad);
        edtKimlikNo = findViewById(R.id.edtKimlikNo);
        edtDogumYili = findViewById(R.id.edtDogumYili);
        edtCepTel = findViewById(R.id.edtCepTel);
        anketBox = findViewById(R.id.AnketBox);
        btnKayit = findViewById(R.id.btnKayit);
        // The application context keeps ApiClient from holding on to this activity.
        apiClient = new ApiClient(getApplicationContext());
        jsonMapper = new JsonMapper();
        btnKayit.setOnClickListener(v -> kayitOl());
    }
}
