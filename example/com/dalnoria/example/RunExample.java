/*
 * Test entry that runs the example activity through Robolectric's lifecycle with its permissions
 * granted.
 */
package com.dalnoria.example;

import android.Manifest;

import com.dalnoria.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Launches ExampleActivity under Robolectric, the host, with the app's permissions granted. */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    @Test
    public void run() {
        // Granted before buildActivity, because setup() runs onCreate, which hands the context
        // over and needs all four permissions.
        Host.grantPermissions(RuntimeEnvironment.getApplication(), Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET, Manifest.permission.CAMERA);
        Robolectric.buildActivity(ExampleActivity.class).setup();
    }
}
