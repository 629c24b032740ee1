/*
 * Contract through which the camera-controls layout reads capture state and starts actions on the
 * hosting screen. The layout calls a Switch method or setLight, then reads the matching is* getter
 * to redraw its buttons, so the getters must reflect the change when the call returns.
 */
package com.galvotec.youtube;

import android.content.Intent;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public interface IYoutubeRecordActivity {

	void startActivityFailed();

	void showInfo();
	
	void SwitchFlash();
	
	void SwitchCamera();
	
	void SwitchSound();
	
	void SwitchFocus();

	boolean cameraSwitchEnabled();
	
	boolean isBackCamera();
	
	boolean isMuted();
	
	boolean isFlashOn();
	
	boolean isFocusOn();
	
	boolean isFocusEnabled();
	
	boolean isLightEnabled();
	
	boolean isLightOn();
	
	void setLight(boolean pOn);

	int getLightLevel();

	void setLightLevel(int lightLevel);

	boolean isZooming();
	
	boolean isLightMultiLevel();
	
	boolean isFullVersion();

	/**
	 * goToShareApp calls this with request code 0 and treats any exception from it as a failed
	 * share.
	 */
	void activityForResult(Intent intent, int requestCode);

	void activityStarted();

	List<YoutubeLiveStreamBase.YoutubeVideoCategory> getVideoCategories();

	void BroadcastRename(String videoTitle, YoutubeLiveStreamBase.YoutubeVideoCategory videoCategory, boolean changePrivacy, String newPrivacy);

	void BroadcastSettings(boolean changePrivacy, String newPrivacy, boolean changeQuality, String newCdnFormat, boolean showProgress);

	void BroadcastStart();

	void BroadcastCancel();

	void switchUser();

	String getCurrentEffect();

	void setCurrentEffect(String effectName);

	YoutubeLiveStreamBase.YoutubeVideoCategory getVideoCategory();

	String getVideoTitle();

	ArrayList<Point> getCurrentResolutions();
}
