package com.galvotec.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** A video shared to the app by another app, uploaded to the Google stand-in. */
public class YoutubeUploadTest extends OnPhone {
    private final Application app = RuntimeEnvironment.getApplication();
    private File video;

    @Before
    public void video() throws Exception {
        // Over the uploader's 10 MiB chunk, so that the first chunk gets a 308.
        byte[] data = new byte[(10 << 20) + 4096];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31 / 7);
        video = new File(app.getFilesDir(), "holiday.mp4");
        Files.write(video.toPath(), data);
    }

    static Intent send(Uri stream) {
        return new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, stream);
    }

    /** The share sheet opens the app's share target, which finishes at once. */
    static void share(Uri stream) {
        assertTrue(Robolectric.buildActivity(YoutubeUpload.class, send(stream)).setup().get().isFinishing());
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** Pumps until the one notification shows the text. */
    Notification notified(int text) {
        String s = app.getString(text);
        assertTrue(s, Device.pump(() -> notifications().size() == 1
                && s.equals(String.valueOf(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT))), 60));
        return notifications().get(0);
    }

    @Test
    public void sharedVideoIsUploadedAndItsNotificationOpensTheWatchPage() throws Exception {
        assertNull(app.getPackageManager().resolveActivity(send(Uri.fromFile(video)), 0));
        Device.signIn(Device.start());
        assertEquals(YoutubeUpload.class.getName(), app.getPackageManager().resolveActivity(send(Uri.fromFile(video)), 0).activityInfo.name);
        share(Uri.fromFile(video));
        notified(R.string.youtube_upload_ntf_complete_processing);
        Notification done = notified(R.string.youtube_upload_ntf_complete);
        assertEquals("holiday.mp4", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        // The user taps it; YoutubeFakePlayer opens the video in the YouTube app.
        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        shadowOf(app.getPackageManager()).installPackage(youtube);
        done.contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(YoutubeFakePlayer.class.getName(), tapped.getComponent().getClassName());
        Activity player = Robolectric.buildActivity(YoutubeFakePlayer.class, tapped).setup().get();
        Intent watch = shadowOf(player).getNextStartedActivity();
        assertTrue(player.isFinishing());
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        assertEquals("http://m.youtube.com/watch?v=" + tapped.getType(), watch.getDataString());
        assertEquals(youtube.packageName, watch.getPackage());
        JSONObject v = Device.item("videos?part=snippet,status&id=" + tapped.getType());
        assertEquals("holiday.mp4", v.getJSONObject("snippet").getString("title"));
        assertEquals("processed", v.getJSONObject("status").getString("uploadStatus"));
    }

    @Test
    public void shareOfNoFileOrWithoutSignInEndsWithoutUpload() throws Exception {
        // A provider that serves no file path: the share ends without a notification.
        share(Uri.parse("content://com.example.gallery/video/7"));
        Device.run(1);
        assertTrue(notifications().isEmpty());
        // Never signed in: the stand-in refuses the refresh and the upload, which ends in the error.
        share(Uri.fromFile(video));
        notified(R.string.youtube_upload_failed);
        assertTrue(Device.pump(() -> app.getString(R.string.youtube_upload_failed).equals(ShadowToast.getTextOfLatestToast()), 10));
    }
}
