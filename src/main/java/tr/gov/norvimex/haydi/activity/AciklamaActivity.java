/*
 * Runs the report screen where a logged-in user writes a description, may attach a camera or
 * gallery photo, and submits through UploadTask after confirming. When the launching intent
 * carries a MIME type, meaning content shared from another app, it builds a Google API client,
 * reverse-geocodes fused location updates into its address fields and submits with sendReport.
 * Otherwise uploadReport takes location and identity from the intent's extras. The static
 * imagePath and videoPath, with mediaMode and videoMode, pick the attachment a submit sends.
 * Permission and location settings requests return through onRequestPermissionsResult and
 * onActivityResult, and accepting the settings dialog restarts the screen with the same intent.
 */
package tr.gov.norvimex.haydi.activity;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import app.PopupHelper;
import app.PrefsStore;
import app.UploadTask;

import tr.gov.norvimex.haydi.R;
import tr.gov.norvimex.haydi.entity.IdKod;

/**
 * Acts as its own Google API connection callback and fused LocationListener, so onConnected starts
 * location updates and each update lands in onLocationChanged. These callbacks only fire on the
 * share path, where buildApiClient runs.
 */
public class AciklamaActivity extends AppCompatActivity  implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Read from PrefsStore in onCreate; sendReport takes the "kisiId" and "kimlikNo" entries from
     * it.
     */
    HashMap userData;
    private PrefsStore prefs;
    /**
     * Comes from the "hayvanmadde" extra and may be null, which sendReport replaces with id 0 but
     * uploadReport passes on as is.
     */
    IdKod animalCode;
	/**
	 * Comes from the "dogacheck" extra, false when absent, and is forwarded unchanged to
	 * UploadTask.
	 */
	boolean dogaCheck;

	/**
	 * Comes from the "hayvancheck" extra, false when absent, and is forwarded unchanged to
	 * UploadTask.
	 */
	boolean hayvanCheck;

    Location lastLocation = null;
    Float accuracy = null;
    Geocoder geocoder = null;
    List<Address> addresses = null;

    /**
     * Sent as the contact answer. A submit with the box ticked sets "Evet", and nothing in this
     * class sets it back for later submits on the same screen.
     */
    String contactChoice = "Hayır";
    /**
     * Origin label of the attachment: "Kamera", "Galeri" or "" for a report without one. It goes
     * to UploadTask next to the MIME type, which the report methods receive in a parameter of the
     * same name.
     */
    String sourceType = "";
    /**
     * Set by createImageFile: the capture time, the temp file name prefix built from it, and the
     * temp file's absolute path.
     */
    String timeStamp = null;
    String fileNamePrefix = null;
    String filePath = null;
    final String cityDataUrl = "https://m.citylist.example/ililcejson.txt";

    /**
     * Set by createImageFile; photoFile holds the temp file whose name titles the MediaStore row
     * for a capture.
     */
    File picturesDir = null;
    File tempFile = null;
    File photoFile = null;
    EditText descriptionEdit;
    CheckBox contactCheck;
    TextView submitButton;
    TextView cameraButton;
    ImageView imageView;
    VideoView videoView;
    Uri imageUri;
    Intent startIntent;
    MediaController mediaController;
    LinearLayout videoLayout;
    LinearLayout imageLayout;
    /**
     * mediaMode 1 marks a loaded image and is set after each image load attempt; the video branch
     * of a submit needs videoMode 1 together with mediaMode 2.
     */
    int videoMode = 0;
    int mediaMode = 0;
    Bitmap bitmap;
    boolean galleryRequested = false;
    boolean cameraRequested = false;
    boolean restarting = false;
    /**
     * Filled by onLocationChanged and reset to "" when a fix cannot be geocoded. An empty latitude
     * or longitude makes a shared submit show a warning instead of sending.
     */
    String addressText = "";
    String provinceName = "";
    String districtName = "";

    String latitude = "";
    String longitude = "";
    /**
     * Dismissed on submit failures when showing; the null check lets those paths run when no
     * dialog was created.
     */
    Dialog progressDialog;
    protected GoogleApiClient apiClient;
    /**
     * Raised to 1 on the first geocoded fix and held there.
     */
    int fixCount = 0;

    private AlphaAnimation fadeAnimation = new AlphaAnimation(1.0F, 0.6F);

    /**
     * Static, so a path stays set across instances of this screen in the same process until it is
     * assigned again; an empty string means no attachment of that kind.
     */
    public static String imagePath = "";
    public static String videoPath = "";

    /**
     * True when the screen was opened with shared image or text content; it selects sendReport
     * with geocoded location over uploadReport with intent extras at submit.
     */
    boolean fromShare = false;
    int shareType = 0;
    /**
     * The 1 s high-accuracy request that drives onLocationChanged; requestLocationSettings builds
     * its own 10 s request only for the settings check.
     */
    LocationRequest locationRequest;

    /**
     * Either sends a user with no stored "kisiId" back to MainActivity, or sets up the screen:
     * permissions, intent extras, shared content, the two button handlers and the external data
     * cleanup. It runs again in full when onActivityResult restarts the screen after the settings
     * dialog.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_aciklama);  // Content View

        this.descriptionEdit = findViewById(R.id.edtAciklamaa);
        this.contactCheck = findViewById(R.id.IletisimBox);
        this.submitButton = findViewById(R.id.btnihbarTamamla);
        this.cameraButton = findViewById(R.id.btnresimcek);
        this.imageView = findViewById(R.id.ihbar_resim);
        this.videoView = findViewById(R.id.ihbarVideo);
        this.videoLayout = findViewById(R.id.videolyn);
        this.imageLayout = findViewById(R.id.resimlny);

        this.prefs = new PrefsStore(this);
        this.userData = this.prefs.getUserMap();

        // A missing or empty person id means no login: the user goes to MainActivity, this screen
        // finishes, and none of the setup below runs, so no click listeners or location client are
        // created.
        if ((this.prefs == null) || (this.prefs.getUserMap().get("kisiId") == null) || (this.prefs.getUserMap().get("kisiId").equals("")))
        {
            Intent i = new Intent(this, MainActivity.class);
            // CLEAR_TOP brings an existing MainActivity to the front and removes the activities
            // above it in its task.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
        else
        {
            this.mediaController = new MediaController(this);
            // The image keeps its layout space until something is loaded.
            this.imageView.setVisibility(View.INVISIBLE);
            // From API 33 the storage read permission is replaced by separate image and video read
            // permissions, so the check and request use the matching set of six.
            if (Build.VERSION.SDK_INT >= 33) {
                if (!hasMediaPermissions()){
					 requestMediaPermissions();
					 }
				 }
			 else {
				 if (!hasLegacyPermissions()) {
					 requestLegacyPermissions();
				 }
			 }

            // The extras below are optional; missing booleans read as false and a missing subject
            // code as null.
            this.startIntent = getIntent();
            if (this.startIntent != null) {
                this.hayvanCheck = this.startIntent.getBooleanExtra("hayvancheck", false);
                this.animalCode = (IdKod)this.startIntent.getSerializableExtra("hayvanmadde");
                this.dogaCheck = this.startIntent.getBooleanExtra("dogacheck", false);
            }

            // A MIME type is present when content was handed over from another app, and only then
            // is the location client built.
            Bundle bundle = this.startIntent.getExtras();
            if (this.startIntent.getType() != null) {
                // Built here only, so on the in-app path apiClient stays null, onResume and
                // onPause skip location work and the provider receiver is never registered.
                buildApiClient();
                if (this.startIntent.getType().contains("image/")) {
                    Uri selectedImage = (Uri)bundle.get(Intent.EXTRA_STREAM);
                    if (selectedImage != null) {
                        // The DATA column holds the absolute file path behind the content URI.
                        // A provider without it gives no path, and the report goes without the image.
                        String[] filePathColumn = { MediaStore.Images.Media.DATA };
                        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        imagePath = (columnIndex >= 0) ? cursor.getString(columnIndex) : "";
                        cursor.close();
                        // loadImage may swap imagePath for a compressed copy and does nothing if
                        // the file does not exist; the three fields below are set either way.
                        loadImage(imagePath);
                        this.mediaMode = 1;
                        this.shareType = 1;
                        this.fromShare = true;
                        this.sourceType = "Galeri";
                    }
                } else if (this.startIntent.getType().equals("text/plain")) {
                    // Shared text prefills the description; no attachment is set, so a submit
                    // sends the text-only report.
                    this.descriptionEdit.setText((String)bundle.get(Intent.EXTRA_TEXT));
                    this.shareType = 0;
                    this.fromShare = true;
                }
            }

            this.cameraButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The choice is matched by label text, so these labels and the comparisons
                    // below must stay identical.
                    final CharSequence[] items = { "Kamera", "Galeri", "İptal" };
                    AlertDialog.Builder builder = new AlertDialog.Builder(AciklamaActivity.this);
                    builder.setTitle("Seçiniz");
                    builder.setItems(items, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int item) {
                            if (items[item].equals("Kamera")) {
                                dialog.dismiss();
                                AciklamaActivity.this.requestCamera();
                            } else if (items[item].equals("Galeri")) {
                                dialog.dismiss();
                                AciklamaActivity.this.requestGallery();
                            } else if (items[item].equals("İptal")) {
                                dialog.dismiss();
                            }
                        }
                    });
                    builder.show();
                }
            });
            // Submitting always passes through a confirmation dialog; the actual send happens in
            // the positive button handler.
            this.submitButton.setOnClickListener(new View.OnClickListener()
            {

                public void onClick(View v)
                {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                    {

                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    try{
                                                    // Ticking the box switches the contact answer to
                                                    // "Evet" for this and any later submit.
                                                    if (AciklamaActivity.this.contactCheck.isChecked()) {
                                                        AciklamaActivity.this.contactChoice = "Evet";
                                                    }

                                                    if (AciklamaActivity.this.fromShare) {

                                                        // Starts the permission or settings flow without
                                                        // waiting for it. The check below uses only
                                                        // coordinates that onLocationChanged has already
                                                        // stored, so a tap can be refused while a fix is
                                                        // still pending.
                                                        AciklamaActivity.this.checkLocationPermission();
                                                        if ((!AciklamaActivity.this.latitude.equals("")) && (!AciklamaActivity.this.longitude.equals(""))) {
                                                            // The three branches below exclude each other by
                                                            // their path conditions, so at most one report is
                                                            // sent per tap. A loaded image sets mediaMode 1,
                                                            // so its path is sent with it.
                                                            if ((AciklamaActivity.imagePath != null) && (AciklamaActivity.imagePath.equals("")) && (AciklamaActivity.videoPath != null) && (AciklamaActivity.videoPath.equals(""))) {
                                                                // A report with neither image nor video clears the
                                                                // origin label and sends empty source and MIME type.
                                                                AciklamaActivity.this.sourceType = "";
                                                                AciklamaActivity.this.sendReport("", "", AciklamaActivity.this.userData, AciklamaActivity.this.latitude, AciklamaActivity.this.longitude, AciklamaActivity.this.addressText, AciklamaActivity.this.provinceName, AciklamaActivity.this.districtName);
                                                            }
                                                            if ((AciklamaActivity.this.videoMode == 1) && (AciklamaActivity.this.mediaMode == 2) && (AciklamaActivity.videoPath != null) && (!AciklamaActivity.videoPath.equals(""))) {
                                                                AciklamaActivity.this.sendReport(AciklamaActivity.videoPath, "video/mp4", AciklamaActivity.this.userData, AciklamaActivity.this.latitude, AciklamaActivity.this.longitude, AciklamaActivity.this.addressText, AciklamaActivity.this.provinceName, AciklamaActivity.this.districtName);
                                                            }
                                                            if ((AciklamaActivity.this.mediaMode == 1) && (AciklamaActivity.imagePath != null) && (!AciklamaActivity.imagePath.equals(""))) {
                                                                AciklamaActivity.this.sendReport(AciklamaActivity.imagePath, "image/jpeg", AciklamaActivity.this.userData, AciklamaActivity.this.latitude, AciklamaActivity.this.longitude, AciklamaActivity.this.addressText, AciklamaActivity.this.provinceName, AciklamaActivity.this.districtName);
                                                            }


                                                        }
                                                        else {
                                                            // Nothing is sent; the user can tap again once a fix
                                                            // has been geocoded.
                                                            AciklamaActivity.this.showAlert("UYARI!", "Konum Bilginiz Alınamadı Daha Sonra Tekrar Deneyiniz.");
                                                        }
                                                    }
                                                    else {
                                                        // Same three cases as the shared path, but
                                                        // uploadReport takes location and identity from the
                                                        // launching intent's extras rather than the geocoded
                                                        // fields.
                                                        if ((AciklamaActivity.imagePath != null) && (AciklamaActivity.imagePath.equals("")) && (AciklamaActivity.videoPath != null) && (AciklamaActivity.videoPath.equals(""))) {
                                                            AciklamaActivity.this.sourceType = "";
                                                            AciklamaActivity.this.uploadReport("", "");
                                                        }
                                                        if ((AciklamaActivity.this.videoMode == 1) && (AciklamaActivity.this.mediaMode == 2) && (AciklamaActivity.videoPath != null) && (!AciklamaActivity.videoPath.equals("")))
                                                            AciklamaActivity.this.uploadReport(AciklamaActivity.videoPath, "video/mp4");
                                                        if ((AciklamaActivity.this.mediaMode == 1) && (AciklamaActivity.imagePath != null) && (!AciklamaActivity.imagePath.equals("")))
                                                            AciklamaActivity.this.uploadReport(AciklamaActivity.imagePath, "image/jpeg");
                                                    }
                                                } catch (Exception e) {
                                                    // Any exception during a submit ends here with the
                                                    // generic error text from resources; the dialog is
                                                    // closed first so it does not stay over the popup.
                                                    if ((AciklamaActivity.this.progressDialog != null) && (AciklamaActivity.this.progressDialog.isShowing())) {
                                                        AciklamaActivity.this.progressDialog.dismiss();
                                                    }
                                                    AciklamaActivity.this.showAlertDialog("Hata", AciklamaActivity.this.getString(R.string.yardimHata), false);
                                                }
                                                // Stops the positive case from falling through into
                                                // the cancellation notice below.
                                                return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Tapping "Hayır" only shows a notice; no state changes.
                                    AciklamaActivity.this.showAlertDialog("Bilgilendirme", "Yer Bildirim Talebiniz İptal Edilmiştir.", false);
                            }
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(AciklamaActivity.this);
                    builder.setMessage("Yer Bildirim Talebiniz Emniyet Birimine İletilecektir. Devam Etmek İstediğinizden Emin Misiniz?").setPositiveButton("Evet", dialogClickListener).setNegativeButton("Hayır", dialogClickListener).show();
                }
            });
            // The path is <external storage>/Android/data/tr.gov.norvimex.haydi. It is cleared on every
            // logged-in onCreate, including the self-restart after accepting location settings.
            File externalStorageDir = Environment.getExternalStorageDirectory();
            File rootDir = new File(externalStorageDir, "Android");
            File dataDir = new File(rootDir, "data");
            File fileOrDirectory = new File(dataDir, "tr.gov.norvimex.haydi");
            clearAppCache(fileOrDirectory);
        }
    }

/**
 * Asks Google Play services whether the device settings meet a high-accuracy request; it requests
 * no location updates itself. The answer arrives asynchronously in the callback below, and only
 * RESOLUTION_REQUIRED leads anywhere, by opening the system dialog whose result returns to
 * onActivityResult with request code 1.
 */
