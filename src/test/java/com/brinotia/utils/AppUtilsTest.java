package com.brinotia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import com.galvotec.youtube.R;
import com.galvotec.youtube.ShadowTextToast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowTextToast.class)
public class AppUtilsTest {
    @Test
    public void errorToastShowsTheAppStringWithTheAppIcon() {
        Context context = RuntimeEnvironment.getApplication();
        AppUtils.showError(context, R.string.youtube_app_name);

        assertEquals("YouTube Live", ShadowToast.getTextOfLatestToast());
        Toast toast = ShadowToast.getLatestToast();
        TextView message = (TextView) toast.getView().findViewById(android.R.id.message);
        assertNotNull(message.getCompoundDrawables()[0]);
    }
}
