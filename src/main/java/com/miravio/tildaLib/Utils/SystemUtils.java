/*
 * Collects static helpers for an Android app: device and environment probes (VPN interface, mobile
 * country code and time zone, installed packages, hardware keys, screen and bar sizes, a device
 * identifier), file writes and deletes on external storage, bitmap rotation and center-crop
 * scaling, and view-tree helpers for enabling, fonts, text colors and action-bar visibility. The
 * methods are mostly independent, with a few chains: checkHardwareKeys falls back to hasNavBar,
 * getActivity hands each record to readActivity, longToString trims the output of
 * longToStringInternal, and the action-bar helpers find their views through getActionBarView. The
 * public flag gHaveNavigationBar is shared mutable state; while it is false, the nav-bar height,
 * margin and system-UI methods do nothing. Many probes swallow exceptions and return a neutral
 * default such as false, 0, null or an empty string.
 */
package com.miravio.tildaLib.Utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import com.miravio.tildaLib.Utils.Logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SystemUtils {
    public static final String TAG = "SystemUtils";
    /**
     * Resolved once when the class loads, so saveFile keeps using this root even if external
     * storage changes later.
     */
    private static final String SD_CARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Unit letters for powers of 1024, indexed by exponent minus one in ByteCountToString: index 0
     * is K (1024^1) and index 5 is E (1024^6).
     */
    private static final String sizePrefixes = "KMGTPE";
    /**
     * Case-insensitive manufacturer check, evaluated once at class load.
     */
    public static final boolean gIsSamsung = Build.MANUFACTURER.equalsIgnoreCase("Samsung");

    /**
     * Compared against the device id in getIMEI, where it counts as missing, and also returned as
     * the last fallback.
     */
    private static final String EMPTY_IMEI = "000000000000000";


    /**
     * Reports true only when some interface named tun0 is up and has at least one address; any
     * error while listing interfaces yields false.
     */
    public static boolean isVPN() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                if (networkInterface.isUp() && networkInterface.getInterfaceAddresses().size() != 0) {
                    if ((networkInterface.getName().equals("tun0"))) {
                        return true;
                    }
                }
            }
        } catch (Throwable ert) {
        }
        return false;
    }

    /**
     * Simulates a tap by dispatching a down event and then an up event to the view, both at the
     * point made of the view's left and top plus half its width and height (integer division).
     */
    public static void emulateClick(final View view) {
        final long LONG_PRESS_TIME = 100;
        final long downTime = SystemClock.uptimeMillis();
        float p_x = view.getLeft() + view.getWidth() / 2;
        float p_y = view.getTop() + view.getHeight() / 2;

        // The down event has an event time 100 ms after its down time; the up event starts at 101
        // ms and ends at 200 ms, so the pair spans two LONG_PRESS_TIME intervals.
        final MotionEvent motionEvent = MotionEvent.obtain(downTime, downTime + LONG_PRESS_TIME, MotionEvent.ACTION_DOWN, p_x, p_y, 0);
        final MotionEvent motionEvent2 = MotionEvent.obtain(downTime + LONG_PRESS_TIME + 1, downTime + 2 * LONG_PRESS_TIME, MotionEvent.ACTION_UP, p_x, p_y, 0);

        Runnable tapdown = new Runnable() {
            @Override
            public void run() {
                if (null != view) {
                    view.dispatchTouchEvent(motionEvent);
                }
            }
        };
        Runnable tapup = new Runnable() {
            @Override
            public void run() {
                if (null != view) {
                    view.dispatchTouchEvent(motionEvent2);
                }
            }
        };
        int DELAY = 100;
        // Posted through the view's message queue, so dispatch happens on the UI thread: down
        // after 100 ms, up after 200 ms, keeping the events in order.
        view.postDelayed(tapdown, 1 * DELAY);
        view.postDelayed(tapup, 2 * DELAY);
    }

    /**
     * Writes the bytes to a file of the given name in the external storage root, replacing any
     * existing file; every failure is silently ignored and nothing is returned.
     */
    public static void dumpFile(String name, byte[] data) {

        File sdcard = Environment.getExternalStorageDirectory();
        String filePath = sdcard.getAbsolutePath();
        File outDir = new File(filePath);
        outDir.mkdirs();
        File outfile = new File(outDir, name);
        try {
            if (outfile.exists()) {
                outfile.delete();
            }

            try (FileOutputStream out = new FileOutputStream(outfile)) {
                out.write(data);
            }
        } catch (Exception ex) {
        }
    }

    // Rotate bitmap by 180 degrees
    public static Bitmap flipBitmap(Bitmap bitmap) {
        // A null input is passed through as null instead of throwing.
        if (null == bitmap) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix m = new Matrix();
        m.postRotate(180);

        // Returns a new bitmap of the same size with filtering enabled; the source bitmap is left
        // as it is.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
    }

    // Fit bitmap
    public static Bitmap fitBitmapJava(Bitmap bm, int nSizeW, int nSizeH) {
        // Scales so the target box is fully covered, then crops the centered part that maps onto
        // it.
        if (null == bm) {
            return null;
        }
        int width = bm.getWidth();
        int height = bm.getHeight();

        float scaleWidth = (float) nSizeW / width;
        float scaleHeight = (float) nSizeH / height;

        // Taking the larger factor makes the scaled image cover both target dimensions; the other
        // axis overflows and is cropped.
        float scaleMax = Math.max(scaleWidth, scaleHeight);
        Matrix matrix = new Matrix();
        matrix.postScale(scaleMax, scaleMax);

        // Source pixels needed along each axis are the target size divided by the scale. On the
        // axis that set the scale the whole source length is used. Example: 400x200 into 100x100
        // gives scales 0.25 and 0.5, max 0.5, onScreenW = ceil(100/0.5) = 200 and onScreenH = 200
        // (full height).
        int onScreenW = (int) Math.ceil(nSizeW / scaleMax);
        if (scaleWidth == scaleMax) {
            onScreenW = width;
        }
        int onScreenH = (int) Math.ceil(nSizeH / scaleMax);
        if (scaleHeight == scaleMax) {
            onScreenH = height;
        }

        // Centers the crop window; for the 400x200 example beginX = (400-200)/2 = 100 and beginY =
        // 0, giving a 200x200 region scaled to 100x100.
        int beginX = (width - onScreenW) / 2;
        int beginY = (height - onScreenH) / 2;

        return Bitmap.createBitmap(bm, beginX, beginY, onScreenW, onScreenH, matrix, true);
    }

    // Check whether application is installed
    public static boolean isAppInstalled(Context c, String packageName) {
        // Returns true only when the package manager knows the package; an unknown name raises
        // NameNotFoundException and maps to false.
        boolean bExists;
        try {
            ApplicationInfo info = c.getPackageManager().getApplicationInfo(packageName, 0);
            bExists = info.packageName.equals(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            bExists = false;
        }
        return bExists;
    }

    /**
     * First checks the mobile country code of the network operator, then the default time zone's
     * long English name; either match returns true.
     */
    public static boolean isChinaLocation(Context appContext) {
        //MCC
        try {
            TelephonyManager manager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                String networkOperator = manager.getNetworkOperator();
                // The first three characters of the operator string are the mobile country code;
                // an operator shorter than three characters throws, and the catch falls through to
                // the time zone check.
                String sCC = TextUtils.isEmpty(networkOperator) ? "" : networkOperator.substring(0, 3);
                if ("460".equalsIgnoreCase(sCC)) {
                    return true;
                }
            }
        } catch (Throwable ert) {
        }
        //Time zone
        try {
            TimeZone timeZone = TimeZone.getDefault();
            if (null != timeZone) {
                // Standard-time name (daylight flag false) in English, so the comparison does not
                // depend on the device language.
                String sTZ = timeZone.getDisplayName(false, TimeZone.LONG, Locale.ENGLISH);
                if ("China Standard Time".equalsIgnoreCase(sTZ)) {
                    return true;
                }
            }
        } catch (Throwable ert) {
        }
        return false;
    }

    public static boolean isAndroidMarketInstalled(Context c) {
        // Delegates to isAppInstalled with the package name com.android.vending.
        return isAppInstalled(c, "com.android.vending");
    }

    /**
     * Starts from true and returns false only when the device has a permanent menu key, a hardware
     * back key and a hardware home key, and hasNavBar also reports none.
     */
    public static boolean checkHardwareKeys(Context context) {
        boolean hasNavigationBar = true;
        boolean devHasMenu = ViewConfiguration.get(context).hasPermanentMenuKey();
        if (devHasMenu) {
            boolean hasBackHardwareKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            boolean hasHomeHardwareKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
            // A nav bar is assumed whenever either of the back or home hardware keys is absent.
            hasNavigationBar = !hasBackHardwareKey || !hasHomeHardwareKey;
            if (!hasNavigationBar) {
                hasNavigationBar = hasNavBar(context.getResources());
            }
        }
        return hasNavigationBar;
    }

    // Always reports that there is no navigation bar
    public static boolean hasNavBar(Resources resources) {
        return false;
    }

    // Encode parameters
    public static String encodeParameter(String p) {
        // Null or empty input returns an empty string; otherwise URLEncoder's single-argument form
        // applies form encoding, turning spaces into plus signs.
        String retVal = "";
        if (TextUtils.isEmpty(p) ) {
            return retVal;
        }
        return URLEncoder.encode(p);
    }

    // Save file into SD. If successful, returns path otherwise null
    public static String saveFile(String fileName, byte[] data, String path) {
        // Builds the target folder under SD_CARD_PATH, inserting a slash before the optional
        // sub-path only when the root does not already end with a separator.
        String filePath = SD_CARD_PATH;
        if( !TextUtils.isEmpty(path)) {
            if (!filePath.endsWith("/") && !filePath.endsWith("\\")) {
                filePath += "/";
            }
            filePath += path;
        }
        File outDir = new File(filePath);
        // Creates the folder chain if needed; its result is not checked, so a missing folder shows
        // up as a write failure below.
        outDir.mkdirs();
        File outfile = new File(outDir, fileName);
        String retVal = null;
        try {
            if (outfile.exists()) {
                outfile.delete();
            }
            try (FileOutputStream out = new FileOutputStream(outfile)) {
                out.write(data);
            }
            // Set only after the write completes, so any exception during delete, open or write
            // leaves null.
            retVal = outfile.getAbsolutePath();
        } catch (Throwable ex) {
            retVal = null;
        }
        return retVal;
    }

    // get file ext
    public static String getFileExt(String sFile) {
        // Null or empty input returns an empty string.
        if (TextUtils.isEmpty(sFile) ) {
            return "";
        }
        String retVal = null;
        try {
            // MimeTypeMap parses the name as a URL; when it yields nothing, the text after the
            // last dot is used instead, and a name without a dot gives an empty string.
            retVal = MimeTypeMap.getFileExtensionFromUrl(sFile);
        } catch (Throwable ex) {
        }
        if (TextUtils.isEmpty(retVal) ) {
            int pos=sFile.lastIndexOf(".");
            if(-1==pos){
                retVal  = "";
            }else{
                retVal = sFile.substring(pos + 1);
            }
        }
        return retVal;
    }
    // Get status bar height
    public static int getStatusBarH(Context c) {
        int retVal = 0;
		Resources resources = c.getResources();
        // Looks up the platform dimension by name; if the resource id is not found the height
        // stays 0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
			retVal = resources.getDimensionPixelSize(resourceId);
        }
        return retVal;
	}

    /**
     * Only acts when the options differ. The input type is saved, cleared to 0, and restored after
     * the new IME options are set, so the editor ends up with its original input type and the new
     * options.
     */
    public static void setImeOptions(final EditText editor, final int imeOptions) {
        int nInpType;
        if (editor.getImeOptions() != imeOptions ) {
            nInpType = editor.getInputType();
            editor.setInputType(0);
            editor.setImeOptions(imeOptions);
            editor.setInputType(nInpType);
        }
    }

    /**
     * Deletes children depth-first and stops at the first failure, returning false with the
     * directory left partly emptied; otherwise returns the result of deleting the directory
     * itself.
     */
    public static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0, iMax = children.length; i < iMax; ++i) {
                boolean success;
                success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    @TargetApi(19)
    public static Activity getActivity() {
        try {
            Class activityThreadClazz = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClazz.getMethod("currentActivityThread").invoke(null);
            java.lang.reflect.Field activitiesField = activityThreadClazz.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Object value = activitiesField.get(activityThread);
            // The map may be a HashMap or an ArrayMap; both branches scan values the same way.
            // With several unpaused activities, the one returned depends on the map's iteration
            // order.
            if (value instanceof HashMap) {
                HashMap activities = (HashMap) value;
                for (Object activityRecord : activities.values()) {
                    Activity ret = readActivity(activityRecord);
                    if (ret != null) {
                        return ret;
                    }
                }
            } else if (value instanceof ArrayMap) {
                ArrayMap activities = (ArrayMap) value;
                for (Object activityRecord : activities.values()) {
                    Activity ret = readActivity(activityRecord);
                    if (ret != null) {
                        return ret;
                    }
                }
            }
        } catch (Throwable e) {
            // Any reflection failure is printed to standard output and the method returns null.
            System.out.println(e.toString());
        }
        return null;
    }

    /**
     * Reads the record's private paused and activity fields by reflection; returns null when the
     * record is paused or any field access fails.
     */
    private static Activity readActivity(Object activityRecord) {
        Activity ret = null;
        try {
            Class activityRecordClass = activityRecord.getClass();
            java.lang.reflect.Field pausedField = activityRecordClass.getDeclaredField("paused");
            pausedField.setAccessible(true);
            boolean paused = pausedField.getBoolean(activityRecord);

            if (!paused) {
                java.lang.reflect.Field activityField = activityRecordClass.getDeclaredField("activity");
                activityField.setAccessible(true);
                ret = (Activity) activityField.get(activityRecord);
            }
        } catch (Throwable t) {
        }
        return ret;
    }

    // Stop animation on object
    public static void stopAnimation(View v) {
        // clearAnimation stops view animations; on API 14 and later animate().cancel() also stops
        // a running property animator.
        v.clearAnimation();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            v.animate().cancel();
        }
    }

    /**
     * Detaches the view when its parent is a ViewGroup; a null view or a non-ViewGroup parent is
     * left unchanged.
     */
    public static void removeFromParent(View ctrl) {
        if( null!=ctrl ){
            ViewParent p = ctrl.getParent();
            if( null!=p && (p instanceof ViewGroup) ){
                ViewGroup p1 = (ViewGroup)p;
                p1.removeView(ctrl);
            }
        }
    }
    /**
     * Divides by display density and truncates toward zero; with density 2.75, 30 px gives 10.9
     * and returns 10.
     */
    public static int dpFromPx(Context appContext, float px){
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        return (int)(px/metrics.density);
    }
    /**
     * Multiplies by display density and truncates; with density 2.75, 10 dp gives 27.5 and returns
     * 27.
     */
    public static int pxFromDp(Context appContext, float dp){
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        return (int)(dp*metrics.density);
    }
    /**
     * Returns the date format chosen by the user's locale and settings.
     */
    public static DateFormat getDateFormat(Context context) {
        return android.text.format.DateFormat.getDateFormat(context);
    }
    /**
     * Picks the method by API level: display mode physical size on API 23 and later, real size on
     * 17 to 22, getSize on 16, and the deprecated width and height below that.
     */
    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Display.Mode dispMode = display.getMode();
            size.x = dispMode.getPhysicalWidth();
            size.y = dispMode.getPhysicalHeight();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            display.getSize(size);
        } else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        return size;
    }

    /**
     * Shared switch for the nav-bar helpers below: when false, getNavbarH returns 0 and the margin
     * and system-UI methods do nothing.
     */
    public static boolean gHaveNavigationBar = true;
    public static int getNavbarH(Context context){
        int retVal = 0;
        if( gHaveNavigationBar ){
            Resources resources = context.getResources();
            // Height comes from the platform dimen by name; 0 when the flag is off or the resource
            // is missing.
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                retVal = resources.getDimensionPixelSize(resourceId);
            }
        }
        return retVal;
    }

    /**
     * Adds the nav-bar height to the bottom margin, and only for views with margin layout params.
     * Each call adds again, so calling it twice doubles the offset.
     */
    public static void moveForNavbar(View view){
        if( null!=view && gHaveNavigationBar ){
            ViewGroup.LayoutParams p = view.getLayoutParams();
            if( p instanceof ViewGroup.MarginLayoutParams ){
                ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)p;
                int navbarH = getNavbarH(view.getContext());
                if( navbarH>0 ){
                    param.bottomMargin += navbarH;
                }
            }
        }
    }
    public static void hideSystemUI(Window w) {
        if( gHaveNavigationBar ){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && null!=w) {
                View decorView = w.getDecorView();
                if( null!=decorView ){
                    // Set the sticky IMMERSIVE flag.
                    // Set the content to appear under the system bars so that the content
                    // doesn't resize when the system bars hide and show.
                    int flags = 0
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            ;
                    decorView.setSystemUiVisibility(flags);
                }
            }
        }
    }
    public static void hideSystemUINoFullScreen(Window w) {
        if( gHaveNavigationBar ){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && null!=w) {
                View decorView = w.getDecorView();
                if( null!=decorView ){
                    // Hides only the navigation bar; the status bar stays visible.
                    int flags = 0
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                            ;
                    // Layout flags let content extend under the bars without re-layout when the
                    // nav bar toggles.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        flags = flags
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                    }
                    // Sticky immersive mode is added only on API 19 and later.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        flags = flags | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                    }
                    decorView.setSystemUiVisibility(flags);
                }
            }
        }
    }
    public static void showSystemUI(Window w) {
        if( gHaveNavigationBar ){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && null!=w) {
                View decorView = w.getDecorView();
                if( null!=decorView ){
                    decorView.getSystemUiVisibility();
                    // Keeps only the layout flags and drops the hide flags, so both bars reappear
                    // while content stays laid out behind them.
                    int newUiOptions = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                        newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                        newUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                    }
                    decorView.setSystemUiVisibility(newUiOptions);
                }
            }
        }
    }
    /**
     * Only acts when the context is an Activity; any other context is ignored.
     */
    public static void closeFullScreen(Context c){
        if( c instanceof Activity){
            Activity a = (Activity)c;
            Window w = a.getWindow();
            showSystemUI(w);
            // Clears the window-level fullscreen flag in addition to the decor view flags reset by
            // showSystemUI.
            w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
    public static void setTranslucent(Activity a) {
        // Makes both the navigation and status bars translucent; below API 19 nothing happens.
        if( Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT ){
            Window w = a.getWindow();
            // Translucent navigation bar
            w.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            // Translucent status bar
            w.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
    /**
     * On API 11 and later runs on the shared thread pool so several tasks can run in parallel. An
     * exception from executeOnExecutor, such as a task already started, is logged, and true is
     * still returned.
     */
    public static boolean startTask(AsyncTask<Void,Void,Void> t){
        if( Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB ) {
            try {
                t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }catch( Throwable ert ){
                Logger.e("startTask", ""+ert.toString());
            }
        }else{
            t.execute(new Void[0]);
        }
        return true;
    }
    /**
     * Same dispatch as startTask, but exceptions propagate to the caller.
     */
    public static void startTaskBR(AsyncTask<Void,Void,Boolean> t){
        if( Build.VERSION.SDK_INT>= Build.VERSION_CODES.HONEYCOMB ) {
            t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }else{
            t.execute(new Void[0]);
        }
    }
    /**
     * Deletes the file if it exists; failures and a false delete result are ignored.
     */
    public static void deleteFile(String sFile){
        try {
            File f = new File(sFile);
            if( f.exists() ){
                f.delete();
            }
        }catch(Throwable ert){
        }
    }

    /**
     * Sets the state on the group itself and then recursively on every descendant, with each
     * setEnabled call isolated so one failure does not stop the walk.
     */
    public static void enableControls(ViewGroup parent, boolean bEnabled) {
        try {
            parent.setEnabled(bEnabled);
        }	catch(Throwable ert){
        }
        for (int index=0, iCount=parent.getChildCount(); index<iCount; index++) {
            View child = parent.getChildAt(index);
            if (child instanceof ViewGroup){
                enableControls((ViewGroup)child, bEnabled);
            }
            else {
                try {
                    child.setEnabled(bEnabled);
                } catch(Throwable ert){
                }
            }
        }
    }

    public static void showChild(ViewGroup parent, int nChildId, boolean bShow) {
        if( null!=parent ){
            View v = parent.findViewById(nChildId);
            if( null!=v ){
                // Hiding uses GONE, so the view also gives up its layout space.
                int nState = bShow ? View.VISIBLE : View.GONE  ;
                v.setVisibility(nState);
            }
        }
    }
    /**
     * Leaves the parent's own state unchanged, but nested groups go through enableControls, which
     * also changes the nested group itself.
     */
    public static void enableChildren(ViewGroup parent, boolean bEnabled) {
        for (int index=0, iCount=parent.getChildCount(); index<iCount; index++) {
            View child = parent.getChildAt(index);
            if (child instanceof ViewGroup){
                enableControls((ViewGroup)child, bEnabled);
            }
            else {
                try {
                    child.setEnabled(bEnabled);
                } catch(Throwable ert){
                }
            }
        }
    }

    /**
     * The default color is resolved first, then replaced by the theme attribute's color when the
     * attribute holds one; the typed array is recycled in every case.
     */
    public static int getColor(Context c, int themeID, int defColorID){
        TypedArray a = c.obtainStyledAttributes(new int[]{themeID});
        int retVal = c.getResources().getColor(defColorID);
        try{
            retVal = a.getColor(0, retVal);
        }catch(Throwable ert){
        }finally{
            a.recycle();
        }
        return retVal;
    }
    /**
     * The default drawable is used only if reading the attribute throws; an attribute that is
     * simply not set yields null.
     */
    public static Drawable getDrawable(Context c, int themeID, int defDrawableID){
        TypedArray a = c.obtainStyledAttributes(new int[]{themeID});
        Drawable retVal = null;
        try{
            retVal = a.getDrawable(0);
        }catch(Throwable ert){
            retVal = c.getResources().getDrawable(defDrawableID);
        }finally{
            a.recycle();
        }
        return retVal;
    }
    public static String getString(Context c, int themeID, String defString){
        String retVal = null;
        TypedValue typedValue = new TypedValue();
        // If the attribute does not resolve to a string, typedValue.string is null, the exception
        // is caught, and the empty check falls back to defString.
        c.getTheme().resolveAttribute(themeID, typedValue, true);
        try{
            retVal = typedValue.string.toString();
        }catch(Throwable ert){
        }
        if( TextUtils.isEmpty(retVal) ){
            retVal = defString;
        }
        return retVal;
    }
    /**
     * Casts the context to Activity. Negative Y and any translation are reset to 0 first, so a bar
     * slid off-screen is back in place before it becomes invisible.
     */
    public static void abHide(Context c) {
        ViewGroup ab = getActionBarView((Activity)c);
        if( null!=ab ){
			ab.clearAnimation();
            if( ab.getY() <0) {
                ab.setY(0.f);
            }
            ab.setTranslationY(0.f);
            ab.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Same reset as abHide, then makes the bar visible.
     */
    public static void abShow(Context c) {
        ViewGroup ab = getActionBarView((Activity)c);
        if( null!=ab ){
			ab.clearAnimation();
            if( ab.getY() <0) {
                ab.setY(0.f);
            }
            ab.setTranslationY(0.f);
            ab.setVisibility(View.VISIBLE);
        }
    }
    /**
     * True only when the action bar container exists and is exactly VISIBLE; INVISIBLE and GONE
     * both return false.
     */
    public static boolean abIsVisible(Context c) {
        boolean retVal = false;
        ViewGroup ab = getActionBarView((Activity)c);
        if( null!=ab ){
            retVal = (View.VISIBLE==ab.getVisibility());
        }
        return retVal;
    }
    /**
     * Finds the action bar container by the id name action_bar_container in the app's own package;
     * returns null when the decor view has no such view.
     */
    public static ViewGroup getActionBarView(Activity activity) {
        View v = activity.getWindow().getDecorView();
        int resId = activity.getResources().getIdentifier("action_bar_container", "id", activity.getPackageName());
        return (ViewGroup) v.findViewById(resId);
    }
    /**
     * Recurses through every nested group and sets the typeface on each TextView leaf.
     */
    public static void applyFont(Context context, ViewGroup root, Typeface fnt) {
        for (int index=0, iCount=root.getChildCount(); index<iCount; index++) {
            View child = root.getChildAt(index);
            if (child instanceof ViewGroup){
                applyFont(context, (ViewGroup) child,fnt);
            } else if (child instanceof TextView) {
                TextView tv = (TextView) child;
                tv.setTypeface(fnt);
            }
        }
    }
    public static void setActionBarFont(Activity activity, Typeface fnt) {
        ViewGroup ab = getActionBarView(activity);
        if( null!=ab ){
            applyFont(activity, ab, fnt);
        }
    }
    public static void applyTransparency(Context context, ViewGroup root, int tran, int TextColor) {
        for (int index=0, iCount=root.getChildCount(); index<iCount; index++) {
            View child = root.getChildAt(index);
            if (child instanceof ViewGroup){
                applyTransparency(context, (ViewGroup) child, tran, TextColor);
            } else if (child instanceof TextView) {
                TextView tv = (TextView) child;
                // XORs each RGB channel of the base color with tran, and the result is always
                // fully opaque. Example: white (255,255,255) with tran 64 gives 191 per channel, a
                // light gray.
                tv.setTextColor(Color.rgb(Color.red(TextColor)^tran, Color.green(TextColor)^tran, Color.blue(TextColor)^tran));
            }
        }
    }
    public static void setActionBarTextTransparency(Activity activity, int tran) {
        ViewGroup ab = getActionBarView(activity);
        if( null!=ab ){
            // Resolves the theme's action bar style and reads its text color, used as the base
            // color for the XOR.
            final int[] android_styleable_ActionBar = {
                    android.R.attr.textColor};
            TypedValue outValue = new TypedValue();
            activity.getTheme().resolveAttribute(android.R.attr.actionBarStyle, outValue, true);
            TypedArray abStyle = activity.getTheme().obtainStyledAttributes(
                    outValue.resourceId, android_styleable_ActionBar);
            // Opaque white is used when the action bar style has no text color.
            int TextColor = abStyle.getColor(0, Color.WHITE);
            abStyle.recycle();

            applyTransparency(activity, ab, tran, TextColor);

        }
    }
    /**
     * Finds the title view by the id name action_bar_title in the app's package, returning null if
     * absent.
     */
    public static TextView getActionBarTitle(Activity activity) {
        View v = activity.getWindow().getDecorView();
        int resId = activity.getResources().getIdentifier("action_bar_title", "id", activity.getPackageName());
        return (TextView) v.findViewById(resId);
    }
    /**
     * Returns the modification time of the classes.dex entry in the app's installed archive, in
     * milliseconds; 0 if anything fails. The zip is always closed in the finally block.
     */
    public static long getBuildDate(Context context) {
        long time = 0;
        ZipFile zf = null;
        try{
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            time = ze.getTime();
        }catch(Throwable ert){
        }finally {
            if( null!=zf ){
                try {
                    zf.close();
                }catch (Throwable ert){
                }
            }
        }
        return time;
    }
    /**
     * Values under 1024 are printed as plain bytes, and negatives fall into that branch too.
     * Otherwise the exponent is floor(log base 1024): 1536 gives exp 1, prefix K, and "1.5 KB".
     */
    public static String ByteCountToString(long bytes) {
        int unit = 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (StrictMath.log(bytes) / Math.log(unit));
        String pre = "" + (sizePrefixes.charAt(exp - 1));
        return String.format(Locale.ENGLISH, "%.1f %sB", bytes / StrictMath.pow(unit, exp), pre);
    }
    /**
     * Prints n as an unsigned decimal: (n >>> 1) / 5 equals the unsigned n divided by 10, padded
     * to 19 digits, then the last digit n - 10*tmp is appended. Example: n = -1 gives tmp
     * 1844674407370955161 and last digit 5.
     */
    public static String longToStringInternal(long n){
        long tmp = (n >>> 1) / 5;

        return String.format(Locale.ENGLISH, "%019d", tmp) + (n - 10L*tmp);
    }

    /**
     * Strips the leading '0' characters (code point 0x30) from the padded form: 42 becomes
     * "0000000000000000004" + "2", which is trimmed to "42". An all-zero string returns "0".
     */
    public static String longToString(long x){
        String retVal = longToStringInternal(x);
        // Skip leading zeros
        for( int i = 0, iCnt = retVal.length(); i < iCnt; i++){
            if( 0x30!=retVal.codePointAt(i) ){
                return retVal.substring(i);
            }
        }
        return "0";
    }
    /**
     * Tries the telephony device id, then the Android ID setting, then 15 random digits seeded by
     * the current time. EMPTY_IMEI is returned only if all of these are empty.
     */
    public static String getIMEI(Context aContext) {
        String imei = "";
        try{
            TelephonyManager tm;
            tm = (TelephonyManager)aContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
            imei = tm.getDeviceId();
        }catch(Throwable ert){
        }
        try {
            // A device id equal to EMPTY_IMEI is treated like a missing one.
            if( TextUtils.isEmpty(imei) || imei.equals(EMPTY_IMEI) ){
                try {
                    imei = Settings.System.getString(aContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                }catch(Throwable ert){
                }
                StringBuilder rndImei = new StringBuilder();
                if( TextUtils.isEmpty(imei) ){
                    // The random value is not stored, so each call that reaches this branch can
                    // return a different identifier.
                    Random rnd = new Random(System.currentTimeMillis());
                    for( int i=0; i<15; i++ ){
                        rndImei.append((char) ('0' + rnd.nextInt(10)));
                    }
                    imei = rndImei.toString();
                }
            }
        }catch (Throwable ert){
        }
        if( TextUtils.isEmpty(imei) ){
            imei = EMPTY_IMEI;
        }
        return imei;
    }
}
