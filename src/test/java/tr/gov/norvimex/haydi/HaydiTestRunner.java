/*
 * JUnit runner used by every app test, plus shared helpers: a geocoder shadow that tests opt into,
 * the full set of report extras, and a wait loop for asynchronous answers. Its constructor starts
 * HaydiStubServer before any test of the class runs. Its class-loader settings let the tests and
 * the app code reach the same server classes.
 */
package tr.gov.norvimex.haydi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stub.HaydiStubServer;

/**
 * Starts the stand-in server once per JVM. The sandbox leaves org.apache.http to httpclient (the
 * old copies in android-all break UploadTask) and shares the stand-in's classes with it, so tests
 * see its OUTBOX and REPORTS.
 */
public class HaydiTestRunner extends RobolectricTestRunner
{
    /**
     * The constructor runs for each test class; if the server fails to start, the error becomes
     * InitializationError and JUnit reports the whole class as unrunnable.
     */
    public HaydiTestRunner(Class<?> testClass) throws InitializationError
    {
        super(testClass);
        try
        {
            HaydiStubServer.start();
        }
        catch (Exception e)
        {
            throw new InitializationError(e);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
    {
        // Each prefix ends in a dot, so only these packages are left to the ordinary class loader,
        // not other packages whose names merely begin with the same letters.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("stub.")
                .build();
    }

    /** Plays the device's geocoder for every Geocoder the app makes: any place is Kızılay, Çankaya, Ankara. */
    @Implements(Geocoder.class)
    public static class KizilayGeocoder
    {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
        {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "Kızılay Meydanı");
            address.setAdminArea("Ankara");
            address.setSubAdminArea("Çankaya");
            return Collections.singletonList(address);
        }
    }

    /** The extras YardimIsteActivity hands to SpinnerActivity, and SpinnerActivity on to AciklamaActivity. */
    public static Intent reportExtras(Intent intent)
    {
        // adres, il and ilce equal what KizilayGeocoder returns, so a test sees the same place
        // through either route.
        return intent.putExtra("KisiId", "1").putExtra("kimlikno", "12345678901")
                .putExtra("enlem", "39.92").putExtra("boylam", "32.85").putExtra("adres", "Kızılay Meydanı")
                .putExtra("il", "Ankara").putExtra("ilce", "Çankaya");
    }

    /** Runs the main looper until the app's background work (Volley, UploadTask) has answered. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        // The deadline is 20 seconds from the call; once it passes, the test fails with an
        // AssertionError instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        // Idling first runs work already posted to the main looper before done is first checked;
        // results posted later from background threads run on the idles inside the loop.
        shadowOf(Looper.getMainLooper()).idle();
        while (!done.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            // The short sleep gives background threads time between polls.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
