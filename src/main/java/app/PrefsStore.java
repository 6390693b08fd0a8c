/*
 * Stores the signed-in user's details and two login flags in one private preferences file, and
 * reads them back. Both save methods write the same six text fields and mark the user logged in.
 * They differ in the SMS-wait flag and in whether the survey choice is written. Each write method
 * commits before returning.
 */
package app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

public class PrefsStore
{
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Context context;

    public PrefsStore(Context context)
    {
        this.context = context;
        prefs =  context.getSharedPreferences("Kabis", Context.MODE_PRIVATE);
        // One editor is reused by every write method. Each method ends with commit, which writes
        // synchronously on the calling thread.
        editor = prefs.edit();
    }
    int counter = 0;
    public void saveUser(String ad, String soyad, String kimlikNo, String dogumYili, String cepTel, String kisiId, String anketeKatilacakMi)
    {
        editor.putString("ad", ad);
        editor.putString("soyad", soyad);
        editor.putString("kimlikNo", kimlikNo);
        editor.putString("dogumYili", dogumYili);
        editor.putString("cepTelefonu", cepTel);
        editor.putString("kisiId", kisiId);
        editor.putBoolean("isLoggedIn", true);
        editor.putBoolean("isWaitingForSms", true);
        editor.putString("anketeKatilacakMi", anketeKatilacakMi);

        editor.commit();
    }

    /**
     * Leaves any stored survey choice untouched, unlike saveUser, and sets the SMS-wait flag to
     * false.
     */
    public void saveVerifiedUser(String ad, String soyad, String kimlikNo, String dogumYili, String cepTel, String kisiId)
    {
        editor.putString("ad", ad);
        editor.putString("soyad", soyad);
        editor.putString("kimlikNo", kimlikNo);
        editor.putString("dogumYili", dogumYili);
        editor.putString("cepTelefonu", cepTel);
        editor.putString("kisiId", kisiId);
        editor.putBoolean("isLoggedIn", true);
        editor.putBoolean("isWaitingForSms", false);

        editor.commit();
    }

    /**
     * Returns a raw map of the stored strings, with null for any key never saved. The phone number
     * is stored under "cepTelefonu" but returned under "cepTel".
     */
    public HashMap getUserMap()
    {
        HashMap hmKullaniciBilgileri = new HashMap();

        hmKullaniciBilgileri.put("ad", prefs.getString("ad", null));
        hmKullaniciBilgileri.put("soyad", prefs.getString("soyad", null));
        hmKullaniciBilgileri.put("kimlikNo", prefs.getString("kimlikNo", null));
        hmKullaniciBilgileri.put("dogumYili", prefs.getString("dogumYili", null));
        hmKullaniciBilgileri.put("cepTel", prefs.getString("cepTelefonu", null));
        hmKullaniciBilgileri.put("kisiId", prefs.getString("kisiId", null));
        hmKullaniciBilgileri.put("anketeKatilacakMi", prefs.getString("anketeKatilacakMi", null));

        return hmKullaniciBilgileri;
    }

    /**
     * Reads false until one of the save methods has run against this preferences file.
     */
    public boolean isLoggedIn()
    {
        return prefs.getBoolean("isLoggedIn", false);
    }

    public boolean isWaitingForSms()
    {
        // True only after saveUser and until saveVerifiedUser runs; false before either.
        return prefs.getBoolean("isWaitingForSms", false);
    }

    public void setSurveyParticipation(String anketeKatilacakMi)
    {
        editor.putString("anketeKatilacakMi", anketeKatilacakMi);
        editor.commit();
    }
}
