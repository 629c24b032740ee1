package com.galvotec.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import standin.GoogleStandIn;

/** Sign-in against the Google stand-in; the test plays the WebView, which loads no page here. */
@RunWith(RobolectricTestRunner.class)
public class YoutubeWebviewTest {
    /** Loads a page from the stand-in as the WebView would and answers where it redirects. */
    static String redirect(String url) throws Exception {
        GoogleStandIn.start();
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setInstanceFollowRedirects(false);
        return con.getHeaderField("Location");
    }

    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private YoutubeWebview signIn(String pageSuffix) throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        YoutubeWebview web = Robolectric.buildActivity(YoutubeWebview.class, YoutubeLiveStreamBase.getLoginIntent(c, null)).setup().get();
        WebView view = (WebView) web.findViewById(R.id.webv);
        ShadowWebView page = shadowOf(view);
        page.getWebViewClient().onPageFinished(view, redirect(page.getLastLoadedUrl() + pageSuffix));
        await(web::isFinishing);
        return web;
    }

    @Test
    public void signInExchangesTheCodeAndReturnsAccountAndChannel() throws Exception {
        YoutubeWebview web = signIn("");
        Intent res = shadowOf(web).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        assertEquals("user@example.com", res.getStringExtra(YoutubeWebview.RET_EMAIL));
        assertTrue(res.getStringExtra(YoutubeWebview.RET_REFRESH_TOKEN).length() > 0);
        String channel = res.getStringExtra(YoutubeWebview.RET_CHANNEL);
        assertTrue(res.getStringExtra(YoutubeWebview.RET_AVATAR).contains(channel + "?w=240"));
        assertEquals(res.getStringExtra(YoutubeWebview.RET_REFRESH_TOKEN), YoutubeWebview.getRefreshToken(web));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, web.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(web, YoutubeUpload.class)));
    }

    @Test
    public void deniedConsentCancelsTheSignIn() throws Exception {
        YoutubeWebview web = signIn("&deny=true");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
        assertEquals("", YoutubeWebview.getRefreshToken(web));
    }
}
