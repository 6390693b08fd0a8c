/*
 * Main menu for a signed-up user. Its one button starts a report. Once fine location is granted,
 * it takes the GPS provider's last known fix and reverse-geocodes it to a single address. It then
 * opens SpinnerActivity with the user's kisiId and kimlikNo from PrefsStore, plus the coordinates,
 * address line, admin area and sub-admin area as string extras. Any failure along the way ends in
 * a warning dialog, and no screen opens.
 */
package tr.gov.norvimex.haydi.activity;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Locale;

import app.PrefsStore;

import tr.gov.norvimex.haydi.R;

/**
 * The main menu: a report starts from the device's last known location and its address.
 */
public class YardimIsteActivity extends AppCompatActivity {
    Button btnYardimIste;
    PrefsStore prefsStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yardim_iste);
        prefsStore = new PrefsStore(this);
        btnYardimIste = findViewById(R.id.btnYardimIste);
        btnYardimIste.setOnClickListener(v -> yardimIste());
    }

    /**
     * The lint warning is silenced because the permission is checked at the top of the method.
     */
    @SuppressLint("MissingPermission")
    private void yardimIste() {
        // Without the permission the request is only made and the method returns; nothing here
        // resumes the report after the answer, so the user taps again.
        if (ContextCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission.ACCESS_FINE_LOCATION}, 99);
            return;
        }
        // The last known fix can be null; the exception that follows is caught by the handler
        // below.
        Location location = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        try {
            // Only the first address is used, as in AciklamaActivity.onLocationChanged.
            Address address = new Geocoder(this, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1).get(0);
            // The keys kisiId and kimlikNo are how PrefsStore.getUserMap names the stored values.
            HashMap user = prefsStore.getUserMap();
            Intent intent = new Intent(this, SpinnerActivity.class);
            // These extra names are the set HaydiTestRunner.reportExtras also builds; coordinates
            // travel as decimal strings.
            intent.putExtra("KisiId", (String) user.get("kisiId"));
            intent.putExtra("kimlikno", (String) user.get("kimlikNo"));
            intent.putExtra("enlem", String.valueOf(location.getLatitude()));
            intent.putExtra("boylam", String.valueOf(location.getLongitude()));
            intent.putExtra("adres", address.getAddressLine(0));
            intent.putExtra("il", address.getAdminArea());
            intent.putExtra("ilce", address.getSubAdminArea());
            startActivity(intent);
        } catch (Exception e) {
            // No fix, no geocoder answer or no address for it.
            new AlertDialog.Builder(this)
                    .setTitle("UYARI!")
                    .setMessage("Konum Bilginiz Alınamadı Daha Sonra Tekrar Deneyiniz.")
                    .setPositiveButton(getString(R.string.tamam), null)
                    .show();
        }
    }
}
