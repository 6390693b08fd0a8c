/*
 * Decides whether the app runs in an environment it treats as compromised: a test-signed build, su
 * files, certain installed packages, a debugger, an emulator, or an unexpected package name.
 * isCompromised first stores the given context in a shared static field. hasRootApps and
 * isRepackaged read that field, so isCompromised must have run before isRepackaged is called on
 * its own.
 */
package app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;

import java.io.File;

public abstract class RootDetector
{
    static Context appContext;

    private static boolean isTestBuild()
    {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }

    private static boolean hasEmulatorFingerprint()
    {
        String fingerprint = Build.FINGERPRINT;
        String hardware = Build.HARDWARE;
        String product = Build.PRODUCT;
        String model = Build.MODEL;

        // Matches are case-sensitive substrings of the build fields; for example, a product
        // "sdk_gphone" matches "sdk".
        return fingerprint.contains("generic")
               || fingerprint.contains("test-keys")
               || fingerprint.contains("vbox")
               || model.contains("google_sdk")
               || product.contains("sdk")
               || hardware.contains("goldfish") //for emulator providers
               || hardware.contains("ranchu") //for emulator providers
               || hardware.contains("vbox86"); //for emulator providers
    }

    private static boolean hasEmulatorModel()
    {
        String emulatorModel = Build.MODEL;
        String emulatorBrand = Build.BRAND;
        String manufacturer = Build.MANUFACTURER;
        String product = Build.PRODUCT;

        // Only the product name is lowercased before matching; the model, manufacturer and brand
        // checks stay case-sensitive.
        return emulatorModel.contains("Android SDK")
               || emulatorModel.contains("Emulator")
               || manufacturer.contains("Genymotion")
               || emulatorBrand.contains("generic")
               || product.toLowerCase().contains("nox")
               || product.toLowerCase().contains("bluestacks")
               || product.toLowerCase().contains("ldplayer");
    }

    private static boolean hasRootApps()
    {
        String [] rootedApps = {"com.topjohnwu.magisk", "eu.chainfire.supersu"};
        PackageManager pm = appContext.getPackageManager();

        // getPackageInfo throws when the package is not installed, so returning normally means it
        // was found. Any exception moves the loop on to the next name.
        for (String rootedApp : rootedApps)
        {
            try
            {
                pm.getPackageInfo(rootedApp, 0);
                return true;
            } catch (Exception e) { }
        }

        return false;
    }

    private static boolean hasSuBinary()
    {
        String [] binaryPaths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk", "/system/app/Magisk.apk"};

        for(String binaryPath : binaryPaths)
        {
            File file = new File(binaryPath);

            // A path counts as soon as it exists; nothing checks that it is a file or that it can
            // be run.
            if(file.exists())
            {
                return true;
            }
        }

        return false;
    }

    public static boolean isDebuggerAttached()
    {
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
    }

    public static boolean isEmulator()
    {
        return hasEmulatorFingerprint() || hasEmulatorModel();
    }

    public static boolean isRepackaged()
    {
        String packageName = "tr.gov.norvimex.haydi";

        String packageNameOfCurrentApp = appContext.getPackageName();

        return !packageNameOfCurrentApp.equals(packageName);
    }

    public static boolean isCompromised(Context context)
    {
        appContext = context;

        // The checks run in this order and stop at the first true one. Once an earlier check
        // matches, the later checks, including the package lookups, are skipped.
        return isTestBuild() || hasSuBinary() || hasRootApps() || isDebuggerAttached() || isEmulator() || isRepackaged();
    }
}
