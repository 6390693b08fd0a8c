/*
 * Robolectric tests of AciklamaActivity, the report screen. They drive it through its own buttons
 * and dialogs and check what reached HaydiStubServer. A report either arrives with
 * SpinnerActivity's extras, built by HaydiTestRunner.reportExtras, or comes from a share intent,
 * whose location is supplied by calling onLocationChanged. Pictures come from ImageProvider under
 * the haydi.test.images authority, so each test decides the MIME type and file path the activity
 * sees. signedUp counts REPORTS, and tests read the entry at that index, so reports left by
 * earlier tests never interfere.
 */
package tr.gov.norvimex.haydi.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.PrefsStore;
import stub.HaydiStubServer;
import tr.gov.norvimex.haydi.HaydiTestRunner;
import tr.gov.norvimex.haydi.R;
import tr.gov.norvimex.haydi.entity.IdKod;

@RunWith(HaydiTestRunner.class)
public class AciklamaActivityTest
{
    /**
     * Plays the media store: any content://haydi.test.images/<path> is a JPEG at <path>. Under
     * /untyped it has no MIME type, and under /nopath no file path column.
     */
    public static class ImageProvider extends ContentProvider
    {
        /**
         * Returning true marks the provider as loaded.
         */
        public boolean onCreate() { return true; }

        /**
         * Returning null is how a picture without a type is made; every other path is reported as
         * JPEG whatever the file holds.
         */
        public String getType(Uri uri) { return uri.getPath().startsWith("/untyped") ? null : "image/jpeg"; }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
        {
            MatrixCursor cursor = new MatrixCursor(new String[]{uri.getPath().startsWith("/nopath") ? "_display_name" : "_data"});
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }

        /**
         * Writes change nothing; only type and query answer.
         */
        public Uri insert(Uri uri, ContentValues values) { return null; }

        public int delete(Uri uri, String selection, String[] args) { return 0; }

        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Index of the first report this test may add, since REPORTS grows across tests.
     */
    private int reports;

    @Before
    public void signedUp()
    {
        // A stored user is required; with none, the activity opens MainActivity and finishes.
        // kisiId 7 and this kimlikNo come back in sharedTextIsSent.
        new PrefsStore(RuntimeEnvironment.getApplication()).saveVerifiedUser("Ali", "Kaya", "11111111111", "1980", "05550000000", "7");
        // Granted up front so no permission prompt interrupts the camera, location or media flows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES);
        Robolectric.setupContentProvider(ImageProvider.class, "haydi.test.images");
        // imagePath is static and outlives each test, so it is reset before the next one.
        AciklamaActivity.imagePath = "";
        reports = HaydiStubServer.REPORTS.size();
    }

