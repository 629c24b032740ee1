package com.galvotec.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Chat rows and hearts, fed to the activity's listener as YoutubeLiveStream's polls feed it.
 * Robolectric runs animation frames on the idle looper until they end.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerFeedbackTest {
    private static final long HOUR = 3600000;
    private ViewGroup top;
    private YoutubeLiveStreamBase.IYoutubeLiveStream listener;

    @Before
    public void startActivity() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        YoutubeRecordActivity activity = Robolectric.buildActivity(YoutubeRecordActivity.class).setup().get();
        idle(8);
        top = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        Field f = YoutubeRecordActivity.class.getDeclaredField("mYoutubeInterface");
        f.setAccessible(true);
        listener = (YoutubeLiveStreamBase.IYoutubeLiveStream) f.get(activity);
    }

    @Test
    public void commentsSlideInOneAtATimeAndRowsPushedPastTheTopAreRemoved() {
        listener.commentsReceived(HOUR, comments(0, 3));
        assertEquals(1, rows().size());
        idle(5);
        List<YoutubeCommentItem> rows = rows();
        assertEquals(3, rows.size());
        // Newest first and lowest; each older row sits higher and fainter.
        for (int i = 1; i < rows.size(); i++) {
            assertTrue(rows.get(i).getY() < rows.get(i - 1).getY());
            assertTrue(rows.get(i).getAlpha() < rows.get(i - 1).getAlpha());
        }

        listener.commentsReceived(HOUR, comments(3, 20));
        idle(30);
        rows = rows();
        assertTrue(rows.size() < 23);
        assertEquals("c22", ((TextView) rows.get(0).findViewById(R.id.commentText)).getText().toString());
        float topLimit = 10 * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;
        for (YoutubeCommentItem row : rows)
            assertTrue(row.getY() > topLimit && row.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aHeartPopsInSwingsAndIsRemovedAfterFiveSeconds() {
        int children = top.getChildCount();
        listener.statsReceived(1, BigInteger.ONE, 0, BigInteger.ZERO, 0, BigInteger.ZERO, 0, BigInteger.ZERO);
        assertEquals(children + 1, top.getChildCount());
        ImageView heart = (ImageView) top.getChildAt(1);
        assertEquals(0f, heart.getScaleX(), 0);
        idle(6);
        assertNull(heart.getParent());
        // Swings of +-10, -+20, +-20... about where it started end 10 degrees off it.
        assertEquals(10f, Math.abs(heart.getRotation()), 0.01);
    }

    private static List<YoutubeLiveStreamBase.YoutubeComment> comments(int from, int count) {
        List<YoutubeLiveStreamBase.YoutubeComment> list = new ArrayList<YoutubeLiveStreamBase.YoutubeComment>();
        for (int i = from; i < from + count; i++)
            list.add(new YoutubeLiveStreamBase.YoutubeComment("m" + i, "viewer", "ch", null, "c" + i));
        return list;
    }

    private List<YoutubeCommentItem> rows() {
        List<YoutubeCommentItem> rows = new ArrayList<YoutubeCommentItem>();
        for (int i = 0; i < top.getChildCount(); i++)
            if (top.getChildAt(i) instanceof YoutubeCommentItem)
                rows.add((YoutubeCommentItem) top.getChildAt(i));
        return rows;
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
