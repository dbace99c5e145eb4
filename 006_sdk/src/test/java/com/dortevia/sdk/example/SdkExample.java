package com.dortevia.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host of the example: Robolectric stands in for the device. It grants the permissions that the
 * app declares, as a device does, shows the log, and starts the example activity. Run on its own
 * with -Dtest=SdkExample (see the README); the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Test
    public void runExample() {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // The permission that src/main/AndroidManifest.xml declares.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        System.out.println("host: granted " + Manifest.permission.INTERNET);

        Robolectric.buildActivity(ExampleActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