    private static Uri photo() throws Exception
    {
        // A real 64 by 48 JPEG of black pixels on disk gives decoding and compression actual bytes
        // to work on.
        File file = File.createTempFile("haydi", ".jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // The absolute path becomes the URI path, which ImageProvider returns as the file path.
        return Uri.parse("content://haydi.test.images" + file.getAbsolutePath());
    }

    /** Confirms the report with "Evet" and returns the popup's message once the upload has answered. */
    private static String submit(AciklamaActivity activity, boolean uploads) throws Exception
    {
        activity.findViewById(R.id.btnihbarTamamla).performClick();
        // The confirmation is the newest dialog at this point; its positive button starts
        // validation and, if that passes, the upload.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // With no upload expected, the condition holds at once and the looper is idled only once;
        // otherwise the wait lasts until imagePath has been reset and a popup exists.
        HaydiTestRunner.waitFor(() -> !uploads || AciklamaActivity.imagePath.equals("") && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Refusals and server answers both end in this popup, so one read of txtMesaj covers every
        // outcome.
        return ((TextView) popup.getContentView().findViewById(R.id.txtMesaj)).getText().toString();
    }

    /** Opens the report screen for an animal report and picks the given picture from the gallery. */
    private static AciklamaActivity pickFromGallery(Uri picked)
    {
        // hayvancheck on with a chosen IdKod and dogacheck off makes an animal report; the IdKod's
        // kod later arrives as secilenHayvanMaddeKod.
        Intent extras = HaydiTestRunner.reportExtras(new Intent()).putExtra("hayvancheck", true)
                .putExtra("hayvanmadde", new IdKod(2, "Sahipsiz Hayvan")).putExtra("dogacheck", false);
        AciklamaActivity activity = Robolectric.buildActivity(AciklamaActivity.class, extras).setup().get();
        activity.findViewById(R.id.btnresimcek).performClick();
        // Item 1 of the picture-source dialog is the gallery; item 0 is the camera, as
        // cameraOpensWhenItsTempFileCannotBeMade shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Replays the picker returning RESULT_OK with the URI; imagePath is already set when this
        // returns, since the tests read it at once.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        return activity;
    }

    @Test
    public void reportWithGalleryPhotoIsSent() throws Exception
    {
        AciklamaActivity activity = pickFromGallery(photo());
        ((EditText) activity.findViewById(R.id.edtAciklamaa)).setText("Bacağı kırık bir köpek var.");
        // Ticking the contact box becomes iletisimeGecilsinMi Evet in the report.
        activity.findViewById(R.id.IletisimBox).performClick();
        // After the pick, imagePath names the compressed copy; its bytes are read before submit,
        // because the upload resets imagePath.
        byte[] compressed = java.nio.file.Files.readAllBytes(new File(AciklamaActivity.imagePath).toPath());

        String message = submit(activity, true);
        // The message joins a number from the server with the address line from the extras.
        assertTrue(message, message.matches("İhbarınız \\d+ numarası ile kaydedilmiştir\\. Konumunuz: Kızılay Meydanı"));
        Map<String, Object> report = HaydiStubServer.REPORTS.get(reports);
        assertEquals("Bacağı kırık bir köpek var.", report.get("ihbarciAciklamasi"));
        assertEquals("Evet", report.get("iletisimeGecilsinMi"));
        // FotografKaynagi records that the picture came through the gallery.
        assertEquals("Galeri", report.get("FotografKaynagi"));
        assertEquals("Sahipsiz Hayvan", report.get("secilenHayvanMaddeKod"));
        assertEquals("39.92", report.get("enlem"));
        // The upload carries the compressed file byte for byte.
        assertArrayEquals(compressed, (byte[]) report.get("IhbarResim"));

        // OK on the result popup leads back to YardimIsteActivity.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btnTamam).performClick();
        assertEquals(YardimIsteActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreadableUploadAnswerShowsFailureText() throws Exception
    {
        AciklamaActivity activity = pickFromGallery(photo());
        // The next report answer comes back empty, and the activity must turn the unreadable
        // answer into the generic failure text.
        HaydiStubServer.answerNextReportEmpty = true;

        assertEquals("Hata Oluştu Lütfen Daha Sonra Tekrar Deneyiniz", submit(activity, true));
    }

    @Test
    public void photoThatCannotBeCompressedIsShownAsIs() throws Exception
    {
        // The compressor writes into <cache>/images, here a file, so it cannot.
        File images = new File(RuntimeEnvironment.getApplication().getCacheDir(), "images");
        // Creating a plain file where the images directory belongs makes creating that directory
        // fail.
        images.getParentFile().mkdirs();
        images.createNewFile();
        Uri picked = photo();
        AciklamaActivity activity = pickFromGallery(picked);

        // On that fallback, imagePath is the original path from ImageProvider and the preview is
        // still shown.
        assertEquals(picked.getPath(), AciklamaActivity.imagePath);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ihbar_resim).getVisibility());
    }

    @Test
    public void pictureWithoutTypeOrPathIsLeftOut() throws Exception
    {
        // A picture without a type is left out.
        pickFromGallery(Uri.parse("content://haydi.test.images/untyped/1"));
        assertEquals("", AciklamaActivity.imagePath);
        // A picture without a path column is left out too.
        pickFromGallery(Uri.parse("content://haydi.test.images/nopath/2"));
        assertEquals("", AciklamaActivity.imagePath);

        // The same rule holds for a shared image, and the screen stays open instead of finishing.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://haydi.test.images/nopath/3"));
        AciklamaActivity activity = Robolectric.buildActivity(AciklamaActivity.class, send).setup().get();
        assertEquals("", AciklamaActivity.imagePath);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cameraOpensWhenItsTempFileCannotBeMade() throws Exception
    {
        AciklamaActivity activity = Robolectric.buildActivity(AciklamaActivity.class, HaydiTestRunner.reportExtras(new Intent())).setup().get();
        // Replacing the pictures directory with a file makes the camera's temp file impossible to
        // create.
        File pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        pictures.delete();
        pictures.createNewFile();
        activity.findViewById(R.id.btnresimcek).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // The camera intent still goes out, with request code 3.
        assertEquals(3, camera.requestCode);
        assertEquals("android.media.action.IMAGE_CAPTURE", camera.intent.getAction());
    }

    @Test
    public void reportWithMissingExtraIsNotSent() throws Exception
    {
        // A nature report with IdKod 0; removing il leaves a required extra missing.
        Intent extras = HaydiTestRunner.reportExtras(new Intent()).putExtra("dogacheck", true).putExtra("hayvanmadde", new IdKod(0, "Seçiniz"));
        extras.removeExtra("il");
        AciklamaActivity activity = Robolectric.buildActivity(AciklamaActivity.class, extras).setup().get();

        // Validation fails before any upload, so submit does not wait, and the popup shows the
        // yardimHata string.
        assertEquals(activity.getString(R.string.yardimHata), submit(activity, false));
        assertEquals(reports, HaydiStubServer.REPORTS.size());
    }

    @Test
    public void uploadTheServerRefusesShowsFailureText() throws Exception
    {
        // With an empty enlem, no report is stored and the generic failure text appears; submit
        // waits as it does for a real upload.
        Intent extras = HaydiTestRunner.reportExtras(new Intent()).putExtra("enlem", "").putExtra("dogacheck", true).putExtra("hayvanmadde", new IdKod(0, "Seçiniz"));
        AciklamaActivity activity = Robolectric.buildActivity(AciklamaActivity.class, extras).setup().get();

        assertEquals("Hata Oluştu Lütfen Daha Sonra Tekrar Deneyiniz", submit(activity, true));
        assertEquals(reports, HaydiStubServer.REPORTS.size());
    }

    @Test
    public void withoutStoredUserGoesToSignUp()
    {
        // Overwriting the user from signedUp with nulls leaves no stored kisiId.
        new PrefsStore(RuntimeEnvironment.getApplication()).saveVerifiedUser(null, null, null, null, null, null);
        AciklamaActivity activity = Robolectric.setupActivity(AciklamaActivity.class);

        // With no user, the screen hands over to sign-up and closes itself.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Opens the screen from the share sheet and plays Play Services' first location update. */
    private AciklamaActivity share(Intent send) throws Exception
    {
        // ACTION_SEND with no report extras, so the only location is the one passed to
        // onLocationChanged below.
        AciklamaActivity activity = Robolectric.buildActivity(AciklamaActivity.class, send.setAction(Intent.ACTION_SEND)).setup().get();
        Location location = new Location("fused");
        location.setLatitude(41.01);
        location.setLongitude(28.97);
        // This accuracy reappears in adres as 12.5 Metre after the geocoded line.
        location.setAccuracy(12.5f);
        activity.onLocationChanged(location);
        return activity;
    }

    @Test
    public void sharedReportWhoseLocationHasNoAddressIsRefused() throws Exception
    {
        // Without the KizilayGeocoder shadow no address is found for the point, so the report is
        // refused before any upload.
        AciklamaActivity activity = share(new Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Ormanda çöp döküldü."));

        assertEquals("Konum Bilginiz Alınamadı Daha Sonra Tekrar Deneyiniz.", submit(activity, false));
        assertEquals(reports, HaydiStubServer.REPORTS.size());
    }

    @Test
    @Config(shadows = HaydiTestRunner.KizilayGeocoder.class)
    public void sharedTextIsSent() throws Exception
    {
        // The result popup is not checked here; submit only waits for the upload to answer.
        submit(share(new Intent().setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Ormanda çöp döküldü.")), true);

        Map<String, Object> report = HaydiStubServer.REPORTS.get(reports);
        assertEquals("Ormanda çöp döküldü.", report.get("ihbarciAciklamasi"));
        assertEquals("41.01", report.get("enlem"));
        // A share carries no KisiId extra, so id and kimlikNumarasi come from the user stored in
        // signedUp.
        assertEquals("7", report.get("id"));
        assertEquals("11111111111", report.get("kimlikNumarasi"));
        // With no animal item chosen, the item id is sent as 0.
        assertEquals("0", report.get("secilenHayvanMaddeId"));
        // adres joins KizilayGeocoder's line with the accuracy set in share.
        assertEquals("Kızılay Meydanı Doğruluk (Konuma Olan Uzaklık): 12.5 Metre", report.get("adres"));
    }

    @Test
    @Config(shadows = HaydiTestRunner.KizilayGeocoder.class)
    public void sharedImageIsSent() throws Exception
    {
        submit(share(new Intent().setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo())), true);

        Map<String, Object> report = HaydiStubServer.REPORTS.get(reports);
        // dosyaTipi follows the shared intent's type.
        assertEquals("image/jpeg", report.get("dosyaTipi"));
        // The shared picture's bytes reach the server.
        assertTrue(((byte[]) report.get("IhbarResim")).length > 0);
    }
}
