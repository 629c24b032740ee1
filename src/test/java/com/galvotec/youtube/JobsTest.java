package com.galvotec.youtube;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowTextToast.class, Device.DeviceCamera.class })
public class JobsTest {
    @Before
    public void phone() {
        Device.setUp();
    }

    @Test
    public void startAsksPermissionsShowsSplashThenConnectingAndOpensSignIn() throws Exception {
        ActivityController<? extends Activity> c = Device.launch();
        Activity a = c.get();
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        Device.grantPermissions(c);
        assertTrue(Device.pump(() -> Device.screen(a).contains("Version 1.2.11448"), 10));
        System.out.println(Device.screen(a));
        assertTrue(Device.pump(() -> shadowOf(a).peekNextStartedActivityForResult() != null, 20));
        System.out.println(Device.screen(a));
        assertEquals("Connecting…", Device.text(a, R.id.rec_status));
        assertTrue(shadowOf(a).peekNextStartedActivityForResult().intent.getStringExtra("URL_KEY").startsWith("https://accounts.google.com/o/oauth2/auth?"));
    }
}
