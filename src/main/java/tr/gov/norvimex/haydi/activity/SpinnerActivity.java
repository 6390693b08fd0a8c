/*
 * Collects a report type and, for one type, a topic, then passes them with the incoming extras to
 * AciklamaActivity. Two checkboxes act as a mutually exclusive choice. HayvanBox shows the
 * searchable spinner and the next button, while DogaBox shows only the next button. Each time the
 * activity starts with a network connection, onStart fetches the topic list with
 * "IhbarKonusuGetir" and fills the spinner, putting a "Seçiniz" placeholder with id 0 at the top.
 * Connection and load failures show messages whose OK either finishes the activity or ends the
 * app.
 */
package tr.gov.norvimex.haydi.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import api.ApiClient;

import callback.Callback;

import json.JsonMapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import tr.gov.norvimex.haydi.R;
import tr.gov.norvimex.haydi.entity.IdKod;
import tr.gov.norvimex.haydi.entity.IdKodListesiCevap;
import tr.gov.norvimex.haydi.helper.CustomSearchableSpinner;

public class SpinnerActivity extends AppCompatActivity {

    CheckBox HayvanBox, DogaBox;
    CustomSearchableSpinner SpinnerHayvan;
    Button btntenileri;
    LinearLayout LinearLayoutSpinner;
    TextView txthaklar;
    JsonMapper jsonMapper;
    ArrayAdapter<IdKod> spinnerArrayAdapter;
    IdKodListesiCevap ResponseMsg;
    ArrayList<IdKod> mylist = new ArrayList<>();
    ArrayList<IdKod> anotherlist = new ArrayList<>();
    Intent intent;
    /**
     * Item last reported by the spinner's selection listener; the placeholder's id 0 means no real
     * topic has been chosen.
     */
    IdKod spinneridkod;
    ProgressDialog progressBar;

