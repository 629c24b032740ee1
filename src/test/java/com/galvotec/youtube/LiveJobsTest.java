package com.galvotec.youtube;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.brinotia.utils.WhiteButtonDrawable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The live screen's jobs, each from a broadcast gone live on the stand-in. */
public class LiveJobsTest extends OnPhone {
    Activity a;
    String id;

    @Before
    public void goLive() throws Exception {
        // Animation frames only as the pump moves the clock: unpaused, each frame moves it, so
        // the hearts' endless swinging would run their five seconds within one step.
        ShadowChoreographer.setPaused(true);
        a = Device.setupScreen().get();
        JobsTest.goLive(a, "Live");
        id = frame().mStreamURL.substring("http://y2u.be/".length());
    }

    @Test
    public void colourEffectStripSetsTheCameraEffect() {
        Device.click(a, R.id.rec_filters);
        // The filter names are collected in view order, which is expected to match the strip's
        // order.
        List<View> names = Device.views(a.getWindow().getDecorView(), v -> v.getId() == R.id.filter_name);
        List<String> texts = new ArrayList<>();
        for (View v : names) texts.add(((TextView) v).getText().toString());
        assertEquals(Arrays.asList("None", "Mono", "Negative", "Sepia", "Aqua"), texts);
        ((View) names.get(3).getParent()).performClick();
        assertEquals("sepia", Device.DeviceCamera.live.real.getParameters().getColorEffect());
    }