public void requestLocationSettings() {
    long UPDATE_INTERVAL = 10000;  /* 10 secs */
    long FASTEST_INTERVAL = 5000;

    LocationRequest locationRequest = new LocationRequest();
    locationRequest.setInterval(UPDATE_INTERVAL);
    locationRequest.setFastestInterval(FASTEST_INTERVAL);
    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

	// Create LocationSettingsRequest object using location request
    LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
    LocationSettingsRequest locationSettingsRequest = builder.build();

    // Needs apiClient, which only the share path builds in onCreate.
    PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(apiClient, locationSettingsRequest);
    result.setResultCallback(new ResultCallback<LocationSettingsResult>() {

        @Override
        public void onResult(LocationSettingsResult result) {
            final Status status = result.getStatus();
            result.getLocationSettingsStates();
            switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.SUCCESS:
                    // All location settings are satisfied.
                    break;
                // Request code 1 is read by onActivityResult; the permission requests also use 1,
                // but their answers go to onRequestPermissionsResult, so the two do not clash.
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    // Location settings are not satisfied. But could be fixed by showing the user
                    // a dialog.
                    try {
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the result in onActivityResult().
                        status.startResolutionForResult(AciklamaActivity.this, 1);
                    } catch (IntentSender.SendIntentException e) {
                        // Ignore the error.
                    }
                    break;
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    // Location settings are not satisfied. However, we have no way to fix the
                    // settings so we won't show the dialog.
                    break;
            }

        }
    });


}

	/**
	 * Launches the camera into a new MediaStore row when the version's permission set is fully
	 * granted. Otherwise it only asks for the permissions again, and the user has to tap the
	 * camera option once more after granting.
	 */
	private void openCamera() {
        int version = Build.VERSION.SDK_INT;
        boolean allPermissionsGranted = version >= 33 ? hasMediaPermissions() : hasLegacyPermissions();

        if (allPermissionsGranted) {
            this.sourceType = "Kamera";
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // photoFile is used only for its name as the MediaStore title. The camera writes to
            // imageUri, not to this temp file, so without one the photo goes untitled.
            this.photoFile = null;
            try {
                this.photoFile = createImageFile();
            }
            catch (IOException e)
            {
            }
            ContentValues contentValues = new ContentValues();
            if (this.photoFile != null)
                contentValues.put(MediaStore.Images.Media.TITLE, this.photoFile.getName());
            // Inserting a row reserves a content URI for the photo; onActivityResult later looks
            // up this URI's DATA column to find the saved file.
            this.imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            // The write grant lets the camera app write to imageUri. The result returns with
            // request code 3.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, this.imageUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, 3);
        } else if (version >= 33) {
            requestMediaPermissions();
        } else {
            requestLegacyPermissions();
        }
    }

	/**
	 * Order matters: onRequestPermissionsResult reads grantResults by positions 0 to 5, so entries
	 * must not be added, removed or reordered without changing that reader.
	 */
	private void requestLegacyPermissions() {
		ActivityCompat.requestPermissions(this, new String[]{
				permission.INTERNET,
				permission.ACCESS_COARSE_LOCATION,
				permission.ACCESS_FINE_LOCATION,
				permission.CAMERA,
				permission.READ_EXTERNAL_STORAGE,
				permission.WRITE_EXTERNAL_STORAGE
		}, 1);
	}

	/**
	 * Same positions as requestLegacyPermissions, with the two media read permissions in slots 4
	 * and 5 where the storage permissions stand there.
	 */
	private void requestMediaPermissions() {
		ActivityCompat.requestPermissions(this, new String[]{
				permission.INTERNET,
				permission.ACCESS_COARSE_LOCATION,
				permission.ACCESS_FINE_LOCATION,
				permission.CAMERA,
				permission.READ_MEDIA_VIDEO,
				permission.READ_MEDIA_IMAGES
		}, 1);
	}

	private void requestCamera() {
        this.cameraRequested = true;
        openCamera();
    }

    /**
     * Builds the name prefix "JPEG_" + yyyyMMdd_HHmmss + "_" from the current time and lets
     * File.createTempFile add a unique number and ".jpg" in the app's external pictures folder.
     * The file is created empty on disk and kept in tempFile and filePath.
     */
    private File createImageFile() throws IOException
    {
        this.timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        this.fileNamePrefix = ("JPEG_" + this.timeStamp + "_");
        this.picturesDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        this.tempFile = File.createTempFile(this.fileNamePrefix, ".jpg", this.picturesDir);
        this.filePath = this.tempFile.getAbsolutePath();

        return this.tempFile;
    }

	/**
	 * Deletes depth first, because a directory can only be deleted once it is empty; a plain file
	 * skips the loop. Results of delete are not checked, so a file that cannot be removed leaves
	 * its parent in place without an error.
	 */
	public static void deleteRecursive(File dir) {
		if (dir.isDirectory()) {
			final File[] files = dir.listFiles();
			for(final File file : files ) {
				deleteRecursive(file);
			}
		}
	dir.delete();
	}

    /**
     * Shows the message as a popup anchored to the submit button with the flag false; the title
     * argument is not passed on.
     */
    private void showAlert(String title, String message)
    {
        PopupHelper popupHelper = new PopupHelper();
        popupHelper.showPopup(this.submitButton, getApplicationContext(), message, false);
    }

    /**
     * Like showAlert, but passes the flag true; title and status are not passed on.
     */
    private void showAlertDialog(String title, String message, boolean status) {
        PopupHelper popupHelper = new PopupHelper();
        popupHelper.showPopup(this.submitButton, getApplicationContext(), message, true);
    }

    /**
     * A missing file leaves everything unchanged. Otherwise imagePath is replaced by the
     * compressed copy's path, so the upload sends the compressed file, not the original. When
     * compression fails, the original is shown and sent.
     */
    private void loadImage(String path)
    {
        File newFile = new File(path);
        if (newFile.exists()) {
            File fileEnd = null;
            try {
                fileEnd = new Compressor(this).compressToFile(newFile);
            } catch (IOException e) {
                fileEnd = newFile;
            }
            this.bitmap = BitmapFactory.decodeFile(fileEnd.getAbsolutePath());
            // The radius of 50 is in bitmap pixels, so the visible rounding depends on how far the
            // compressed bitmap is scaled in the view.
            this.bitmap = roundCorners(this.bitmap, 50.0F);

            // Glide and showImage both put the bitmap into imageView; showImage also swaps the
            // image pane in and the video pane out.
            Glide.with(getApplicationContext()).load(this.bitmap).into(this.imageView);
            imagePath = fileEnd.getAbsolutePath();
            showImage(this.bitmap);
        }
    }

    /**
     * Opens an image picker with request code 2 when the version's permission set is granted, and
     * otherwise only requests the permissions.
     */
    private void openGallery() {
        int version = Build.VERSION.SDK_INT;
        boolean allPermissionsGranted = version >= 33 ? hasMediaPermissions() : hasLegacyPermissions();

        if (allPermissionsGranted) {
            this.sourceType = "Galeri";
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent, "Resim Seç"), 2);
        } else if (version >= 33) {
            requestMediaPermissions();
        } else {
            requestLegacyPermissions();
        }
    }

    private void requestGallery()
    {
        this.galleryRequested = true;
        openGallery();
    }

    /**
     * Mirror of playVideo: hides the video view and its layout, shows the image layout and view,
     * and sets the bitmap directly.
     */
    public void showImage(Bitmap bitmap)
    {
        this.videoView.setVisibility(View.GONE);
        this.videoLayout.setVisibility(View.GONE);

        this.imageLayout.setVisibility(View.VISIBLE);
        this.imageView.setVisibility(View.VISIBLE);

        this.imageView.setImageBitmap(bitmap);
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size and leaves the input unchanged. It paints an
     * opaque rounded rectangle on a transparent canvas, then draws the source with SRC_IN, which
     * keeps source pixels only where the rectangle is opaque, so the corners become transparent.
     * For a 400x300 bitmap with radius 50, each corner is cut along a quarter circle of 50 px.
     */
    public Bitmap roundCorners(Bitmap bitmap, float radius)
    {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        canvas.drawARGB(0, 0, 0, 0);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Any opaque color works here; only the alpha of this shape matters to SRC_IN.
        paint.setColor(Color.parseColor("#000000"));

        Rect rect = new Rect(0, 0, width, height);
        RectF rectF = new RectF(rect);

        canvas.drawRoundRect(rectF, radius, radius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Used on the share path: location, address, province and district come from the geocoded
     * fields passed in, identity from the stored user map. The parameter sourceType is the MIME
     * type and hides the field of the same name, so both this.sourceType, the origin label, and
     * the MIME type reach UploadTask.
     */
    public void sendReport(final String source, final String sourceType, HashMap userData, final String latitude, final String longitude, final String address, final String province, final String district)
    {
        // A shared report chose no subject: it sends id 0, the spinner's "nothing chosen" value.
        IdKod animalType = (this.animalCode != null) ? this.animalCode : new IdKod(0, "Seçiniz");
        new UploadTask(this, source, (String) userData.get("kisiId"), latitude, longitude, address, province, district, (String) userData.get("kimlikNo"), this.descriptionEdit.getText().toString().trim(), this.contactChoice, this.sourceType, sourceType, this.submitButton, this.hayvanCheck, animalType, this.dogaCheck).execute();
    }

    /**
     * Hides the image pane, shows the video pane, binds the shared MediaController anchored to the
     * video view, and starts playback of the given path.
     */
    public void playVideo(String path)
    {
        this.imageView.setVisibility(View.GONE);
        this.imageLayout.setVisibility(View.GONE);

        this.videoView.setVisibility(View.VISIBLE);
        this.videoLayout.setVisibility(View.VISIBLE);
        this.videoView.setVideoPath(path);

        this.videoView.setMediaController(this.mediaController);
        this.mediaController.setAnchorView(this.videoView);
        this.videoView.start();
    }

    /**
     * Used on the in-app path: reads person id, coordinates, address, province, district and
     * document number from the launching intent. Only when all seven extras are present does it
     * start UploadTask; otherwise, or on any exception, it shows the generic error and sends
     * nothing. Unlike sendReport, a null subject code is passed on as is.
     */
    public void uploadReport(String source, String sourceType) {
        try {
            String tcNo = this.startIntent.getStringExtra("KisiId");
            String latitude = this.startIntent.getStringExtra("enlem");
            String longitude = this.startIntent.getStringExtra("boylam");
            String addressText = this.startIntent.getStringExtra("adres");
            String provinceName = this.startIntent.getStringExtra("il");
            String districtName = this.startIntent.getStringExtra("ilce");
            String documentNo = this.startIntent.getStringExtra("kimlikno");
            String message = this.descriptionEdit.getText().toString().trim();
            if ((tcNo != null) && (latitude != null) && (longitude != null) && (addressText != null) && (provinceName != null) && (districtName != null) && (documentNo != null)) {
                new UploadTask(this, source, tcNo, latitude, longitude, addressText, provinceName, districtName, documentNo, message, this.contactChoice, this.sourceType, sourceType, this.submitButton, this.hayvanCheck, this.animalCode, this.dogaCheck).execute();
            } else {
                if ((this.progressDialog != null) && (this.progressDialog.isShowing())) {
                    this.progressDialog.dismiss();
                }
                showAlertDialog("Hata", getString(R.string.yardimHata), false);
            }
        } catch (Exception e) {
            if ((this.progressDialog != null) && (this.progressDialog.isShowing())) {
                this.progressDialog.dismiss();
            }
            showAlertDialog("Hata", getString(R.string.yardimHata), false);
        }
    }

	/**
	 * Connects asynchronously; success reaches onConnected, which starts location updates, and
	 * onResume connects again after each onPause disconnect.
	 */
	protected synchronized void buildApiClient() {
		apiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API).build();
		apiClient.connect();
	}

	/**
	 * No retry happens here, so a failed connection leaves latitude and longitude empty and shared
	 * submits are refused.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	/**
	 * Returns false after asking for fine location with request code 99, whose answer arrives in
	 * onRequestPermissionsResult; returns true after starting the settings check when the
	 * permission is already held. Both rationale branches send the same request, so no explanation
	 * is shown first.
	 */
	public boolean checkLocationPermission() {
		if (ContextCompat.checkSelfPermission(this,
				permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					permission.ACCESS_FINE_LOCATION)) {
				ActivityCompat.requestPermissions(this, new String[]{
						permission.ACCESS_FINE_LOCATION
				}, 99);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{
						permission.ACCESS_FINE_LOCATION
				}, 99);
			}
			return false;
		} else {
			requestLocationSettings();
			return true;
		}
	}

    /**
     * Dispatches by request code: 2 is the gallery, 3 the camera, 1 the location settings dialog,
     * and 248 plays the stored video path. A result that matches none of these is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the gallery picker.
        if ((requestCode == 2) && (resultCode == RESULT_OK) && (data != null)) {
            // Only image content is accepted; other types leave imagePath and mediaMode as they
            // were.
            String type = getContentResolver().getType(data.getData());
            if ((type != null) && (type.contains("image"))) {
                String[] filePathColumn = { MediaStore.Images.Media.DATA };
                if (data.getData() != null) {
                    Uri mImageUri = data.getData();
                    Cursor cursor = getContentResolver().query(mImageUri, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    imagePath = (columnIndex >= 0) ? cursor.getString(columnIndex) : "";
                    cursor.close();
                    loadImage(imagePath);
                    this.mediaMode = 1;
                }
            }
        } else if ((requestCode == 3) && (resultCode == RESULT_OK)) {
            // The camera wrote to imageUri, so its DATA column gives the file path;
            // getColumnIndexOrThrow throws if the provider has no such column.
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = managedQuery(this.imageUri, projection, null, null, null);
            int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            loadImage(cursor.getString(column_index_data));
            // Made visible even when loadImage found no file, because loadImage then skips
            // showImage.
            this.imageView.setVisibility(View.VISIBLE);
            this.mediaMode = 1;
        } else if ((requestCode == 1) && (resultCode == RESULT_OK)) {
            // Accepted settings restart the screen with the same intent and no animation, so
            // onCreate reruns, rereads any shared content and builds a new location client.
            this.restarting = true;
            finish();
            overridePendingTransition(0, 0);
            startActivity(getIntent());
            overridePendingTransition(0, 0);
        } else {
            // A declined settings dialog gets a non-cancelable prompt that can rerun the settings
            // check; the return skips the video case below.
            if ((requestCode == 1) && (resultCode == RESULT_CANCELED)) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setMessage("Cihaz Konum Ayarınız Açık Olmalıdır!");

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "İzin Ver", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AciklamaActivity.this.requestLocationSettings();
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "İptal", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.setCancelable(false);
                alertDialog.show();
                return;
            }
            // Plays the static videoPath, not anything carried in the result data.
            if ((resultCode == RESULT_OK) && (requestCode == 248) && 
                    (data != null))
                playVideo(videoPath);
        }
    }

    /**
     * Asks for high-accuracy fixes every second, faster than the 10 s request used only for the
     * settings check.
     */
    public void onConnected(Bundle bundle)
    {
        this.locationRequest = new LocationRequest();

        this.locationRequest.setInterval(1000L);
        this.locationRequest.setFastestInterval(1000L);
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // Without the permission no updates are requested, so latitude and longitude stay "" and
        // a shared report is refused at submit.
        if (ContextCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            LocationServices.FusedLocationApi.requestLocationUpdates(this.apiClient, this.locationRequest, this);
    }

    /**
     * Reverse-geocodes each fix with the device locale, asking for up to five addresses and using
     * the first. For accuracy 12.5 the stored address ends with " Doğruluk (Konuma Olan Uzaklık):
     * 12.5 Metre". A null location clears the address and both coordinates just as a failed lookup
     * does.
     */
    public void onLocationChanged(Location location)
    {
        this.lastLocation = location;

        if (location != null) {
            this.geocoder = new Geocoder(this, Locale.getDefault());
            try {
                this.addresses = this.geocoder.getFromLocation(this.lastLocation.getLatitude(), this.lastLocation.getLongitude(), 5);
                if ((this.addresses == null) || (this.addresses.isEmpty()))
                    throw new IOException("No address for this location");

                // District and province come from the same first address and may be null when the
                // geocoder has no value for them.
                this.addressText = this.addresses.get(0).getAddressLine(0);

                this.districtName = this.addresses.get(0).getSubAdminArea();
                this.provinceName = this.addresses.get(0).getAdminArea();
                this.accuracy = this.lastLocation.getAccuracy();
                // Coordinates are stored only after geocoding succeeds. An IOException, or no
                // address for the fix, clears all three fields even though a fix exists.
                this.latitude = String.valueOf(this.lastLocation.getLatitude());
                this.longitude = String.valueOf(this.lastLocation.getLongitude());
                this.addressText += " Doğruluk (Konuma Olan Uzaklık): " + this.accuracy + " Metre";

                if (this.fixCount < 1)
                    this.fixCount += 1;
            }
            catch (IOException e) {
                this.addressText = "";
                this.latitude = "";
                this.longitude = "";
            }
        } else {
            this.addressText = "";
            this.latitude = "";
            this.longitude = "";
        }
    }

    /**
     * Disconnecting stops location updates while the screen is hidden; the receiver is
     * unregistered under the same apiClient check that guarded its registration in onResume.
     */
    protected void onPause()
    {
        super.onPause();
        if (this.apiClient != null) {
            this.apiClient.disconnect();
            if (this.providerReceiver != null)
                unregisterReceiver(this.providerReceiver);
        }
    }

    /**
     * Code 1 comes from the two six-permission requests and code 99 from checkLocationPermission.
     * For code 1 every result is read by position, and any denial shows a toast and finishes the
     * screen. For 99 a denial offers a retry or closing the screen, and a grant starts the
     * settings check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1:
                // An empty result array skips the check and leaves the screen open.
                if (grantResults.length >0) {
                    // Slots 4 and 5 hold the media read results on API 33 and the storage results
                    // before it; the variable names follow the older list.
                    boolean internetPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean coarseLocationPermission = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean fineLocationPermission = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    boolean cameraPermission = grantResults[3] == PackageManager.PERMISSION_GRANTED;
                    boolean readStoragePermission = grantResults[4] == PackageManager.PERMISSION_GRANTED;
                    boolean writeStoragePermission = grantResults[5] == PackageManager.PERMISSION_GRANTED;

                    if ((internetPermission) && (coarseLocationPermission) && (fineLocationPermission) && (cameraPermission) && (readStoragePermission) && (writeStoragePermission))
                        Toast.makeText(this, "Tüm İzinler Verildi", Toast.LENGTH_LONG).show();
                    else {
                        Toast.makeText(this, "Tüm İzinler Verilmedi", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
                break;
						case 99:
	                    // An empty result array, as when the request is interrupted, is treated
	                    // like a denial.
	                    if (grantResults.length <=0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
		                    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		                    alertDialog.setMessage("Uygulamanın Konum Erişiminize İzin Veriniz!");

		                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "İzin Ver", new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int which) {
				                    AciklamaActivity.this.checkLocationPermission();
				                    alertDialog.dismiss();
			                    }
		                    });
		                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "İptal", new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int which) {
				                    alertDialog.dismiss();
				                    AciklamaActivity.this.finish();
			                    }
		                    });

		                    alertDialog.setCancelable(false);
		                    alertDialog.show();
	                    }
	                    else{
                              if (ContextCompat.checkSelfPermission(this,
                                      permission.ACCESS_FINE_LOCATION)
                                      == PackageManager.PERMISSION_GRANTED) {
	                              requestLocationSettings();
                              }
	                    }
	                    // Returns directly; nothing follows the switch, so this acts like the
	                    // break in case 1.
	                    return;
            default:
                break;
        }
    }

	/**
	 * Reconnects the client after onPause and listens for location provider changes while visible;
	 * both only happen on the share path, where apiClient exists.
	 */
	protected void onResume() {
		super.onResume();
		if (apiClient != null) {
			apiClient.connect();
			registerReceiver(this.providerReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
		}

	}

    /**
     * Registered in onResume and unregistered in onPause, so it only reacts while the screen is in
     * the foreground.
     */
    private BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // The screen reacts only when the GPS provider has just been turned off.
            if ((intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) && 
                    (!((LocationManager)context.getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)))
            {
                // Posted with a 10 ms delay on the thread running onReceive, so the settings check
                // starts after the broadcast has been handled.
                new Handler().postDelayed(AciklamaActivity.this.locationCheckTask, 10L);
            }
        }
    };

    /**
     * Reruns the settings check, which can show the system dialog asking to turn location back on.
     */
    private Runnable locationCheckTask = new Runnable() {
        public void run() {
            AciklamaActivity.this.requestLocationSettings();
        }
    };

    /**
     * True only when all six permissions of requestLegacyPermissions are granted; any one missing
     * makes openCamera and openGallery ask again.
     */
    public boolean hasLegacyPermissions() {
        int inetPermission = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.INTERNET);
        int gpsPermissionCoarse = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION);
        int gpsPermissionFine = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION);
        int cameraPermission = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.CAMERA);
        int readPermission = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return (inetPermission == PackageManager.PERMISSION_GRANTED) && (gpsPermissionCoarse == PackageManager.PERMISSION_GRANTED) && (gpsPermissionFine == PackageManager.PERMISSION_GRANTED) && (cameraPermission == PackageManager.PERMISSION_GRANTED) && (readPermission == PackageManager.PERMISSION_GRANTED) && (writePermission == PackageManager.PERMISSION_GRANTED);
    }

	/**
	 * Same as hasLegacyPermissions, with the two media read permissions used from API 33 in place
	 * of storage.
	 */
	public boolean hasMediaPermissions() {
        int inetPermission = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.INTERNET);
        int gpsPermissionCoarse = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION);
        int gpsPermissionFine = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION);
        int cameraPermission = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.CAMERA);
        int readVideoPermission = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_MEDIA_VIDEO);
        int readImagesPermission = ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.READ_MEDIA_IMAGES);

        return (inetPermission == PackageManager.PERMISSION_GRANTED) && (gpsPermissionCoarse == PackageManager.PERMISSION_GRANTED) && (gpsPermissionFine == PackageManager.PERMISSION_GRANTED) && (cameraPermission == PackageManager.PERMISSION_GRANTED) && (readVideoPermission == PackageManager.PERMISSION_GRANTED) && (readImagesPermission == PackageManager.PERMISSION_GRANTED);
    }

	/**
	 * Walks only the direct children of the given folder and hands the matching ones to
	 * deleteRecursive; a folder that does not exist is skipped. When the folder passed in is the
	 * app's external data folder, its "files" child holds the getExternalFilesDir folders, so
	 * earlier createImageFile temp photos are removed here too.
	 */
	public void clearAppCache(File file) {
		if (file.exists()) {
            String[] children = file.list();
            // only the "cache" and "files" folders are removed
            for (String s : children) {
                if (s.equals("cache") || s.equals("files")) {
                    deleteRecursive(new File(file, s));
                }
            }
		   }
	   }
}
