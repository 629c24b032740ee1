/*
 * Walks one full session of the app on the simulated phone, printing the screen after each step
 * and the broadcast list at four points. The steps run in order on one activity: permissions,
 * splash, sign-in, setup, a titled start, five seconds live, stop and confirm, the next setup,
 * then back and confirm until the activity finishes. Nothing is asserted and the results of
 * Device.pump are ignored, so a wait that runs out does not fail it.
 */
package com.galvotec.youtube;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.GoogleStandIn;

/**
 * The start (README): the Google stand-in, then the launcher activity on the simulated phone,
 * printing what the screen shows from the splash through sign-in and setup to live and back.
 * Run with {@code mvn -q test -Dtest=StartApp}; surefire's default patterns leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { ShadowTextToast.class, Device.DeviceCamera.class })
public class StartApp {
    @Test
    public void start() throws Exception {
        GoogleStandIn.start();
        Device.setUp();
        // Device.launch starts the launcher activity; its first request is for permissions, and
        // their names are printed.
        ActivityController<? extends Activity> c = Device.launch();
        Activity a = c.get();
        show("launched, asks for " + String.join(", ", org.robolectric.Shadows.shadowOf(a).getLastRequestedPermission().requestedPermissions), a);
        Device.grantPermissions(c);
        Device.run(3);
        show("permissions granted, splash", a);
        // The splash is taken as over once an activity has been started for result, the sign-in
        // page.
        Device.pump(() -> org.robolectric.Shadows.shadowOf(a).peekNextStartedActivityForResult() != null, 30);
        show("splash over, sign-in opened", a);
        show("sign-in page, code exchanged", Device.signIn(c));
        // Setup counts as ready when the start button is shown and the user name is filled in.
        Device.pump(() -> Device.shown(a, R.id.recorder_start) != null && !Device.text(a, R.id.pre_rec_user_name).isEmpty(), 60);
        show("setup screen", a);
        print(Device.youtube("GET", "liveBroadcasts?part=snippet,status&broadcastStatus=all"));
        ((EditText) a.findViewById(R.id.stream_title_editor)).setText("My first stream");
        Device.click(a, R.id.recorder_start);
        Device.run(0.3);
        show("title typed, Start pressed", a);
        // The live screen is recognised by rec_timer being shown.
        Device.pump(() -> Device.shown(a, R.id.rec_timer) != null, 60);
        show("live", a);
        Device.run(5);
        show("live, 5 s later", a);
        print(Device.youtube("GET", "liveBroadcasts?part=snippet,status&broadcastStatus=all"));
        // Stopping asks for confirmation. After yes, the next broadcast is set up, seen as
        // recorder_start being shown again.
        Device.click(a, R.id.rec_button);
        Device.run(0.3);
        show("stop pressed", a);
        Device.answer(DialogInterface.BUTTON_POSITIVE);
        Device.run(0.3);
        show("stop confirmed", a);
        Device.pump(() -> Device.shown(a, R.id.recorder_start) != null, 60);
        show("next broadcast set up", a);
        print(Device.youtube("GET", "liveBroadcasts?part=snippet,status&broadcastStatus=all"));
        // Back on the setup screen also asks first; after yes, the wait is for isFinishing.
        Device.back(a);
        Device.run(0.3);
        show("back pressed", a);
        Device.answer(DialogInterface.BUTTON_POSITIVE);
        Device.pump(a::isFinishing, 60);
        show("closed", a);
        print(Device.youtube("GET", "liveBroadcasts?part=snippet,status&broadcastStatus=all"));
    }

    // Prints a heading line and then Device.screen's text for the activity.
    static void show(String step, Activity a) {
        System.out.println("== " + step + "\n" + Device.screen(a));
    }

    // Prints one line per broadcast, with its short link, quoted title and lifeCycleStatus, read
    // from the items of the JSON the query returned.
    static void print(JSONObject list) throws Exception {
        StringBuilder s = new StringBuilder("== broadcasts on the stand-in\n");
        for (int i = 0; i < list.getJSONArray("items").length(); i++) {
            JSONObject b = list.getJSONArray("items").getJSONObject(i);
            s.append("  http://y2u.be/").append(b.getString("id")).append("  \"").append(b.getJSONObject("snippet").getString("title"))
                    .append("\"  ").append(b.getJSONObject("status").getString("lifeCycleStatus")).append('\n');
        }
        System.out.println(s);
    }
}
