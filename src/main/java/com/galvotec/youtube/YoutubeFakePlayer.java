/*
 * Opens a YouTube video and finishes at once. onCreate reads the video id from the launching
 * intent's type field, builds an m.youtube.com watch URL and sends an ACTION_VIEW intent. The
 * intent is limited to the YouTube app when that package is installed, so the video opens there
 * rather than in a browser.
 */
package com.galvotec.youtube;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.miravio.tildaLib.Utils.Logger.Logger;
import com.brinotia.utils.AppUtils;


public class YoutubeFakePlayer extends Activity {

    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";
    private static final String TAG = YoutubeFakePlayer.class.getSimpleName();

    private  void watchYoutubeVideo(String id){
        try{
            Intent videoClient = new Intent(Intent.ACTION_VIEW);
            videoClient.setData(Uri.parse("http://m.youtube.com/watch?v="+id));
            if (AppUtils.appInstalledOrNot(getApplicationContext(), YOUTUBE_PACKAGE))
                videoClient.setPackage(YOUTUBE_PACKAGE);
            startActivity(videoClient);
        } catch(Throwable th) {
            Logger.e(TAG, "open video EXCEPTION " + th.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The video id is passed in the intent's type field
        String videoID = intent.getType();
        watchYoutubeVideo(videoID);
        finish();
    }

}
