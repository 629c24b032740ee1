package com.galvotec.youtube;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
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
    public void deniedConsentCancelsTheSignIn() throws Exception {
        YoutubeWebview web = signIn("&deny=true");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(web).getResultCode());
        assertEquals("", YoutubeWebview.getRefreshToken(web));
    }
}
