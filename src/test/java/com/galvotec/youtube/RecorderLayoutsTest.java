/*
 * Inflates the live and setup recorder layouts, wires each to a listener built by reflection and
 * runs initCtrls in both light modes. It then checks that the controls these frames position carry
 * FrameLayout.LayoutParams.
 */
package com.galvotec.youtube;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RecorderLayoutsTest {
    /**
     * Answers each IYoutubeRecordActivity call by its return type. Booleans are true, except
     * isLightMultiLevel, which returns the argument. Ints are 0. A type that ArrayList can be
     * assigned to, such as List or Object, gets a new empty list. Anything else, void included,
     * gets null.
     */
    private static IYoutubeRecordActivity listener(final boolean multiLevelLight) {
        return (IYoutubeRecordActivity) Proxy.newProxyInstance(IYoutubeRecordActivity.class.getClassLoader(),
                new Class<?>[] { IYoutubeRecordActivity.class }, (proxy, method, args) -> {
                    Class<?> t = method.getReturnType();
                    if (t == boolean.class) return method.getName().equals("isLightMultiLevel") ? multiLevelLight : true;
                    if (t == int.class) return 0;
                    return t.isAssignableFrom(ArrayList.class) ? new ArrayList<>() : null;
                });
    }

    @Test
    public void recorderLayoutsInflateIntoTheirFramesAndInitialiseInBothLightModes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Each pass inflates fresh frames with no parent, so the multi-level pass and the on/off
        // pass are checked on separate views.
        for (boolean multiLevel : new boolean[] { true, false }) {
            YoutubeRecorderLiveFrame live = (YoutubeRecorderLiveFrame) inflater.inflate(R.layout.youtube_recorder_live, null);
            live.setListener(listener(multiLevel));
            live.initCtrls();
            YoutubeRecorderSetupFrame setup = (YoutubeRecorderSetupFrame) inflater.inflate(R.layout.youtube_recorder_before_live, null);
            setup.setListener(listener(multiLevel));
            setup.initCtrls();
            // The frames place these through FrameLayout.LayoutParams and skip them silently otherwise.
            assertTrue(live.findViewById(R.id.rec_button).getLayoutParams() instanceof FrameLayout.LayoutParams);
            assertTrue(live.findViewById(R.id.rec_light_switch).getLayoutParams() instanceof FrameLayout.LayoutParams);
            assertTrue(setup.findViewById(R.id.rec_light_switch).getLayoutParams() instanceof FrameLayout.LayoutParams);
        }
    }
}
