/*
 * Toggles the YoutubeUpload component: a successful login enables it, logout disables it whatever
 * logoutFromGoogle is, and restoreData always returns false.
 */
package com.galvotec.youtube;

import android.content.Context;

import com.brinotia.utils.AppUtils;

public class YoutubeWebview extends YoutubeWebviewBase {
	public static boolean restoreData(Context context) {return false;}
	public static void logout(Context context, boolean logoutFromGoogle) {
		AppUtils.enableComponent(context, false, YoutubeUpload.class.getName());
	}

	@Override
	protected void loginSuccess() {
		AppUtils.enableComponent(getApplicationContext(), true, YoutubeUpload.class.getName());
	}
}