    /**
     * An ID of 0 makes OK finish the activity; any other ID only closes the dialog.
     */
    public void showMessage(String title, String message, final Integer ID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setPositiveButton("TAMAM", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if (ID == 0) {
                    finish();
                }
            }
        });
        builder.show();
    }


    /**
     * OK ends every activity in the task with finishAffinity and then stops the process with
     * System.exit(0).
     */
    public void showExitMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setPositiveButton("TAMAM", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {

                finishAffinity();
                System.exit(0);

            }
        });
        builder.show();
    }


    /**
     * Detaching the adapter and blanking the previous response stop a stale list from staying
     * visible or usable while the new one loads.
     */
    public void loadItems() {
        SpinnerHayvan.setAdapter(null);
        if (ResponseMsg != null) {
            ResponseMsg.setListe(new ArrayList<IdKod>());
            ResponseMsg.setBasariliMi(false);
            ResponseMsg.setMesaj("Hata");
        }
        // The loading dialog cannot be cancelled and stays up until hideLoading runs in the
        // callback.
        showLoading("Veriler Yükleniyor..", false, false);
        jsonMapper = new JsonMapper();
        //noinspection unchecked
        new ApiClient(getApplicationContext()).sendRequest(null, "IhbarKonusuGetir", new Callback() {
            @Override
            public void onResult(String result) {
                // A literal "HATA" result is handled as a connection problem. The loading dialog
                // is closed first, and the message's OK closes the activity.
                if (result.equals("HATA")) {
                    hideLoading();
                    showMessage(
                            "İnternet", "İnternet bağlantınızı kontrol ediniz.",
                            0
                    );
                    return;
                } else {
                    // A parsed response with a null mesaj counts as an error, and its OK finishes
                    // the activity.
                    ResponseMsg = (IdKodListesiCevap) jsonMapper.fromJson(result, IdKodListesiCevap.class);
                    if (ResponseMsg.getMesaj() == null) {
                        showMessage("Uyarı", "Hata Oluştu.", 0);
                    } else {
                        if (ResponseMsg.isBasariliMi()) {
                            // Puts the placeholder at index 0; for example, a server list of 3
                            // topics becomes 4 entries, and position 1 is the first server topic.
                            ResponseMsg.getListe().add(0, new IdKod(0, "Seçiniz"));
                            spinnerArrayAdapter = new ArrayAdapter<>(getApplicationContext(),
                                    android.R.layout.simple_spinner_item, ResponseMsg.getListe());
                            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                            SpinnerHayvan.setTitle("Madde Seçiniz");
                            SpinnerHayvan.setPositiveButton("Tamam");
                            SpinnerHayvan.setAdapter(spinnerArrayAdapter);
                            SpinnerHayvan.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                    // The lock is cleared on both selection and no selection.
                                    // A list that came again before its layout has no child yet.
                                    CustomSearchableSpinner.tapLocked = false;
                                    if (adapterView.getChildAt(0) != null)
                                        ((TextView) adapterView.getChildAt(0)).setTextColor(Color.BLACK);
                                    // Positions map directly onto the response list, because the
                                    // adapter was built on that same list.
                                    spinneridkod = spinnerArrayAdapter.getItem(position);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                    CustomSearchableSpinner.tapLocked =false;
                                }
                            });
                        } else {
                            // A response marked unsuccessful shows the server's message, and its
                            // OK ends the app.
                            showExitMessage("Uyarı", ResponseMsg.getMesaj());
                        }
                    }
                }
                // Reached by every branch except "HATA", which closes the loading dialog itself
                // before returning.
                hideLoading();
            }

            @Override
            public void onStatus(int status) {
            }
        });
    }

    public void hideLoading() {
        if (progressBar != null && progressBar.isShowing())
            progressBar.dismiss();
    }

    public void showLoading(String message, boolean isIndeterminate, boolean isCancelable) {
        // Each call creates a new dialog. One still showing from an earlier load is dismissed
        // first, since hideLoading dismisses only the latest one.
        hideLoading();
        progressBar = new ProgressDialog(this);
        progressBar.setMessage(message);
        progressBar.setIndeterminate(isIndeterminate);
        progressBar.setCancelable(isCancelable);
        progressBar.show();
    }


    /**
     * requireNonNull throws if no connectivity service is returned; otherwise the result is true
     * only for an active network that is connected or connecting.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = Objects.requireNonNull(connectivityManager).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spinner);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        txthaklar = findViewById(R.id.txthaklar2);
        txthaklar.setText(getString(R.string.haklar)+year);
        // Without a connection no views are bound and no listeners are set; the message's OK
        // finishes the activity.
        if (isNetworkAvailable()) {


            HayvanBox = findViewById(R.id.HayvanBox);
            DogaBox = findViewById(R.id.DogaBox);
            SpinnerHayvan = findViewById(R.id.Spinnerhayvan);
            LinearLayoutSpinner = findViewById(R.id.LinearLayoutSpinner);
            btntenileri = findViewById(R.id.btnileri);


            // The spinner area and the next button start hidden until a checkbox is ticked.
            LinearLayoutSpinner.setVisibility(View.INVISIBLE);
            SpinnerHayvan.setVisibility(View.INVISIBLE);

            btntenileri.setVisibility(View.INVISIBLE);
            // Kept so the click handler can forward this screen's extras to the next one.
            intent = getIntent();


            HayvanBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ticking HayvanBox unticks DogaBox and shows the spinner; unticking it leaves
                    // both boxes clear and hides everything again.
                    if (HayvanBox.isChecked()) {
                        DogaBox.setChecked(false);
                        SpinnerHayvan.setVisibility(View.VISIBLE);
                        btntenileri.setVisibility(View.VISIBLE);
                        LinearLayoutSpinner.setVisibility(View.VISIBLE);

                    }
                    else if (!HayvanBox.isChecked() && !DogaBox.isChecked()) {
                        SpinnerHayvan.setVisibility(View.INVISIBLE);
                        btntenileri.setVisibility(View.INVISIBLE);
                        LinearLayoutSpinner.setVisibility(View.INVISIBLE);
                    }
                }

            });
            DogaBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // DogaBox needs no topic, so it shows the next button but keeps the spinner
                    // hidden.
                    if (DogaBox.isChecked()) {
                        HayvanBox.setChecked(false);
                        SpinnerHayvan.setVisibility(View.INVISIBLE);
                        btntenileri.setVisibility(View.VISIBLE);
                        LinearLayoutSpinner.setVisibility(View.INVISIBLE);
                    }
                    else if (!HayvanBox.isChecked() && !DogaBox.isChecked()) {
                        SpinnerHayvan.setVisibility(View.INVISIBLE);
                        btntenileri.setVisibility(View.INVISIBLE);
                        LinearLayoutSpinner.setVisibility(View.INVISIBLE);
                    }
                }

            });

            btntenileri.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean Dogacheckisc = DogaBox.isChecked();
                    boolean HayvanCheckisc = HayvanBox.isChecked();
                    // Only HayvanBox needs a real topic; with the placeholder selected, a message
                    // using ID 1 warns the user and keeps the activity open.
                    if (HayvanCheckisc && spinneridkod.getId() == 0) {
                        showMessage("Uyarı", "Lütfen İhbar Maddesi Seçiniz.", 1);

                    } else {
                        Intent i = new Intent(SpinnerActivity.this, AciklamaActivity.class);
                        // Each incoming extra is copied under the same key, followed by both
                        // checkbox states and the selected spinner item.
                        if (intent != null) {
                            i.putExtra("KisiId", intent.getStringExtra("KisiId"));
                            i.putExtra("enlem", intent.getStringExtra("enlem"));
                            i.putExtra("boylam", intent.getStringExtra("boylam"));
                            i.putExtra("adres", intent.getStringExtra("adres"));
                            i.putExtra("il", intent.getStringExtra("il"));
                            i.putExtra("ilce", intent.getStringExtra("ilce"));
                            i.putExtra("kimlikno",intent.getStringExtra("kimlikno"));
                            i.putExtra("hayvancheck", HayvanCheckisc);
                            i.putExtra("hayvanmadde", spinneridkod);
                            i.putExtra("dogacheck", Dogacheckisc);
                        }
                        startActivity(i);
                    }

                }
            });


        } else {
            showMessage("İNTERNET", "İnternet bağlantınızı kontrol ediniz.", 0);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including a return from AciklamaActivity, so the list is fetched
        // again and the spinner adapter is rebuilt.
        if (isNetworkAvailable()) {
            loadItems();

        } else {
            showMessage("İNTERNET", "İnternet bağlantınızı kontrol ediniz.", 0);
        }
    }
}
