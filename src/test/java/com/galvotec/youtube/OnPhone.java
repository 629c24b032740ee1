package com.galvotec.youtube;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.GoogleStandIn;

/** Tests on the simulated phone (Device) with the Google stand-in running: a new phone before each, the app left after. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowTextToast.class, Device.DeviceCamera.class })
public abstract class OnPhone {
    @Before
    public void phone() throws Exception {
        GoogleStandIn.start();
        Device.setUp();
    }

    @After
    public void leave() {
        Device.tearDown();
    }
}
