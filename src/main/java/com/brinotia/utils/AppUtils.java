/*
 * Static Android helpers for fragment navigation, app components and installed packages, toasts
 * and error messages, dialogs and full-screen windows, text measurement, and soft keyboard
 * control. startFragment tags each fragment and uses that same string as its back stack name, and
 * getTopFragment later uses the name to find the top fragment. showKeyboard and hideKeyboard share
 * one static IMMResult receiver, and isKeyboardVisible polls it, so a visibility check only means
 * something after one of those calls. Several helpers catch and drop platform errors and return a
 * default such as null, 0 or 1.
 */
package com.brinotia.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MotionEventCompat;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.miravio.tildaLib.Utils.SystemUtils;
import com.galvotec.youtube.R;

public class AppUtils {
	
	/**
	 * Returns null unless the context is a FragmentActivity with a non-empty back stack. The name
	 * of the newest back stack entry is used as a fragment tag, which only works for transactions
	 * that, like startFragment, pass the tag as the back stack name.
	 */
	public static Fragment getTopFragment(Context appContext){
		Fragment fragment = null;
		if (appContext instanceof FragmentActivity){
			FragmentActivity fa = ((FragmentActivity)appContext);
				FragmentManager fm = fa.getSupportFragmentManager();
				if (fm.getBackStackEntryCount() > 0){
					FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);       
					String tag = entry.getName();
			        fragment = fm.findFragmentByTag(tag);
				}
		}
		return fragment;
	}
	/**
	 * Shared by every show and hide request so that isKeyboardVisible can read the report of the
	 * most recent one.
	 */
	private static final IMMResult gKeyboardListener = new IMMResult();

	/**
	 * Switches a component of this app on or off by class name, without stopping the app process.
	 * Any error, such as an unknown class name, is swallowed and the state is left unchanged.
	 */
	public static void enableComponent(Context appContext, boolean bState, String className){
		try{
			
			int newState = bState ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
			PackageManager pm = appContext.getPackageManager();
			ComponentName cmp = new ComponentName(appContext.getPackageName(), className);
			int oldState = pm.getComponentEnabledSetting(cmp);
			
			// A component still at COMPONENT_ENABLED_STATE_DEFAULT never equals ENABLED or
			// DISABLED, so it is always written here.
			if (newState != oldState)
				pm.setComponentEnabledSetting(cmp, newState, PackageManager.DONT_KILL_APP);
				
		} catch(Throwable exp){
		}
	}
	
	/**
	 * Checks three fixed gallery package names one by one and asks the system to kill the
	 * background processes of each one that is installed. Any failure, such as a missing kill
	 * permission, stops the remaining steps silently.
	 */
	public static void killGallery(Context context){
		ActivityManager am= (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		try{
			String galleryPackage = "com.android.gallery3d_ckt";
			if (AppUtils.appInstalledOrNot(context, galleryPackage)){
				am.killBackgroundProcesses(galleryPackage);
			}
			galleryPackage = "com.android.gallery3d_demo";
			if (AppUtils.appInstalledOrNot(context, galleryPackage)){
				am.killBackgroundProcesses(galleryPackage);
			}
			galleryPackage = "com.android.gallery3d";
			if (AppUtils.appInstalledOrNot(context, galleryPackage))
				am.killBackgroundProcesses(galleryPackage);
		}
		catch(Throwable err){
		}
	}
	
	/**
	 * Only NameNotFoundException is turned into false; any other exception from the package
	 * manager reaches the caller.
	 */
	public static boolean appInstalledOrNot(Context context, String packageName){
	    PackageManager packageManager = context.getPackageManager();
	    boolean app_installed = false;
	    try{
	        packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    }
	    catch (PackageManager.NameNotFoundException e){
	        app_installed = false;
	    }
	    return app_installed ;
	}
	
	/**
	 * Picks the first installed package in the order _demo, then _ckt. If neither is installed, it
	 * falls back to the plain package name without checking it, so the returned intent may not
	 * resolve.
	 */
	public static Intent getGalleryIntent(Context context){
		String galleryPackage = "com.android.gallery3d_demo";
		if (!AppUtils.appInstalledOrNot(context, galleryPackage)){
			galleryPackage = "com.android.gallery3d_ckt";
			if (!AppUtils.appInstalledOrNot(context, galleryPackage)){
				galleryPackage = "com.android.gallery3d";
			}
		}
		// The activity class name is the package name plus ".app.Gallery".
		return new Intent().setClassName(galleryPackage, galleryPackage + ".app.Gallery").putExtra("media-path", "/tilda/all/1");
	}
	
	/**
	 * Returns 0 when there is no active network, the active network is not Wi-Fi, the connectivity
	 * lookup throws, or no connection info is available.
	 */
	public static long getInternetSpeed(Context context){
		long speed = 0;
		boolean isWifi = false;
		try{
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
		    isWifi = (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI);
		}
		catch(Throwable err){
			isWifi = false;
		}
		
		if (isWifi){
			WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (wifiInfo!=null) {
				Integer linkSpeed = wifiInfo.getLinkSpeed(); //measured using WifiInfo.LINK_SPEED_UNITS
				// The link speed is multiplied by 8 * 1024, so a reported 54 gives 442,368.
				speed = linkSpeed * 8 * 1024;
			}
		}
		return speed;
	}
	
	/**
	 * Returns null when the application info cannot be read or the app has no meta-data bundle.
	 */
	public static String getMetaString(Context activity, String metaName)  {
        ApplicationInfo ai = null;
        try {
            ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
        } catch (Throwable e) {
        }
        String retStr = null;
        if (ai != null && ai.metaData != null){
        	retStr = ai.metaData.getString(metaName);
        	if (TextUtils.isEmpty(retStr)){ //could be integer value as well
        		// Bundle.getInt yields 0 for a missing or non-integer key, so an absent name
        		// returns the string "0" rather than null once a meta-data bundle exists.
        		Integer retInt = ai.metaData.getInt(metaName);
        		retStr = String.valueOf(retInt);
        	}
        }
        return retStr;
    }
	
	/**
	 * Only BitmapDrawable instances are resized, into a new drawable. Any other drawable type, and
	 * null, is returned unchanged.
	 */
	public static Drawable scaleImage (Context context, Drawable image, float scaleFactor){
		if (image == null)
			return image;
		
		if ((image instanceof BitmapDrawable)){
			Bitmap b = ((BitmapDrawable)image).getBitmap();
		  
			// Sizes are rounded, so a 75x75 image at 0.5 becomes 38x38.
			int sizeX = Math.round(image.getIntrinsicWidth() * scaleFactor);
			int sizeY = Math.round(image.getIntrinsicHeight() * scaleFactor);
		  
			Bitmap bitmapResized = Bitmap.createScaledBitmap(b, sizeX, sizeY, true);
		  
			image = new BitmapDrawable(context.getResources(), bitmapResized);
		} 
		return image;
	}
	
	public static void showToast(Context context, String msg){
		showToast(context, msg, Toast.LENGTH_LONG, R.drawable.youtube_icon, -1);
	}
	
	/**
	 * A gravity of -1 keeps the platform's default toast position. The icon is drawn left of the
	 * message at half its size.
	 */
	public static void showToast(Context context, String msg, int showTime, int resourceID, int gravity){
		
		Toast toast = Toast.makeText(context, msg, showTime);
		// The message TextView may not be found in a custom or changed toast layout. In that case
		// the toast shows plain text.
		TextView tv = (TextView) toast.getView().findViewById(android.R.id.message);
		if (tv != null) {
		  	Drawable drawable = context.getResources().getDrawable(resourceID);
		  	drawable = scaleImage(context, drawable, 0.5f);
		  	tv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		  	tv.setCompoundDrawablePadding(10);
		  	tv.setGravity(Gravity.CENTER);
		}
		if (-1 != gravity)
			toast.setGravity(gravity, 0, 0);
		
		toast.show();
	}
	
	public static void showToast(Context context, int strID){
		showToast(context, context.getString(strID));
	}
	
	public static void showToast(Context context, int strID, int showTime, int resourceID, int gravity){
		showToast(context, context.getString(strID), showTime, resourceID, gravity);
	}
	
	private static void showErrorIntern(Context context, String msg, int delay){
		showToast(context, msg);
	}
	
	/**
	 * Null or empty messages show nothing.
	 */
	public static void showError(final Context context, final String msg, final int delay){
		if (TextUtils.isEmpty(msg))
			return;
		
		// Toasts are shown on the main thread. Calls from other threads are posted to the main
		// looper and run later, in posting order.
		if (Looper.myLooper() == Looper.getMainLooper()){
			showErrorIntern(context, msg, delay);
		}
		else{
			(new Handler(Looper.getMainLooper())).post(new Runnable() {
				@Override
				public void run() {
					showErrorIntern(context, msg, delay);
				}
			});
		}
	}
	
	public static void showError (final Context context, String msg){
		showError(context, msg, 0);
	}
	
	public static void showError (final Context context, int msgID){
		try{
			showError(context, context.getString(msgID), 0);
		}
		catch(Throwable err){
		}
	}
	
	/**
	 * Before KitKat the dialog is shown as is. From KitKat on, the current focus is cleared and
	 * the dialog is shown with the system UI hidden.
	 */
	public static void showDialog (Activity activity, Dialog dialog){
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
			dialog.show();
			return;
		}
		
		Window dialogWindow = dialog.getWindow();
		
		View focusView = activity.getCurrentFocus();
		if (focusView != null) 
			try{ focusView.clearFocus(); } catch(Throwable err) { }
					
		// The window is marked not focusable while it is shown and the system UI flags are
		// applied. It is made focusable again right after show.
		dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		// The two flags are separate bits, so adding them gives the same mask as OR-ing them.
		dialogWindow.addFlags((WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM + WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
		SystemUtils.hideSystemUI(dialogWindow);
		dialog.show();
		dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}

	/**
	 * Returns an estimated height in pixels for the text wrapped at the given width.
	 */
	public static int getTextHeight(TextView textView, String text, int width){
		TextPaint paint = textView.getPaint();
		
		int lineCount = 0;
		int index = 0;
		int length = text.length();
		// Lines are counted with breakText at the given width; a width narrower than one character
		// still takes one character a line, as a layout does. Empty text counts 0 lines and gives
		// height 0. Each line is charged max(line height, text bounds height).
		while (index < length)
		{
			index += Math.max(1, paint.breakText(text, index, length, true, width, null));            
		    lineCount++;
		}
		
		// For example, 3 lines with a line height of 20 and spacing 4 against text bounds 18 high
		// give floor(3 * 24) = 72.
		float lineHeight = textView.getLineHeight() + textView.getLineSpacingExtra();
		
		Rect tBounds = new Rect();
		paint.getTextBounds(text, 0, length, tBounds);
		float stringHeight = tBounds.height();
		
		return (int) Math.floor(lineCount * Math.max(lineHeight, stringHeight));
	}
	
	/**
	 * Width of the drawn text bounds in pixels. Empty text gives 0.
	 */
	public static int getTextWidth(TextView textView, String text){
		TextPaint paint = textView.getPaint();
		
		Rect tBounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), tBounds);
		return (int) Math.floor(tBounds.width());
	}
	
	/**
	 * A rootID of -1 adds the fragment over the activity's content view. Any other value replaces
	 * whatever fragment is in that container. In both cases the transaction is added to the back
	 * stack. Custom animations are applied only to the enter and exit of this transaction.
	 */
	public static void startFragment(FragmentActivity activity, int rootID, Fragment fragment, int animIn, int animOut){
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if (!fragmentTransaction.isAddToBackStackAllowed())
			return;
		
		fragmentTransaction.setCustomAnimations(animIn, animOut);
		
		// Adding the current time keeps tags distinct when the same fragment class is started more
		// than once. getTopFragment depends on this tag also being the back stack name.
		String fragmentTag = fragment.getClass().toString() + "_" + System.currentTimeMillis();
		if (-1 == rootID)
			fragmentTransaction.add(android.R.id.content, fragment, fragmentTag);
		else
			fragmentTransaction.replace(rootID, fragment, fragmentTag);
		fragmentTransaction.addToBackStack(fragmentTag);
		// Commit failures, such as committing after the activity state was saved, are swallowed,
		// and the fragment is then not shown.
		try{
			fragmentTransaction.commit();
		}catch(Throwable err){
		}
	}
	
	/**
	 * Only acts on an Activity context. FLAG_FULLSCREEN is always set; the flag only picks which
	 * SystemUtils helper is applied to the window.
	 */
	@SuppressWarnings("deprecation")
	public static void openFullScreen(Context context, boolean bOpenFullScreen){
	    if ((context instanceof Activity)){
	    	Activity activity = (Activity)context;
			Window window = activity.getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (bOpenFullScreen)
				SystemUtils.hideSystemUINoFullScreen(window);
			else
				SystemUtils.hideSystemUI(window);
	    }
	} 
	
	/**
	 * Returns 1 if the pointer count cannot be read.
	 */
	public static int getTouchesCount(final MotionEvent event){
	    int retVal = 1;
	    try{
	        retVal = MotionEventCompat.getPointerCount(event);
	    }
	    catch(Throwable err){
	    }
	    return retVal;
	}
	
	/**
	 * Collects the result code that the input method manager reports for a show or hide request.
	 * The code -1 means no report has arrived yet.
	 */
	private static class IMMResult extends ResultReceiver {
		/**
		 * Volatile because, with no handler, the report can be delivered on a thread other than
		 * the one polling getResult.
		 */
		public volatile int result = -1;
		public IMMResult() {
			// A null handler makes onReceiveResult run directly on whichever thread delivers the
			// report.
			super(null);
		}

		@Override
		public void onReceiveResult(int r, Bundle data) {
			result = r;
		}

		// poll result value for up to 500 milliseconds
		public int getResult() {
			try {
				int sleep = 0;
				// This blocks the calling thread for up to 500 ms, in 100 ms steps. Each show or
				// hide request resets result to -1, so this waits for that request's report.
				while (result == -1 && sleep < 500) {
					Thread.sleep(100);
					sleep += 100;
				}
			} catch (Throwable e) {
				Log.e("IMMResult", e.getMessage());
			}
			return result;
		}
	}
	
	/**
	 * showKeyboard and hideKeyboard register gKeyboardListener. Before any of their calls, or when
	 * the last one gets no report, this waits about 500 ms and returns false.
	 */
	public static boolean isKeyboardVisible(){
		int res = gKeyboardListener.getResult();
		return (res == InputMethodManager.RESULT_UNCHANGED_SHOWN) || (res == InputMethodManager.RESULT_SHOWN);
	}
	
	/**
	 * Uses the view's own context when it is an Activity. Otherwise it falls back to
	 * SystemUtils.getActivity().
	 */
	public static Activity getActivity(View ctrl){
		Context context = ctrl.getContext();
		if (context instanceof Activity)
			context = (Activity)context;
		else
			context = SystemUtils.getActivity();
		return (Activity)context;
	}
	
	/**
	 * Only acts on an EditText. Other views, and null, are ignored.
	 */
	public static void hideKeyboard(final View ctrl){
		if (ctrl == null)
			return;
		if (!(ctrl instanceof EditText))
			return;
		
		final InputMethodManager imm=(InputMethodManager) ctrl.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Resetting before the request makes isKeyboardVisible wait for this request's report
		// rather than return a stale one.
		gKeyboardListener.result = -1;
		imm.hideSoftInputFromWindow(ctrl.getWindowToken(), 0, gKeyboardListener);
		final Activity activity = getActivity(ctrl);
		if (activity != null){
			final Window wnd = activity.getWindow();
			if (wnd != null)
				wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			// The hide request and window mode are sent again 50 ms later on the view's thread;
			// both send their report to the same shared receiver.
			ctrl.postDelayed(new Runnable() {
				@Override
				public void run() {
					// repeat the request after a short delay
					imm.hideSoftInputFromWindow(ctrl.getWindowToken(), 0, gKeyboardListener);
					if (wnd != null)
						wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				}
			}, 50);
		}
	}
	
	/**
	 * Only an EditText gets focus and the keyboard. Null and other views are ignored.
	 */
	public static void showKeyboard(final View ctrl){
		if (ctrl == null)
			return;
		if (!(ctrl instanceof EditText))
			return;
		// Focus is taken and the cursor is moved to the end of the text before the keyboard is
		// requested.
		ctrl.requestFocus();
		((EditText)ctrl).setSelection(((EditText)ctrl).getText().length());
		
		final InputMethodManager imm=(InputMethodManager) ctrl.getContext().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		gKeyboardListener.result = -1;
		imm.showSoftInput(ctrl, InputMethodManager.SHOW_IMPLICIT, gKeyboardListener);
		Activity activity = getActivity(ctrl);
		if (activity != null){
			final Window wnd = activity.getWindow();
			// STATE_VISIBLE and ADJUST_RESIZE sit in separate bit fields of the soft input mode,
			// so their sum sets both.
			if (wnd != null)
				wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE + WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			
			// After 50 ms the show request, window mode, focus and cursor position are all applied
			// again.
			ctrl.postDelayed(new Runnable() {
				@Override
				public void run() {
					// repeat the request after a short delay
					imm.showSoftInput(ctrl, InputMethodManager.SHOW_IMPLICIT, gKeyboardListener);
					if (wnd != null)
						wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE + WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					
					ctrl.requestFocus();
					((EditText)ctrl).setSelection(((EditText)ctrl).getText().length());
				}
			}, 50);
		}
	}
}
