/*
 * Hosts a WebView that either runs a Google OAuth sign-in or, in non-login mode, walks the user
 * through YouTube's mobile live-streaming pages. In login mode, stored login data and cookies are
 * wiped first; once the page reaches the redirect address, a background task trades the
 * authorization code for tokens, fetches the profile and channel, and returns them as the activity
 * result. In non-login mode, each finished page sends its HTML back through a JavaScript bridge.
 * That HTML decides whether to force a switch to the expected account or to restart into the
 * recording activity. The WebView visibility and accountSelectionSent flag are shared across these
 * callbacks to hide the page during account switching and reveal it afterwards.
 */
package com.galvotec.youtube;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.miravio.tildaLib.Utils.HttpUtils;
import com.miravio.tildaLib.Utils.Logger.Logger;
import com.miravio.tildaLib.Utils.SystemUtils;
import com.brinotia.utils.AppUtils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class YoutubeWebviewBase extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate: the start URL, the login-mode flag, the OAuth client
     * credentials and the expected user's id, name and email.
     */
    public static final String    URL_KEY           = "URL_KEY";
    public static final String    IS_LOGIN_KEY      = "IS_LOGIN_KEY";
    public static final String    CLIENT_ID_KEY     = "CLIENT_ID_KEY";
    public static final String    CLIENT_SECRET_KEY = "CLIENT_SECRET_KEY";
    public static final String    USER_ID_KEY       = "USER_ID_KEY";
    public static final String    USER_NAME_KEY     = "USER_NAME_KEY";
    public static final String    USER_EMAIL        = "USER_EMAIL";

    /**
     * Extra holding a ComponentName that returnToCamera starts once the result is RESULT_OK.
     */
    public static final String ARG_RET_COMPONENT = "ARG_RET_COMPONENT";

    // Return parameters
    public static final String RET_ACCESS_TOKEN = "RET_ACCESS_TOKEN";
    /**
     * Extra keys of the result Intent built after a successful login; RET_CHANNEL is only present
     * when channel info was fetched.
     */
    public static final String RET_USERID = "RET_USERID";
    public static final String RET_REFRESH_TOKEN = "RET_REFRESH_TOKEN";
    public static final String RET_AUTH_CODE = "RET_AUTH_CODE";
    public static final String RET_EMAIL = "RET_EMAIL";
    public static final String RET_USERNAME = "RET_USERNAME";
    public static final String RET_AVATAR = "RET_AVATAR";
    public static final String RET_CHANNEL = "RET_CHANNEL";

    /**
     * Both views are looked up in onCreate; hiding web while showing loading is how account
     * switching is masked from the user.
     */
    protected WebView        web     = null;
    protected ProgressBar    loading = null;

    /**
     * Filled from the launching Intent; the login flow later overwrites the user fields and tokens
     * with values from the token and user-info responses.
     */
    protected boolean        mIsLogin = false;
    protected String         mClientID     = "";
    protected String         mClientSecret = "";
    protected String         mUserEmail     = "";
    protected String         mUserID       = "";
    protected String         mUserName     = "";
    protected String         mAccessToken  = "";
    protected String         mRefreshToken  = null;
    protected String         mAvatarURL    = null;

    /**
     * Set by the background login task and read in onPostExecute to prefer the channel title and
     * thumbnail over the profile name and picture.
     */
    protected YoutubeLiveStreamBase.MyChannelInfo channelInfo = null;

    /**
     * Main-thread handler, needed because the JavaScript bridge calls showHTML off the UI thread
     * and view changes must be posted here.
     */
    private final Handler mUIHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted two seconds after showHTML finds a completion marker; copies stored credentials, then
     * opens the recording activity without splash or transition animation and closes this one.
     */
    private final Runnable mRestartTask = new Runnable() {
        @Override
        public void run() {
            saveCredentials();

            final Intent intent = new Intent(YoutubeWebviewBase.this.getApplicationContext(), YoutubeRecordActivity.class);
            intent.putExtra("SHOW_SPLASH_KEY", false);
            YoutubeWebviewBase.this.startActivity(intent);
            YoutubeWebviewBase.this.overridePendingTransition(0, 0);
            YoutubeWebviewBase.this.finish();
        }
    };

    /**
     * Kept in step with setResult by the _setResult overloads, since the activity result itself
     * cannot be read back; returnToCamera checks it.
     */
    protected int mResult = RESULT_CANCELED;

    /**
     * Reads the refresh token stored under this class's own preference key; returns an empty
     * string when none is saved.
     */
    public static String getRefreshToken(Context c) {
        SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(c);

        return prf.getString(YoutubeWebviewBase.KEY_REFRESH_TOKEN, "");
    }

    private static String getAccountEmail(Context c) {
        SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(c);

        return prf.getString(YoutubeWebviewBase.KEY_ACCOUNT_EMAIL, "");
    }

    /**
     * Skips the write only when both old and new tokens are non-empty and equal ignoring case; an
     * empty token is always written, which is how clearLoginInfo erases it.
     */
    private static void setRefreshToken(Context c, final String token) {
        boolean tokensEqual = true;
        final String oldToken = getRefreshToken(c);
        if (TextUtils.isEmpty(oldToken) || TextUtils.isEmpty(token))
            tokensEqual = false;
        else if (!oldToken.equalsIgnoreCase(token))
            tokensEqual = false;

        if (tokensEqual)
            return;

        SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(c);
        final SharedPreferences.Editor ed = prf.edit();

        ed.putString(YoutubeWebviewBase.KEY_REFRESH_TOKEN, token);

        ed.apply();

        ed.commit();
    }

    /**
     * Same comparison as setRefreshToken: equal non-empty emails skip the write, while an empty
     * email always overwrites the stored one.
     */
    private static void setAccountEmail(Context c, final String email) {
        boolean emailsEqual = true;
        final String oldEmail = getAccountEmail(c);
        if (TextUtils.isEmpty(oldEmail) || TextUtils.isEmpty(email))
            emailsEqual = false;
        else if (!oldEmail.equalsIgnoreCase(email))
            emailsEqual = false;

        if (emailsEqual)
            return;

        SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(c);
        final SharedPreferences.Editor ed = prf.edit();

        ed.putString(YoutubeWebviewBase.KEY_ACCOUNT_EMAIL, email);

        ed.apply();

        ed.commit();
    }

    /**
     * Called at the start of login mode so a fresh sign-in never reuses a previous account's
     * stored email or token.
     */
    public static void clearLoginInfo(Context c) {
        setAccountEmail(c, "");
        setRefreshToken(c, "");
    }

    /**
     * Preference keys private to this screen; saveCredentials copies their values into
     * YoutubeLiveStream's own storage.
     */
    public static final String KEY_REFRESH_TOKEN = "LAST_KEY_REFRESH_TOKEN";
    public static final String KEY_ACCOUNT_EMAIL = "LAST_KEY_ACCOUNT_EMAIL";

    /**
     * Moves the email and refresh token saved by the login task into YoutubeLiveStream, which runs
     * just before the recording activity is launched.
     */
    protected void saveCredentials() {
        String rt = getRefreshToken(getApplicationContext());
        YoutubeLiveStream.setRefreshToken(getApplicationContext(), rt);

        String ae = getAccountEmail(getApplicationContext());
        YoutubeLiveStream.setAccountEmail(getApplicationContext(), ae);
    }

    /**
     * Both overloads record the code in mResult before forwarding it, so later checks match what
     * the caller receives.
     */
    public void _setResult(int resultCode) {
        mResult = resultCode;

        setResult(resultCode);
    }

    public void _setResult(int resultCode, Intent data) {
        mResult = resultCode;

        setResult(resultCode, data);
    }

    /**
     * Does nothing unless the result is RESULT_OK. It then starts the component passed in
     * ARG_RET_COMPONENT, if present, and logs any failure instead of throwing.
     */
    protected void returnToCamera() {
        if (mResult != RESULT_OK)
            return;

        try {
            Bundle params = getIntent().getExtras();
            if (params != null)
            {
                ComponentName comp = params.getParcelable(ARG_RET_COMPONENT);

                if (comp != null) {
                    Intent startIntent = new Intent();
                    startIntent.setComponent(comp);
                    startActivity(startIntent);
                    overridePendingTransition(0, 0);
                }
            }
        }catch (Throwable t){
            Logger.e(TAG,"Error return", t);
        }
    }

    /**
     * Shows a non-cancelable dialog whose only button finishes the activity; if the dialog cannot
     * be built or shown, the activity finishes at once. Skipped when already finishing.
     */
    private void fatalError(String messageStr) {
        if (isFinishing())
            return;

        try {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder
                    .setCancelable(false)
                    .setTitle(R.string.youtube_app_name)
                    .setMessage(messageStr)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            finish();
                        }
                    });

            final AlertDialog alertDialog = alertDialogBuilder.create();

            AppUtils.showDialog(this, alertDialog);
        } catch (Throwable t) {
            finish();
        }
    }

    /**
     * True only when an expected user id is known and the URL is the mobile YouTube channel
     * switcher in identity-prompt mode; all four conditions must hold.
     */
    boolean isAutoAccountSelect(String url) {
        boolean res = false;

        if (!TextUtils.isEmpty(mUserID))
            if (url.startsWith("https://m.youtube.com"))
                if (url.contains("channel_switcher"))
                    if (url.contains("mode=identity_prompt"))
                        res = true;

        return res;
    }

    /**
     * Name under which the bridge object is exposed as a window property; the injected script in
     * onPageFinished calls it by this name.
     */
    private static final String   LIVESTREAMING_SCRIPT_NAME = "LiveStreaming";

    /**
     * Written by WebViewClient callbacks on the UI thread and read by showHTML on the bridge
     * thread, hence volatile.
     */
    private volatile String mCurrentPageUrl = null;

    /**
     * Requires an https scheme and a host of exactly youtube.com or ending in .youtube.com: an
     * m.youtube.com page passes, while a host such as fakeyoutube.com fails because the suffix
     * check includes the dot.
     */
    private static boolean isYoutubePage(String url) {
        if (url == null)
            return false;
        final Uri uri = Uri.parse(url);
        final String host = uri.getHost();
        if (host == null || !"https".equalsIgnoreCase(uri.getScheme()))
            return false;
        final String h = host.toLowerCase(Locale.ROOT);
        return h.equals("youtube.com") || h.endsWith(".youtube.com");
    }

    /**
     * Object exposed to page JavaScript in non-login mode; its only bridge method inspects the
     * rendered HTML of the current page.
     */
    class LiveStreamingScript {
        private Context ctx = null;
        LiveStreamingScript(Context ctx) {
            this.ctx = ctx;
        }

        /**
         * Ignores calls unless the last page URL seen is a YouTube https page, so HTML from other
         * sites is never parsed.
         */
        @JavascriptInterface
        public void showHTML(String html) {
            if (!isYoutubePage(mCurrentPageUrl))
                return;

            try {
                // The signed-in user name is embedded in the page as "signed_in_username":"<name>",
                int userNameTagPos, contentTagPos, userNameEndPos;
                // For a page containing "signed_in_username":"Ann", the tag ends just before Ann,
                // the next quote-comma closes it, and the substring is Ann.
                final String userNameTag = "\"signed_in_username\":\""; final String userNameEnd = "\",";
                userNameTagPos = html.indexOf(userNameTag);
                // A position of zero is treated as not found; the injected markup always starts
                // with the html tag, so a real match is past zero.
                if (userNameTagPos > 0) {
                    contentTagPos = userNameTagPos + userNameTag.length();
                    userNameEndPos = html.indexOf(userNameEnd, contentTagPos);
                    if (userNameEndPos > contentTagPos) {
                        String userName = html.substring(contentTagPos, userNameEndPos);
                        Logger.i(TAG, userName);


                        // A different account is assumed unless the page name matches the expected
                        // user name or, when one is set, the expected email, both ignoring case.
                        boolean autoselect = true;

                        if (mUserName.equalsIgnoreCase(userName))
                            autoselect = false;
                        else if (!TextUtils.isEmpty(mUserEmail))
                            if (mUserEmail.equalsIgnoreCase(userName))
                                autoselect = false;

                        // Hides the page behind the spinner right away, then starts the account
                        // switch half a second later; returning skips the completion-marker check
                        // for this page.
                        if (autoselect) {
                            mUIHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    web.setVisibility(View.GONE);
                                    if (loading != null)
                                        loading.setVisibility(View.VISIBLE);
                                }
                            });

                            mUIHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    forceSelectAccount();
                                }
                            }, 500);

                            return;
                        }
                    }
                }

                // Either the toast element or the add-to-playlist service URL counts as a sign
                // that the flow is done; if found, the restart task runs after two seconds.
                int pos = html.indexOf("id=\"toast-content\"");
                if (pos <= 0)
                    pos = html.indexOf("playlist_edit_service?action_add_video");
                if (pos > 0) {
                    mUIHandler.postDelayed(mRestartTask,2000);
                }
            } catch (Throwable t){
                Logger.e2(TAG, t.toString());
            }
        }
    }

    /**
     * Empty hook run just before a successful result is set; subclasses can override it.
     */
    protected void loginSuccess() {

    }

    /**
     * Set by forceSelectAccount just before loading the switch URL; afterwards the next finished
     * page makes the hidden WebView visible again.
     */
    boolean accountSelectionSent = false;

    @SuppressLint({ "AddJavascriptInterface", "SetJavaScriptEnabled" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any failure while reading the extras, including a missing bundle, closes the screen
        // without a message.
        super.onCreate(savedInstanceState);

        String url = null;

        try {
            final Bundle b = getIntent().getExtras();

            url = b.getString(URL_KEY);
            mIsLogin = b.getBoolean(IS_LOGIN_KEY, false);
            mClientID = b.getString(CLIENT_ID_KEY);
            mClientSecret = b.getString(CLIENT_SECRET_KEY);
            mUserID = b.getString(USER_ID_KEY);
            mUserName = b.getString(USER_NAME_KEY);
            mUserEmail = b.getString(USER_EMAIL);

        } catch (Throwable t){
            finish();
            return;
        }

        try {
            setContentView(R.layout.youtube_webview);
        } catch (Throwable t) {
            fatalError(getString(R.string.connection_error));
            return;
        }

        View v = findViewById(R.id.btn_close);
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // The spinner stays visible until onPageFinished runs for a page shown in the WebView.
        web     = (WebView)findViewById(R.id.webv);
        loading = (ProgressBar)findViewById(R.id.login_progress);
        loading.setVisibility(View.VISIBLE);

        web.clearCache(true);

        // Login mode clears stored email and token and removes all cookies, so Google asks for an
        // account instead of reusing a signed-in session.
        if (mIsLogin) {
            clearLoginInfo(getApplicationContext());

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
        }

        WebSettings webSettings = web.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The bridge is only added outside login mode; the sign-in pages never get access to
        // showHTML.
        if (!mIsLogin) {
            web.addJavascriptInterface(new LiveStreamingScript(this), LIVESTREAMING_SCRIPT_NAME);
        }

        web.loadUrl(url);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView itself load every link, keeping the redirect
                // URL inside it so onPageFinished can read the code.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                Logger.i("WEBVIEW+Start", url);
                // Recorded before any check so showHTML validates against the page now loading.
                mCurrentPageUrl = url;

                if (!mIsLogin) {

                    // The features page is replaced with the live-streaming signup page; the new
                    // load is posted so it runs after this callback returns.
                    if (url.contains("m.youtube.com/features")) {
                        web.stopLoading();

                        mUIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                web.loadUrl("https://m.youtube.com/live_streaming_signup");
                            }
                        });
                    } else if (url.contains("youtube.com/oops")) {
                        web.stopLoading();

                        mUIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                fatalError(getString(R.string.server_error));
                            }
                        });
                    } else if (web.getVisibility() != View.GONE) {
                        if (isAutoAccountSelect(url)) {
                            web.setVisibility(View.GONE);

                            if (loading != null)
                                loading.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.i("WEBVIEW+End", url);
                mCurrentPageUrl = url;
                // A visible page just drops the spinner; a hidden page is revealed only once an
                // account switch has been sent, so pages loaded while waiting stay hidden.
                if (web.getVisibility() != View.GONE) {
                    if (loading != null)
                        loading.setVisibility(View.GONE);
                } else if (accountSelectionSent) {
                    web.setVisibility(View.VISIBLE);

                    if (loading != null)
                        loading.setVisibility(View.GONE);
                }

                if (mIsLogin) {
                    // The user declined consent: the caller gets RESULT_CANCELED and the screen
                    // closes without animation.
                    if (url.contains("error=access_denied")) {
                        Logger.i(TAG, "LOGIN CANCELED");

                        _setResult(RESULT_CANCELED);

                        finish();

                        overridePendingTransition(0, 0);
                    } else if (url.startsWith(REDIRECT_URI)) {
                        web.setVisibility(View.GONE);

                        web.clearView();

                        if (loading != null)
                            loading.setVisibility(View.VISIBLE);

                        // Authorization code from the redirect's query parameter; it may be null
                        // if the parameter is missing, and it is also returned to the caller as
                        // RET_AUTH_CODE.
                        final String authCode = Uri.parse(url).getQueryParameter("code");
                        Logger.i(TAG, "Auth code received");

                        SystemUtils.startTask(new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected void onPostExecute(Void v) {
                                // Login counts as failed unless both tokens are non-empty, which
                                // covers both network failure and a response lacking either token.
                                if ((TextUtils.isEmpty(mAccessToken)) || (TextUtils.isEmpty(mRefreshToken))) {
                                    Logger.i(TAG, "LOGIN FAILED");

                                    _setResult(RESULT_CANCELED);

                                    AppUtils.showError(getApplicationContext(), R.string.connection_error);
                                } else {
                                    Intent res = new Intent();

                                    // Channel data overrides the profile name; the avatar is the
                                    // first non-empty thumbnail of default, medium and high,
                                    // falling back to the profile picture saved in gPlusURL.
                                    if (channelInfo != null) {
                                        mUserName = channelInfo.snippet.title;

                                        final String gPlusURL = mAvatarURL;
                                        mAvatarURL = null;

                                        if (channelInfo.snippet.thumbnails.default__ != null)
                                            mAvatarURL = channelInfo.snippet.thumbnails.default__.url;

                                        if (TextUtils.isEmpty(mAvatarURL))
                                            if (channelInfo.snippet.thumbnails.medium != null)
                                                mAvatarURL = channelInfo.snippet.thumbnails.medium.url;

                                        if (TextUtils.isEmpty(mAvatarURL))
                                            if (channelInfo.snippet.thumbnails.high != null)
                                                mAvatarURL = channelInfo.snippet.thumbnails.high.url;

                                        if (TextUtils.isEmpty(mAvatarURL))
                                            mAvatarURL = gPlusURL;

                                        res.putExtra(RET_CHANNEL, channelInfo.id);
                                    }

                                    res.putExtra(RET_ACCESS_TOKEN, mAccessToken);
                                    res.putExtra(RET_REFRESH_TOKEN, mRefreshToken);
                                    res.putExtra(RET_AUTH_CODE, authCode);
                                    res.putExtra(RET_EMAIL, mUserEmail);
                                    res.putExtra(RET_USERID, mUserID);
                                    res.putExtra(RET_USERNAME, mUserName);
                                    res.putExtra(RET_AVATAR, mAvatarURL);

                                    loginSuccess();

                                    _setResult(RESULT_OK, res);
                                }

                                // Runs on both outcomes, so the activity always closes after the
                                // exchange.
                                finish();

                                overridePendingTransition(0, 0);
                            }

                            @Override
                            protected Void doInBackground(Void... params) {
                                // Makes up to five attempts, waiting five seconds after each
                                // failure; the loop ends on the first reply that parses as JSON,
                                // even if it holds no tokens, because optString gives an empty
                                // string for a missing field.
                                for (int i = 0; i < 5; i++) {
                                    String tokenJson = GetAuthToken(authCode, mClientID, mClientSecret);

                                    try {
                                        JSONObject jObj = new JSONObject(tokenJson);

                                        mAccessToken = jObj.optString("access_token");
                                        mRefreshToken = jObj.optString("refresh_token");

                                        break;
                                    } catch (Throwable t) {
                                        Logger.e(TAG, "GET TOKEN (mClientID=" + mClientID + ") EXCEPTION " + t.toString());

                                        try {
                                            Thread.sleep(TimeUnit.SECONDS.toMillis(5));
                                        } catch (Throwable tt) {
                                        }
                                    }
                                }

                                // Profile lookup, channel fetch and saving email and refresh token
                                // only happen when an access token was obtained; a bad profile
                                // reply just leaves the earlier user fields in place.
                                if (!TextUtils.isEmpty(mAccessToken)) {
                                    String userInfoJson = HttpUtils.doHttpUrlConnectionAction(
                                            "https://www.googleapis.com/oauth2/v3/userinfo?access_token=" + mAccessToken,
                                            null,
                                            null,
                                            null);

                                    try {
                                        JSONObject userInfoObj = new JSONObject(userInfoJson);

                                        mUserEmail = userInfoObj.optString("email");
                                        mUserID = userInfoObj.optString("sub");
                                        mUserName = userInfoObj.optString("name");
                                        mAvatarURL = userInfoObj.optString("picture");
                                    } catch (Throwable t) {
                                        Logger.e(TAG, "GET user info EXCEPTION " + t.toString());
                                    }

                                    channelInfo = YoutubeLiveStream.getChannelInfo(getApplicationContext(), mAccessToken);

                                    setAccountEmail(getApplicationContext(), mUserEmail);
                                    setRefreshToken(getApplicationContext(), mRefreshToken);
                                }

                                return null;
                            }
                        });
                    }
                } else {
                    // Injects script that sends the whole document HTML, wrapped in an html tag,
                    // to showHTML through the bridge.
                    web.loadUrl("javascript:window." + LIVESTREAMING_SCRIPT_NAME + ".showHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");

                    // Covers the case where the switcher page was hidden in onPageStarted but
                    // showHTML found no user name to act on; the switch is forced once the page
                    // has finished.
                    if (web.getVisibility() == View.GONE) {
                        if (isAutoAccountSelect(url)) {
                            forceSelectAccount();
                        }
                    }
                }
            }
        });
    }

    /**
     * Builds a sign-in URL for the expected user id that continues to the live-streaming signup
     * page, and loads it after three seconds, setting accountSelectionSent first so the resulting
     * page gets revealed.
     */
    void forceSelectAccount() {
        final String newUrl = "https://m.youtube.com/signin?pageid=" + mUserID + "&authuser=0&skip_identity_prompt=False&action_handle_signin=true&feature=channel_switcher&next=%2Flive_streaming_signup";

        web.postDelayed(new Runnable() {
            @Override
            public void run() {
                accountSelectionSent = true;

                web.loadUrl(newUrl);
            }
        }, TimeUnit.SECONDS.toMillis(3));

    }

    /**
     * Back is always consumed: with the WebView visible it goes back in page history or finishes,
     * and while the WebView is hidden it does nothing, so an account switch is not cut short.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (web.getVisibility() != View.GONE) {

                if (web.canGoBack())
                    web.goBack();
                else
                    finish();
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    /**
     * OAuth scopes joined with spaces, as the authorization request expects; the trailing spaces
     * are harmless separators.
     */
    public final static String OAUTH_SCOPE = "https://www.googleapis.com/auth/youtube "+
                                             "https://www.googleapis.com/auth/youtube.force-ssl " +
                                             "https://www.googleapis.com/auth/youtubepartner " +
                                             "https://www.googleapis.com/auth/youtubepartner-channel-audit "+
                                             "https://www.googleapis.com/auth/userinfo.email "+
                                             "https://www.googleapis.com/auth/userinfo.profile "+
                                             " ";
    /**
     * The login flow recognises completion when a loaded URL starts with this value, and the same
     * value is sent in the code exchange.
     */
    public final static String REDIRECT_URI = "http://localhost";
    public final static String OAUTH_URL = "https://accounts.google.com/o/oauth2/auth";
    public final static String TOKEN_URL = "https://accounts.google.com/o/oauth2/token";
    public final static String GRANT_TYPE = "authorization_code";

    private static final String TAG = YoutubeWebviewBase.class.getSimpleName();

    /**
     * Posts a form-encoded authorization-code exchange to TOKEN_URL, with every value URL-encoded,
     * and returns the raw response body for the caller to parse.
     */
    public static String GetAuthToken(String code, String clientID, String clientSecret) {
        String post = "code=" + SystemUtils.encodeParameter(code) +
                "&client_id=" +  SystemUtils.encodeParameter(clientID) +
                "&client_secret=" +   SystemUtils.encodeParameter(clientSecret) +
                "&redirect_uri=" +   SystemUtils.encodeParameter(YoutubeWebviewBase.REDIRECT_URI) +
                "&grant_type=" +   SystemUtils.encodeParameter(GRANT_TYPE);

        return HttpUtils.doHttpUrlConnectionAction(TOKEN_URL,
                null, null, post);
    }

    /**
     * Exchanges a refresh token for a new access token. It returns null when the reply does not
     * parse as JSON, and an empty string when it parses but has no access_token field.
     */
    public static String RefreshAuthToken(String refreshToken, String clientID, String clientSecret) {
        String post = "refresh_token=" + SystemUtils.encodeParameter(refreshToken) +
                "&client_id=" +  SystemUtils.encodeParameter(clientID) +
                "&client_secret=" +   SystemUtils.encodeParameter(clientSecret) +
                "&grant_type=refresh_token";

        String tokenJson = HttpUtils.doHttpUrlConnectionAction("https://www.googleapis.com/oauth2/v3/token",
                null, null, post);
        String accessToken = null;
        try {
            JSONObject jObj = new JSONObject(tokenJson);

            accessToken = jObj.optString("access_token");
        } catch (Throwable t) {
            Logger.e(TAG,"RefreshAuthToken EXCEPTION "+t.toString());
        }

        return accessToken;
    }
}