    @Test
    public void editDialogRenamesSetsCategoryAndPrivacy() throws Exception {
        Device.click(a, R.id.rec_edit);
        Spinner category = Device.dialog().findViewById(R.id.stream_category_editor);
        // The spinner is matched by item value, not position. If no item equals "Gaming", nothing
        // is selected and the category check below fails.
        for (int i = 0; i < category.getCount(); i++) if ("Gaming".equals(category.getItemAtPosition(i))) category.setSelection(i);
        ((TextView) Device.dialog().findViewById(R.id.stream_title_editor)).setText("Edited live");
        ((RadioButton) Device.dialog().findViewById(R.id.privacy_unlisted)).setChecked(true);
        Device.run(0.2);
        Device.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Device.until(() -> {
            JSONObject v = Device.item("videos?part=snippet&id=" + id).getJSONObject("snippet");
            // Title and category are read from the video resource, privacy from the broadcast
            // resource. "20" is the category id expected for "Gaming".
            return v.getString("title").equals("Edited live") && v.getString("categoryId").equals("20")
                    && Device.item("liveBroadcasts?part=status&id=" + id).getJSONObject("status").getString("privacyStatus").equals("unlisted");
        }));
        assertEquals(a.getString(R.string.unlisted_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewerFeedbackHealthAndConnectionLost() throws Exception {
        standin("viewer?v=" + id + "&n=5"); // first: the app reads viewers at most every 30 s
        for (String s : new String[] { "like", "dislike", "favorite" }) standin(s + "?v=" + id);
        List<View> hearts = new ArrayList<>();
        assertTrue(Device.pump(() -> {
            // `hearts.add` returns true for a new view, so the scale check runs once, on each
            // heart the first time it is seen.
            for (View h : hearts()) if (!hearts.contains(h) && hearts.add(h)) assertEquals(0f, h.getScaleX(), 0); // pops in from nothing
            return hearts.size() == 3;
        }, 40));
        Device.run(1);
        View last = hearts.get(2);
        // One second later, the third heart has reached full size and is swinging.
        assertTrue(last.getScaleX() == 1 && last.getRotation() != 0);

        Device.lastFrame = Long.MAX_VALUE; // from now the camera gives no frames: the engine sends nothing
        standin("chat?v=" + id + "&author=Ann&text=k");
        // One chat message "k" is followed by 23 more, named c0 to c22, so that the list
        // overflows.
        for (int i = 0; i < 23; i++) standin("chat?v=" + id + "&author=Ann&text=c" + i);
        assertTrue(Device.pump(() -> !rows().isEmpty(), 30));
        assertEquals(1, rows().size()); // one at a time
        TextView k = rows().get(0).findViewById(R.id.commentText); // one letter, one line high
        // A single-letter comment must still get a row at least one text line high.
        assertTrue(text(rows().get(0)).equals("k") && k.getLayoutParams().height >= k.getLineHeight());
        assertTrue(Device.pump(() -> text(rows().get(0)).equals("c22"), 60));
        Device.run(1);
        List<View> rows = rows();
        assertTrue(rows.size() < 23);
        // Newest first and lowest; each older row sits higher and fainter, below the top edge.
        float top = 10 * a.getResources().getDisplayMetrics().density;
        // Index 0 is the newest row. Each later index must be both higher on screen and more
        // transparent than the one before it.
        for (int i = 1; i < rows.size(); i++) assertTrue(rows.get(i).getY() < rows.get(i - 1).getY() && rows.get(i).getAlpha() < rows.get(i - 1).getAlpha());
        for (View r : rows) assertTrue(r.getY() > top && r.getVisibility() == View.VISIBLE);
        // Removed 5 s after popping in; the swings of +-10, -+20, +-20... about where it started end 10 degrees off it.
        for (View h : hearts) assertTrue(h.getParent() == null && Math.abs(h.getRotation()) == 10);

        // Because the camera no longer gives frames, health must drop to the no-data text before
        // the connection is cut.
        assertTrue(Device.pump(() -> Device.text(a, R.id.rec_stream_health_status).equals(a.getString(R.string.stream_health_nodata)), 30));
        standin("drop"); // the ingestion servers lose the connection
        assertTrue(Device.pump(() -> Device.dialogText().equals(a.getString(R.string.connection_lost)), 60));
        // The viewer count sent first as `n=5` must appear on screen by the end.
        assertTrue(Device.pump(() -> Device.text(a, R.id.views_count_text).equals("5"), 30));
    }

    @Test
    public void soundMeterFollowsTheMicrophoneAndPressedIconsTurnGrey() throws Exception {
        YoutubeSoundMeter meter = frame().mSoundLevel;
        assertSame(a.findViewById(R.id.sound_level), meter);
        // `progress` is private, so it is read by reflection on each pump pass.
        java.lang.reflect.Field progress = YoutubeSoundMeter.class.getDeclaredField("progress");
        progress.setAccessible(true);
        // The device's tone peaks at 6000 of the meter's 8000: the top quarter stays empty.
        assertTrue(Device.pump(() -> {
            try {
                // Allows ±0.01 around 0.25.
                return Math.abs(progress.getFloat(meter) - 0.25f) < 0.01f;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 10));
        assertEquals("mono", Device.text(a, R.id.sound_level_title));
        Device.click(a, R.id.rec_mic_on);
        // Turning the microphone off hides the whole meter container, not just the level.
        assertNull(Device.shown(a, R.id.sound_level_container));

        Drawable icon = ((ImageView) a.findViewById(R.id.rec_flash_on)).getDrawable();
        icon.setState(new int[] { android.R.attr.state_pressed });
        ColorMatrix m = new ColorMatrix();
        ((ColorMatrixColorFilter) icon.getCurrent().getColorFilter()).getColorMatrix(m);
        float[] f = m.getArray();
        int pressed = 0xFF000000; // an opaque white pixel through the filter
        // Each output channel row c sums its four multipliers times 255 (white input, opaque
        // alpha), then adds its offset, shifted to red (16), green (8) or blue (0). For example,
        // the row 0.3, 0.3, 0.3, 0 with offset 0 gives 229, which is 0xE5.
        for (int c = 0; c < 3; c++) pressed |= (int) (255 * (f[c * 5] + f[c * 5 + 1] + f[c * 5 + 2] + f[c * 5 + 3]) + f[c * 5 + 4]) << (16 - 8 * c);
        assertEquals(WhiteButtonDrawable.gPressedColor, pressed);
    }

    YoutubeRecorderLiveFrame frame() {
        // The live frame is found as the parent of the record button.
        return (YoutubeRecorderLiveFrame) a.findViewById(R.id.rec_button).getParent();
    }

    ViewGroup top() {
        // This is the first child of the content view, the layout that hearts are added to
        // directly.
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    List<View> hearts() {
        // Only direct children of `top()` count, so image views nested deeper, such as toolbar
        // icons, are left out.
        return Device.views(top(), v -> v.getParent() == top() && v instanceof ImageView);
    }

    List<View> rows() {
        // Rows are found anywhere below `top()`, in view order.
        return Device.views(top(), v -> v instanceof YoutubeCommentItem);
    }

    static String text(View row) {
        return ((TextView) row.findViewById(R.id.commentText)).getText().toString();
    }

    static void standin(String input) throws Exception {
        // The response body is ignored; only a failing request makes this throw.
        Device.http("GET", "https://www.youtube.com/standin/" + input, null, null);
    }
}
