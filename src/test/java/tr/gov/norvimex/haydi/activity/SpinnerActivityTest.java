/*
 * Tests the path from YardimIsteActivity's help button into SpinnerActivity and on to
 * AciklamaActivity. The first two tests set or leave out a last known GPS location, with
 * HaydiTestRunner.KizilayGeocoder as the geocoder shadow. They check whether the button passes the
 * user, the coordinates and the address as extras, or shows an alert. The rest build
 * SpinnerActivity from HaydiTestRunner.reportExtras, wait for its subject list and tick HayvanBox.
 * Then they search for and pick a subject, load the list twice, or press next with nothing picked.
 */
package tr.gov.norvimex.haydi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.PrefsStore;
import tr.gov.norvimex.haydi.HaydiTestRunner;
import tr.gov.norvimex.haydi.R;
import tr.gov.norvimex.haydi.entity.IdKod;

@RunWith(HaydiTestRunner.class)
public class SpinnerActivityTest
{
    /**
     * Depth-first search for the first view of the given type, root included; returns null when
     * there is none. The loop condition also checks that root is a ViewGroup, so the loop never
     * runs for a plain view.
     */
    private static <T extends View> T find(View root, Class<T> type)
    {
        if (type.isInstance(root))
            return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
        {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    @Config(shadows = HaydiTestRunner.KizilayGeocoder.class)
    public void menuOpensSubjectScreenWithLocationAndUser()
    {
        Context app = RuntimeEnvironment.getApplication();
        // The user is saved as verified so the help screen has a kisiId and a kimlikno to pass on.
        new PrefsStore(app).saveVerifiedUser("Ali", "Kaya", "11111111111", "1980", "05550000000", "7");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(39.92);
        location.setLongitude(32.85);
        // The shadow LocationManager reports this fix as the last known GPS location. The extras
        // must carry the coordinates back exactly as "39.92" and "32.85".
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        YardimIsteActivity activity = Robolectric.setupActivity(YardimIsteActivity.class);
        activity.findViewById(R.id.btnYardimIste).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SpinnerActivity.class.getName(), next.getComponent().getClassName());
        // Exactly seven extras are expected: two user values, two coordinates and three address
        // parts from the geocoder shadow. Any extra key fails this check.
        assertEquals(7, next.getExtras().size());
        assertEquals("7", next.getStringExtra("KisiId"));
        assertEquals("11111111111", next.getStringExtra("kimlikno"));
        assertEquals("39.92", next.getStringExtra("enlem"));
        assertEquals("32.85", next.getStringExtra("boylam"));
        assertEquals("Kızılay Meydanı", next.getStringExtra("adres"));
        assertEquals("Ankara", next.getStringExtra("il"));
        assertEquals("Çankaya", next.getStringExtra("ilce"));
    }

    @Test
    public void menuWithoutLocationShowsAlert()
    {
        // The permission is granted but no last known location is set, so the button reaches the
        // no-location branch rather than a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        YardimIsteActivity activity = Robolectric.setupActivity(YardimIsteActivity.class);
        activity.findViewById(R.id.btnYardimIste).performClick();

        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Starts SpinnerActivity with the extras from reportExtras and waits until both fields the
     * tests read are set. Then it ticks HayvanBox, which later comes back as hayvancheck true.
     */
    private SpinnerActivity loadSubjects() throws Exception
    {
        SpinnerActivity activity = Robolectric.buildActivity(SpinnerActivity.class, HaydiTestRunner.reportExtras(new Intent())).setup().get();
        HaydiTestRunner.waitFor(() -> activity.spinnerArrayAdapter != null && activity.spinneridkod != null);
        activity.findViewById(R.id.HayvanBox).performClick();
        return activity;
    }

    @Test
    public void searchedSubjectIsPickedAndPassedOn() throws Exception
    {
        SpinnerActivity activity = loadSubjects();
        assertEquals("Seçiniz", activity.spinnerArrayAdapter.getItem(0).getKod());
        // Six entries means the "Seçiniz" placeholder plus five subjects.
        assertEquals(6, activity.spinnerArrayAdapter.getCount());

        View spinner = activity.findViewById(R.id.Spinnerhayvan);
        long now = SystemClock.uptimeMillis();
        // A tap is simulated as a down then an up event at point (1, 1), both stamped now, to open
        // the spinner's picker.
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        spinner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        // The picker is a DialogFragment tagged "TAG". It is waited for because it is not in the
        // fragment manager at once.
        HaydiTestRunner.waitFor(() -> activity.getFragmentManager().findFragmentByTag("TAG") != null);
        View dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("TAG")).getDialog().getWindow().getDecorView();
        // The picker's list and search box are found by type, so the test does not depend on their
        // ids.
        ListView list = find(dialog, ListView.class);
        assertEquals(6, list.getCount());

        // Typing "Kaçak" must narrow the list to one row. The count is waited for rather than read
        // at once.
        find(dialog, EditText.class).setText("Kaçak");
        HaydiTestRunner.waitFor(() -> list.getCount() == 1);
        // The remaining row is at position 0 of the filtered list, yet the picked subject must
        // have id 4. This shows the click maps back through the filter instead of to unfiltered
        // row 0, the placeholder.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        HaydiTestRunner.waitFor(() -> activity.spinneridkod.getId() == 4);

        activity.findViewById(R.id.btnileri).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AciklamaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Kaçak Avlanma", ((IdKod) next.getSerializableExtra("hayvanmadde")).getKod());
        assertTrue(next.getBooleanExtra("hayvancheck", false));
        // ilce must reach AciklamaActivity unchanged from the intent SpinnerActivity was started
        // with.
        assertEquals("Çankaya", next.getStringExtra("ilce"));
    }

    @Test
    public void loadingAgainWhileLoadingLeavesNoLoadingDialog() throws Exception
    {
        SpinnerActivity activity = loadSubjects();
        // As onStart does when the screen restarts while the list before is still coming.
        activity.loadItems();
        // With two loads running, the wait below passes only when no dialog that was shown is
        // still up. A count of 6, not 12, shows the list was not added twice.
        activity.loadItems();

        HaydiTestRunner.waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        assertEquals(6, activity.spinnerArrayAdapter.getCount());
    }

    @Test
    public void animalReportWithoutSubjectIsWarned() throws Exception
    {
        SpinnerActivity activity = loadSubjects();
        // HayvanBox is ticked but the spinner still shows the placeholder, so next must warn and
        // start nothing.
        activity.findViewById(R.id.btnileri).performClick();

        assertEquals("Lütfen İhbar Maddesi Seçiniz.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
