package tr.gov.norvimex.haydi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stub.HaydiStubServer;

/**
 * Starts the stand-in server once per JVM. The sandbox leaves org.apache.http to httpclient (the
 * old copies in android-all break UploadTask) and shares the stand-in's classes with it, so tests
 * see its OUTBOX and REPORTS.
 */
public class HaydiTestRunner extends RobolectricTestRunner
{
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
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("stub.")
                .build();
    }

    /** The extras YardimIsteActivity hands to SpinnerActivity, and SpinnerActivity on to AciklamaActivity. */
    public static Intent reportExtras(Intent intent)
    {
        return intent.putExtra("KisiId", "1").putExtra("kimlikno", "12345678901")
                .putExtra("enlem", "39.92").putExtra("boylam", "32.85").putExtra("adres", "Kızılay Meydanı")
                .putExtra("il", "Ankara").putExtra("ilce", "Çankaya");
    }

    /** Runs the main looper until the app's background work (Volley, UploadTask) has answered. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
