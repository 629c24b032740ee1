package com.galvotec.youtube;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.miravio.tildaLib.Utils.HttpUtils;
import com.miravio.tildaLib.Utils.LocationUtils;
import com.miravio.tildaLib.Utils.Logger.Logger;
import com.miravio.tildaLib.Utils.SystemUtils;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.client.util.Key;
import com.google.api.client.util.Lists;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.ChannelSnippet;
import com.google.api.services.youtube.model.GeoPoint;
import com.google.api.services.youtube.model.IngestionInfo;
import com.google.api.services.youtube.model.InvideoPromotion;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageAuthorDetails;
import com.google.api.services.youtube.model.LiveChatMessageListResponse;
import com.google.api.services.youtube.model.LiveChatMessageSnippet;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamHealthStatus;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.google.api.services.youtube.model.LiveStreamStatus;
import com.google.api.services.youtube.model.MonitorStreamInfo;
import com.google.api.services.youtube.model.PromotedItem;
import com.google.api.services.youtube.model.PromotedItemId;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.google.api.services.youtube.model.ThumbnailSetResponse;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoCategory;
import com.google.api.services.youtube.model.VideoCategoryListResponse;
import com.google.api.services.youtube.model.VideoCategorySnippet;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoRecordingDetails;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatistics;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * YoutubeLiveStream manages everything related to live streams.
 */
public class YoutubeLiveStreamBase {

	protected static final String TAG = YoutubeLiveStreamBase.class.getSimpleName();

	/**
	 * Global instance of the HTTP transport.
	 */
	final HttpTransport transport = AndroidHttp.newCompatibleTransport();

	/**
	 * Global instance of the JSON factory.
	 */
	final JsonFactory jsonFactory = new GsonFactory();

	// calls back to the owner
	public interface IYoutubeLiveStream {
		// called when the request to create stram / broadcast succeeded
		void createBroadcastSuccess(String broadcastId, String serverURL, String streamName, String serverURL2, String streamName2);
		// called when all attempts to create the stream / broadcast failed
		void createBroadcastFailed(YoutubeLiveStreamBase caller);
		// called when google asked for permissions and we need to finish login before continuing to create broadcast
		void activityForResult(Intent intent, int request);
		// called when the broadcast was started, started is true if something seems ok or false otherwise
		void broadcastActivated(boolean started);
		// called when the broadcast was stopped for any reason
		void broadcastDone();
		// called when communication with stream ended, reason is null or error message otherwise
		void broadcastAborted(String reason);
		// called when the broadcast was completed from outside the app
		void broadcastRestart();
		// called when users comments were received
		void commentsReceived(long pollDelay, List<YoutubeComment> chatMessages);
		void startActivityFailed();

		/* statistics update callbacks */
		// called when users statistics received
		void statsReceived(long newLikes, BigInteger likes, long newDislikes, BigInteger dislikes, long newFavorites, BigInteger favoritesNum, long newViews, BigInteger viewsNum);
		/* statistics update callbacks */

		/* stream status update callbacks */
		// called when stream status changes
		void streamStatus(int newStatus);
		// called when stream health changes
		void streamHealth(int newStatus);
		/* stream status update callbacks */

		// called when a new live stream URL set
		void streamUpdated(String serverURL, String streamName, String serverURL2, String streamName2, boolean needToTest);
		// called when the test transition was requested, testStarted is true if testing started
		void broadcastTestStarted(boolean testStarted);
		// called when video categories retrieved from youtube
		void videoCategories(List<YoutubeVideoCategory> videoCategories);
		// called when user info retrieved from youtube
		void userInfoReceived(String userName, String userAvatar);
		// called when the user has to log in again
		void needLogin(YoutubeLiveStreamBase caller);
		// called when an account is available and a broadcast can be created
		void readyToCreateBroadcast(YoutubeLiveStreamBase caller);
		// called when user canceled login
		void loginCanceled();
		// called when user's youtube account had live streams disabled
		void liveStreamingDisabled(YoutubeLiveStreamBase caller);
		// called when can't connect to rtmp server
		void rtmpError(YoutubeLiveStreamBase caller);
	}

	/**
	 * Base endpoints end in "?" so query parameters can be appended directly, as the hand-built
	 * requests in getChannelInfo and getLiveChat do.
	 */
	protected static final String LIVE_BROADCAST_URL = "https://www.googleapis.com/youtube/v3/liveBroadcasts?";
	protected static final String LIVE_STREAM_URL = "https://www.googleapis.com/youtube/v3/liveStreams?";
	protected static final String CHANNEL_URL = "https://www.googleapis.com/youtube/v3/channels?";
	protected static final String LIVE_CHAT_URL = "https://www.googleapis.com/youtube/v3/liveChat/messages?";
	protected static final String VIDEOS_URL = "https://www.googleapis.com/youtube/v3/videos?";
	/**
	 * Kind strings set on the broadcast and stream objects sent by the insert calls in
	 * createBroadcastAndStream and updateStream.
	 */
	protected static final String MIRAVIO_BROADCAST_KIND = "youtube#liveBroadcast";
	protected static final String MIRAVIO_STREAM_KIND = "youtube#liveStream";
	/**
	 * Title prefix for streams created here; getStreamName appends the CDN format to it and
	 * cleanUpStreams deletes other streams whose titles start with it, so changing it hides
	 * streams made with the old prefix from that cleanup.
	 */
	protected static final String MIRAVIO_STREAM_NAME = "EMZ_ANDROID_STREAM";
	/**
	 * Default SharedPreferences keys for the OAuth refresh token and the account e-mail; the
	 * constructor treats a non-empty refresh token as a logged-in account.
	 */
	public static final String KEY_REFRESH_TOKEN = "KEY_REFRESH_TOKEN";
	public static final String KEY_ACCOUNT_EMAIL = "KEY_ACCOUNT_EMAIL";
	/**
	 * Replaced by createCredential; holds the access token that readToken refreshes and that the
	 * hand-built requests in getLiveChat and readViews send.
	 */
	protected YoutubeManualCredential mCredential = null;


	/**
	 * Built lazily from mCredential by requestVideoCategories or readToken, and set to null by
	 * createCredential and after a web-view login so the next build uses the current credential.
	 * Methods that run requests assume it is already built.
	 */
	protected YouTube mYoutube = null;
	protected Context mContext = null;
	protected IYoutubeLiveStream mOwner = null;
	/**
	 * Reported by canStartBroadcast; cleared when the constructor throws or on logout, and set
	 * again after a successful login or account selection.
	 */
	protected boolean mCanStartBroadcast = true;
	protected boolean mHaveAccount = false;
	protected String mUserID = null;
	protected String mAccountName = null;


	// last used data - for retry
	protected String mLastVideoTitle = null;
	/**
	 * Title, CDN format and privacy from the last createBroadcast or updateStream call;
	 * handleActivityResult passes them back into createBroadcast after the user confirms
	 * permissions.
	 */
	protected String mLastCdnFormat = null;
	protected String mLastVideoPrivacy = null;


	// current broadcast and stream ids
	protected boolean mNeedToSetPromotion = true;
	/**
	 * Ids returned by the insert and bind calls in createBroadcastAndStream; most broadcast calls
	 * read them and resetBroadcastData clears them. An empty mLiveChatID also stops
	 * requestComments from polling.
	 */
	protected String mStreamID = null;
	protected String mBroadcastID = null;
	protected String mLiveChatID = null;
	/**
	 * Result of the last testRTMP run: true when at least one ingestion server accepted a socket
	 * connection. Only readRTMPServers starts that test, and only when the server addresses
	 * changed.
	 */
	protected boolean mCanConnectToRtmp = false;
	/**
	 * Primary and backup ingestion addresses; testRTMP may swap them so mServerURL holds the
	 * faster reachable server. Both stream names are always set to the same ingestion stream name.
	 */
	protected String mServerURL = null;
	protected String mStreamName = null;
	protected String mServerURL2 = null;
	protected String mStreamName2 = null;
	// to know if we must check stream status before start broadcast
	protected boolean mNeedTestStream = true;
	// current video category
	protected YoutubeVideoCategory mLastCategory = null;
	// list of available video categories
	protected final List<YoutubeVideoCategory> mCategories = Lists.newArrayList();

	/**
	 * Device-default date and time format, used only to build the default broadcast title.
	 */
	private final DateFormat mDateFormatter = DateFormat.getDateTimeInstance();


	/**
	 * Create the YoutubeLiveStream object.
	 * @param c Context used for preferences and resources
	 * @param owner Reference to the IYoutubeLiveStream previously implemented
	 */
	public YoutubeLiveStreamBase(Context c, IYoutubeLiveStream owner) {
		// The context must be set before createCredential, which builds the credential from it.
		mContext = c;
		mOwner = owner;
		mCanStartBroadcast = true;
		mHaveAccount = false;

        try {
            createCredential(true);
			// When no refresh token is stored, YoutubeWebview.restoreData is called first, and the
			// token is read again below.
			if (TextUtils.isEmpty(getRefreshToken(mContext))) {
				YoutubeWebview.restoreData(mContext);
			}
			// A stored refresh token counts as a logged-in account: the saved e-mail becomes the
			// selected account and the owner is told, synchronously inside the constructor, that
			// it can create a broadcast.
			if (!TextUtils.isEmpty(getRefreshToken(mContext))) {
				mAccountName = getAccountEmail(mContext);
				mCredential.setSelectedAccountName(mAccountName);
				mHaveAccount = true;
			}
			if (mHaveAccount) {
				if (null != mOwner)
					mOwner.readyToCreateBroadcast(this);
			}
        } catch (Throwable t) {
            // Any failure here marks broadcasting as unavailable through canStartBroadcast and
            // leaves mHaveAccount as it was.
            Logger.e2(TAG, "YoutubeLiveStream EXCEPTION " + t.toString());
            mCanStartBroadcast = false;
        }
	}

	/**
	 * Returns an empty string, never null, when no token is stored.
	 */
	public static String getRefreshToken(Context c) {
		SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(c);
		return prf.getString(KEY_REFRESH_TOKEN, "");
	}

	/**
	 * Writes only when either value is empty or the two differ without regard to case: old "abc"
	 * and new "ABC" skip the write, while an empty old or new value always writes. Every write
	 * also clears the stored channel id, since it belongs to the previous login.
	 */
	public static void setRefreshToken(Context c, String newToken) {
		String oldToken = getRefreshToken(c);
		if (TextUtils.isEmpty(oldToken) || TextUtils.isEmpty(newToken) || !oldToken.equalsIgnoreCase(newToken)) {
			SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(c);
			SharedPreferences.Editor ed = prf.edit();
			ed.putString(KEY_REFRESH_TOKEN, newToken);
			ed.apply();
			ed.commit();
			setAccountChannel(c, "");
		}
	}

	protected static String getAccountEmail(Context c) {
		SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(c);
		return prf.getString(KEY_ACCOUNT_EMAIL, "");
	}

	/**
	 * Same write rule as setRefreshToken: two non-empty values that match without case are a
	 * no-op, anything else overwrites and clears the stored channel id.
	 */
	public static void setAccountEmail(Context c, String newEmail) {
		String oldEmail = getAccountEmail(c);
		if (TextUtils.isEmpty(oldEmail) || TextUtils.isEmpty(newEmail) || !oldEmail.equalsIgnoreCase(newEmail)) {
			SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(c);
			SharedPreferences.Editor ed = prf.edit();
			ed.putString(KEY_ACCOUNT_EMAIL, newEmail);
			ed.apply();
			ed.commit();
			setAccountChannel(c, "");
		}
	}

	/**
	 * Channel id of the logged-in account, kept in preferences so readToken can fetch user info
	 * before any broadcast exists; mStoredChannelID is the in-memory copy and an empty value means
	 * unknown.
	 */
	public static final String KEY_ACCOUNT_CHANNEL = "KEY_ACCOUNT_CHANNEL";
	protected String mStoredChannelID = null;
	protected static String getAccountChannel(Context c) {
		SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(c);
		return prf.getString(KEY_ACCOUNT_CHANNEL, "");
	}

	/**
	 * Unlike the token and e-mail setters, this always writes, even when the value is unchanged.
	 */
	public static void setAccountChannel(Context c, String channelID) {
		SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor ed = prf.edit();
		ed.putString(KEY_ACCOUNT_CHANNEL, channelID);
		ed.apply();
		ed.commit();
	}


	/**
	 * Clearing the e-mail and refresh token through their setters also clears the stored channel
	 * id; the credential's keys are then reset and the object no longer reports an account.
	 */
	void clearLoginInfo() {
		setAccountEmail(mContext, "");
		setRefreshToken(mContext, "");
		YoutubeManualCredential.resetKeys(mContext);
		mHaveAccount = false;
	}

	/**
	 * Discards both the old credential and the YouTube client, so the client must be rebuilt
	 * before the next request; the new credential asks for the scopes listed by
	 * YoutubeManualCredential and retries with exponential back-off.
	 */
	protected void createCredential(boolean force)
	{
		mCredential = null;
		mYoutube = null;
		List<String> scopes = YoutubeManualCredential.getScopesList();
		mCredential = new YoutubeManualCredential(mContext, YoutubeManualCredential.getScopesString(scopes));
		mCredential.setBackOff(new ExponentialBackOff());
	}


	/**
	 * Ends the login: the web view session is logged out, a fresh credential replaces the old one,
	 * cached account and last-broadcast values are cleared and clearLoginInfo wipes the stored
	 * token, e-mail and channel. mCanStartBroadcast stays false until handleActivityResult records
	 * a new login.
	 */
	public void logout() {
		mNeedToSetPromotion = true;
		YoutubeWebview.logout(mContext, true);
		mHaveAccount = false;
		mCanStartBroadcast = false;
		createCredential(true);
		mYoutube = null;
		mAccountName = null;
		mStoredChannelID = null;
		mLastVideoTitle = null;
		mLastCdnFormat = null;
		mLastVideoPrivacy = null;
		mStoredChannelID = null;
		clearLoginInfo();
	}

	public boolean haveAccount() {
		return  mHaveAccount;
	}

	/**
	 * Returns false only when there is no owner to start the activity. The device's Google
	 * accounts only feed the login hint; the login itself runs in YoutubeWebview and its result
	 * returns through handleActivityResult with GOOGLE_ENTER_ACCOUNT_ACTIVITY.
	 */
	public boolean selectAccount() {
		boolean retVal = true;
		if (null == mOwner)
			retVal = false;
		else {
			Account [] accounts = AccountManager.get(mContext).getAccountsByType("com.google");
			Intent intent = getLoginIntent(mContext, accounts);
			mOwner.activityForResult(intent, GOOGLE_ENTER_ACCOUNT_ACTIVITY);
		}
		return retVal;
	}

	/**
	 * Builds an OAuth authorization-code URL for the web view: the redirect goes to localhost,
	 * access_type=offline asks for a refresh token, and state carries the current time in
	 * milliseconds. The client id and secret travel as extras so YoutubeWebview can exchange the
	 * returned code itself.
	 */
	public static Intent getLoginIntent(Context c, Account [] accounts) {
		String ClientID = YoutubeManualCredential.getClientKey(c);
		String loginURL = "https://accounts.google.com/o/oauth2/auth?redirect_uri="+
				SystemUtils.encodeParameter("http://localhost")+
		"&response_type=code&client_id=";
		loginURL += SystemUtils.encodeParameter(ClientID)+
		"&scope="+
		SystemUtils.encodeParameter("https://www.googleapis.com/auth/youtube https://www.googleapis.com/auth/youtube.force-ssl https://www.googleapis.com/auth/youtubepartner https://www.googleapis.com/auth/youtubepartner-channel-audit https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile  ")+
		"&access_type=offline&state="+System.currentTimeMillis()+
		"&include_granted_scopes=false";
		// A login hint is added only when exactly one Google account is on the device; with zero
		// or several the user picks inside the page.
		if (null != accounts && accounts.length == 1)
			loginURL += "&login_hint="+SystemUtils.encodeParameter(accounts[0].name);
		Intent intent = new Intent(c, YoutubeWebview.class);
		intent.putExtra("URL_KEY", loginURL);
		intent.putExtra("IS_LOGIN_KEY", true);
		intent.putExtra("CLIENT_ID_KEY", ClientID);
        intent.putExtra("CLIENT_SECRET_KEY", YoutubeManualCredential.getClientSecret(c));
		return intent;
	}

	/**
	 * Whether {@link #createBroadcast(String, String, String)} call is possible.
	 */
	public boolean canStartBroadcast() {
		return mCanStartBroadcast;
	}

	/**
	 * Message id and period for the repeating access-token refresh; 15 minutes is 900000 ms.
	 */
	private static final int SEND_TOKEN_REFRESH = 2;
	private static final long SEND_TOKEN_REFRESH_INTERVAl = TimeUnit.MINUTES.toMillis(15);
	/**
	 * Built with the no-argument Handler constructor, so messages run on the looper of the thread
	 * that creates this object. Each SEND_TOKEN_REFRESH refreshes the access token and queues the
	 * next one, so the chain runs until cancelTokenRefresh removes the pending message.
	 */
	private final Handler mRefreshTokenHandler = new Handler() {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case SEND_TOKEN_REFRESH:
                {
					try {
						// Failures are swallowed so one bad refresh does not end the chain; the
						// next try comes 15 minutes later.
						mCredential.refreshGoogleToken(getRefreshToken(mContext));
					}
					catch (Throwable t) {}
					scheduleTokenRefresh();
                } break;

            }
        }
    };

	/**
	 * Started after a broadcast is created and stopped once finishBroadcast or deleteBroadcast
	 * succeeds. Each call adds one pending message, and cancelTokenRefresh removes all of them.
	 */
	private void scheduleTokenRefresh() {
		Message msg = mRefreshTokenHandler.obtainMessage(SEND_TOKEN_REFRESH);
		mRefreshTokenHandler.sendMessageDelayed(msg, SEND_TOKEN_REFRESH_INTERVAl);
	}

	private void cancelTokenRefresh() {
		mRefreshTokenHandler.removeMessages(SEND_TOKEN_REFRESH);
	}

	/**
	 * Encoder settings derived from a CDN format name by getEncoderInfoFromCDN.
	 */
	public static class EncoderInfo {
		public int videoBitrate;
		public int videoWidth;
		public int videoHeight;
	}

	/**
	 * Per-format bitrates that getEncoderInfoFromCDN multiplies by 1024; 720p gives 2000 * 1024 =
	 * 2048000.
	 */
	private static final int Bitrate1080 = 3000;
	private static final int Bitrate720 = 2000;
	private static final int Bitrate480 = 1500;
	private static final int Bitrate360 = 1000;
	private static final int Bitrate240 = 700;

	/**
	 * Picks the largest format whose width and height are both reached; frame rate and bitrate
	 * play no part. For 1280x800 the first test fails on width and the second passes, giving
	 * "720p"; 1920x1000 also gives "720p" because its height is below 1080. Anything under 640x360
	 * gives "240p".
	 */
	public static String getCDNFormat(int frameRate, int videoBitrate, int videoWidth, int videoHeight) {
		if (videoWidth >= 1920 && videoHeight >= 1080) {
				return "1080p";
		}
		if (videoWidth >= 1280 && videoHeight >= 720) {
				return "720p";
		}
		if (videoWidth >= 854 && videoHeight >= 480) {
				return "480p";
		}
		if (videoWidth >= 640 && videoHeight >= 360) {
				return "360p";
		}
			return "240p";
	}

	/**
	 * Maps a format name back to bitrate and frame size, matching without case. An unknown name
	 * returns null, so callers must check, and a null name throws from equalsIgnoreCase. The
	 * values set before the checks equal the 240p entry.
	 */
	public static EncoderInfo getEncoderInfoFromCDN(String cdnFormat) {
		EncoderInfo retVal = new EncoderInfo();
		retVal.videoBitrate = Bitrate240 * 1024;
		retVal.videoWidth = 426;
		retVal.videoHeight = 240;

		if (cdnFormat.equalsIgnoreCase("240p")) {
			retVal.videoBitrate = Bitrate240 * 1024;
			retVal.videoWidth = 426;
			retVal.videoHeight = 240;
		}
		else if (cdnFormat.equalsIgnoreCase("360p")) {
			retVal.videoBitrate = Bitrate360 * 1024;
			retVal.videoWidth = 640;
			retVal.videoHeight = 360;
		}
		else if (cdnFormat.equalsIgnoreCase("480p")) {
			retVal.videoBitrate = Bitrate480 * 1024;
			retVal.videoWidth = 854;
			retVal.videoHeight = 480;
		}
		else if (cdnFormat.equalsIgnoreCase("720p")) {
			retVal.videoBitrate = Bitrate720 * 1024;
			retVal.videoWidth = 1280;
			retVal.videoHeight = 720;
		}
		else if (cdnFormat.equalsIgnoreCase("1080p")) {
			retVal.videoBitrate = Bitrate1080 * 1024;
			retVal.videoWidth = 1920;
			retVal.videoHeight = 1080;
		}
		else {
			retVal = null;
		}
		return retVal;
	}

	/**
	 * Times a TCP connection to each ingestion server in parallel and sets mCanConnectToRtmp when
	 * either succeeds. invokeAll blocks the calling background thread for up to CONNECTION_TIMEOUT
	 * seconds. Any exception is swallowed, leaving mCanConnectToRtmp false.
	 */
	protected void testRTMP() {
		ExecutorService executor = null;
		ConnectionTestTask taskPrimaryServer = null;
		ConnectionTestTask taskBackupServer = null;
		List<Callable<String>> tasksList = null;
		try {
			// Two threads so both servers are tried at the same time; the pool is shut down in
			// finally on every path.
			executor = Executors.newFixedThreadPool(2);
			taskPrimaryServer = new ConnectionTestTask(mServerURL);
			taskBackupServer = new ConnectionTestTask(mServerURL2);
			tasksList = new ArrayList<Callable<String>>(2);
			if (null != taskBackupServer)
				tasksList.add(taskBackupServer);
			if (null != taskPrimaryServer)
				tasksList.add(taskPrimaryServer);

			mCanConnectToRtmp = false;
			// The tasks' return values are not used; the decision below reads each task's
			// mConnectionTime, which stays MAX_TIME for a failed or unfinished connect.
			executor.invokeAll(tasksList, CONNECTION_TIMEOUT, TimeUnit.SECONDS);
			// Reachable if either server connected. The two swap when the backup connected and
			// either the primary failed or the backup time times BACKUP_COEFF is below the primary
			// time: a 100 ms backup scales to 80, so a 90 ms primary loses first place while a 70
			// ms primary keeps it. If only the primary connected, nothing changes.
			if (ConnectionTestTask.MAX_TIME != taskBackupServer.mConnectionTime || ConnectionTestTask.MAX_TIME != taskPrimaryServer.mConnectionTime) {
				mCanConnectToRtmp = true;
				if (ConnectionTestTask.MAX_TIME != taskBackupServer.mConnectionTime) {
					if (ConnectionTestTask.MAX_TIME != taskPrimaryServer.mConnectionTime &&
							taskBackupServer.mConnectionTime * BACKUP_COEFF >=taskPrimaryServer.mConnectionTime) {
						// Reached when both connected and the scaled backup time is not lower, so
						// the primary stays first.
						Logger.i("RTMP", "Using privary server " + taskBackupServer.mConnectionTime * BACKUP_COEFF + "(" + taskBackupServer.mConnectionTime + ") < " + taskPrimaryServer.mConnectionTime);
					}
					else {
						String tmp = mServerURL;
						mServerURL = mServerURL2;
						mServerURL2 = tmp;
						Logger.i("RTMP", "Using backup server " + taskBackupServer.mConnectionTime * BACKUP_COEFF + "(" + taskBackupServer.mConnectionTime + ") < " + taskPrimaryServer.mConnectionTime);
					}
				}
			}
		} catch (Throwable e) {
		} finally {
			if (executor != null)
				executor.shutdown();
		}
	}

	/**
	 * Adopts the ingestion addresses from the API when either one is not among the two already
	 * held, which keeps any order chosen by testRTMP when the same pair comes back. updateRtmpLink
	 * runs every time; the connection test runs only after a change.
	 */
	protected void readRTMPServers(IngestionInfo ingestionInfo) {
		String ServerURL = ingestionInfo.getIngestionAddress();
		String ServerURL2 = ingestionInfo.getBackupIngestionAddress();
        boolean needUpdateServers = false;
		// Example: holding A and B and receiving B and A changes nothing; receiving A and C counts
		// as a change because C is new.
		if ((!ServerURL.equalsIgnoreCase(mServerURL) && !ServerURL.equalsIgnoreCase(mServerURL2)) ||
		        !ServerURL2.equalsIgnoreCase(mServerURL) && !ServerURL2.equalsIgnoreCase(mServerURL2)) {
		    mServerURL = ServerURL;
            mServerURL2 = ServerURL2;
            needUpdateServers = true;
        }
		// Runs before the connection test, so an override sees the addresses before any swap.
		updateRtmpLink();
        if (needUpdateServers)
            testRTMP();
	}

	/**
	 * Empty hook called by readRTMPServers after each read of ingestion info; subclasses can
	 * override it to react to new addresses.
	 */
	protected void updateRtmpLink() {
	}

	/**
	 * Scheduled start is set ten minutes before now: a call at time T stores T minus 600000 ms.
	 */
	protected void setBroadcastTime(LiveBroadcastSnippet broadcastSnippet) {
		long startTime = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(10);
		DateTime start = new DateTime(startTime );
		broadcastSnippet.setScheduledStartTime(start);
	}

	/**
	 * One connection attempt to one ingestion server, run as a Callable by testRTMP, which reads
	 * the result from mConnectionTime.
	 */
	class ConnectionTestTask implements Callable<String> {
		/**
		 * Sentinel meaning no connection; testRTMP compares both tasks against it.
		 */
		public static final long MAX_TIME = Integer.MAX_VALUE;
		protected Socket mTestSocket = null;
		public long mConnectionTime = MAX_TIME;
		protected final String mServerToTest;

		public ConnectionTestTask(String server) {
			mServerToTest = server;
		}

		protected boolean connectTest(String serverURL) {
			boolean retVal = false;
			Uri uri = Uri.parse(serverURL);
			String rtmpHost = uri.getHost();
			int rtmpPort = 1935;
			if (uri.getPort() > 0) {
				rtmpPort = uri.getPort();
			}
			// A URI without a scheme makes getScheme return null and throws here, before the try;
			// call catches it and reports failure.
			boolean isRtmps = uri.getScheme().equalsIgnoreCase("rtmps");

			// use SSL port for secured connection
			try {
				if (isRtmps)
					rtmpPort = 443;
				InetAddress address = null;
				try {
					long startTime = System.nanoTime();
					address = InetAddress.getByName(rtmpHost);
					mTestSocket = new Socket();
					InetSocketAddress socketAddress = new InetSocketAddress(address, rtmpPort);
					mTestSocket.connect(socketAddress, CONNECTION_TIMEOUT*1000);
					// Elapsed milliseconds measured with System.nanoTime, so wall-clock changes do
					// not affect the comparison in testRTMP.
					mConnectionTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
					retVal = true;
				} catch (Throwable t) {
					mConnectionTime = MAX_TIME;
					Logger.e2(TAG, "connectTest EXCEPTION " + t.toString());
				}
            }
			finally{
					cancelTest();
			}
			return retVal;
		}

		/**
		 * Closes and drops the socket under a lock on the server string; close errors are ignored,
		 * and a second call finds null and does nothing.
		 */
		public void cancelTest() {
			synchronized (mServerToTest) {
				if (null != mTestSocket) {
					try {
						mTestSocket.close();
					}
					catch (Throwable t) {}
					mTestSocket = null;
				}
			}
		}

		@Override
		public String call() throws Exception {
			long connectStart = System.currentTimeMillis();
			try {
				if (connectTest(mServerToTest)) {
					Logger.i("RTMP", "connected to " + mServerToTest + " in " + (System.currentTimeMillis() - connectStart));
					return mServerToTest;
				}
			} catch (Throwable t) {}
			Logger.e2("RTMP", "FAILED to connect to " + mServerToTest + " after " + (System.currentTimeMillis() - connectStart));
			return null;
		}
	}

	// videos categories related stuff
	public class YoutubeVideoCategory implements CategoryComparable<CategoryComparable> {
		/**
		 * Category id from the video-categories API and its localized title; loadCategory only
		 * rebuilds a category when both were stored non-empty.
		 */
		public String mCategoryID = null;
		public String mCategoryTitle = null;

		public YoutubeVideoCategory(String categoryID, String categoryTitle) {
			mCategoryID = categoryID;
			mCategoryTitle = categoryTitle;
		}

		@Override
		public int compareTo(CategoryComparable another) {
			// Orders categories by title without regard to case, which the Collections.sort calls
			// in loadCategories and saveCategories rely on; a null title throws.
			return this.mCategoryTitle.compareToIgnoreCase(another.getName());
		}

		@Override
		public String getName() {
			return mCategoryTitle;
		}
	}

	/**
	 * Comparable that also exposes a display name, so categories are compared by that name.
	 */
	public interface CategoryComparable<T> extends Comparable<T> {
		String getName();
	}

	public YoutubeVideoCategory getVideoCategory() {
		return mLastCategory;
	}

	public List<YoutubeVideoCategory> getVideoCategories() {
		return mCategories;
	}

	public String getVideoTitle() {
		return mLastVideoTitle;
	}

	/**
	 * Short share link built from the broadcast id, or null while no broadcast exists.
	 */
	public String getYoutubeLink() {
		return TextUtils.isEmpty(mBroadcastID) ? null : "http://y2u.be/"+mBroadcastID;
	}

	public String getBroadcastID() {
		return mBroadcastID;
	}

	public String getStreamName() {
		return mStreamName;
	}

	/**
	 * Mirrors the monitor-stream flag the API returned for the new broadcast; activateBroadcast
	 * counts liveStarting as started only when it is true.
	 */
	public boolean isNeedToTest() {
		return mNeedTestStream;
	}

	/**
	 * Request codes passed to activityForResult and matched in handleActivityResult.
	 */
	public static final int GOOGLE_CONFIRM_ACTIVITY = 1;
	public static final int GOOGLE_SELECT_ACCOUNT_ACTIVITY = 2;
	public static final int GOOGLE_ENTER_ACCOUNT_ACTIVITY = 3;

	/**
	 * Uploads the image as the broadcast thumbnail on a background task and returns true as soon
	 * as the task is started; upload failures are only logged. It needs mYoutube and mBroadcastID
	 * to be set, as they are after createBroadcast.
	 */
	public boolean setDefaultImage(final byte[] image, final String contentType) {
		boolean retVal = true;
		try {
			SystemUtils.startTask(new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
                        InputStreamContent mediaContent = new InputStreamContent(contentType,
                                new ByteArrayInputStream(image));
                        // The length is given explicitly because the content comes from a stream.
                        mediaContent.setLength(image.length);

                        YouTube.Thumbnails.Set thumbnailSet =
                                mYoutube.thumbnails().set(mBroadcastID, mediaContent).setPrettyPrint(false);
                        MediaHttpUploader uploader = thumbnailSet.getMediaHttpUploader();
                        // Direct upload is turned off, so MediaHttpUploader uses its resumable
                        // upload protocol.
                        uploader.setDirectUploadEnabled(false);

						MediaHttpUploaderProgressListener progressListener = new MediaHttpUploaderProgressListener() {
							public void progressChanged(MediaHttpUploader uploader) throws IOException {
								switch (uploader.getUploadState()) {
									case INITIATION_COMPLETE:
										Logger.i(TAG, "THUMB Initiation Completed");
										break;
									case MEDIA_IN_PROGRESS:
										Logger.i(TAG, "THUMB Upload percentage: " + uploader.getProgress());
										break;
									case MEDIA_COMPLETE:
										Logger.i(TAG, "THUMB Upload Completed!");
										break;
									default:
										break;
								}
							}
						};
						uploader.setProgressListener(progressListener);

                        // Execute the upload request.
                        ThumbnailSetResponse setResponse = thumbnailSet.execute();
                        // Logs the URL of the default size of the first returned thumbnail set.
                        Logger.i(TAG, "THUMB " + setResponse.getItems().get(0).getDefault().getUrl());
					} catch (GoogleJsonResponseException e) {
						Logger.e2(TAG, "setDefaultImage GoogleJsonResponseException " + e.toString());
					} catch (IOException e) {
						Logger.e2(TAG, "setDefaultImage IOException " + e.toString());
					} catch (Throwable t) {
						Logger.e2(TAG, "setDefaultImage Throwable " + t.toString());
					}
					return null;
				}
			});
		} catch (Throwable t) {
			Logger.e2(TAG, "getVideoCategories EXCEPTION " + t.toString());
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Appends without checking for duplicates; loadCategories and requestVideoCategories clear the
	 * list first.
	 */
	protected void AddCategory(YoutubeVideoCategory newCat) {
		mCategories.add(newCat);
	}

	/**
	 * Persists the sorted category list and the default category under keys holding language and
	 * country: index 0 with "en" and "US" writes "cat_0_en_US_id" and "cat_0_en_US_name". A null
	 * or empty argument falls back to the last language or country used, and if there is none
	 * nothing is saved. mLastCategory must be non-null here.
	 */
	protected void saveCategories(String language, String country) {
		if (TextUtils.isEmpty(language)) {
			if (TextUtils.isEmpty(mLanguage))
				return;
			language = mLanguage;
		}
		if (TextUtils.isEmpty(country)) {
			if (TextUtils.isEmpty(mCountry))
				return;
			country = mCountry;
		}

		// Remembered so renameBroadcast can save later with null arguments.
		mLanguage = language;
		mCountry = country;
		Collections.sort(mCategories);
		SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor ed = prf.edit();

		int cnt = mCategories.size();
		for (int i=0; i<cnt; ++i) {
			YoutubeVideoCategory cat = mCategories.get(i);
			String baseName = "cat_"+i+"_"+language+"_"+country+"_";
			ed.putString(baseName+"id", cat.mCategoryID);
			ed.putString(baseName+"name", cat.mCategoryTitle);
		}
		String baseName = "cat_def_"+language+"_"+country+"_";
		ed.putString(baseName+"id", mLastCategory.mCategoryID);
		ed.putString(baseName+"name", mLastCategory.mCategoryTitle);
		ed.apply();
		ed.commit();
	}

	/**
	 * Returns null unless both the id and the name under the prefix are non-empty, which is also
	 * how loadCategories finds the end of the list.
	 */
	protected YoutubeVideoCategory loadCategory(SharedPreferences prf, String baseName) {
		YoutubeVideoCategory category = null;
		String catID = prf.getString(baseName+"id", "");
		if (!TextUtils.isEmpty(catID)) {
			String catName = prf.getString(baseName+"name", "");
			if (!TextUtils.isEmpty(catName)) {
				category = new YoutubeVideoCategory(catID, catName);
			}
		}
		return category;
	}

	protected String mLanguage = null;
	protected String mCountry = null;

	/**
	 * Rebuilds mCategories from preferences, reading indexes 0, 1, 2 and so on until the first
	 * missing entry, for the last saved language and country or, when either is unknown, the
	 * device locale. mLastCategory becomes the stored default, or null when none was stored.
	 */
	protected void loadCategories() {
		mCategories.clear();
		SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(mContext);

		String language = mLanguage;
		String country = mCountry;

		if (TextUtils.isEmpty(language) || TextUtils.isEmpty(country)) {
			Locale currentLocale = mContext.getResources().getConfiguration().locale;
			language = currentLocale.getLanguage();
			country = currentLocale.getCountry();
		}

		int i = 0;
		while (true) {
			String baseName = "cat_" + i + "_" + language + "_" + country + "_";
			YoutubeVideoCategory cat = loadCategory(prf, baseName);
			if (null == cat)
				break;
			AddCategory(cat);
			i++;
		}

		String baseName;
		baseName = "cat_def_"+language+"_"+country+"_";
		mLastCategory = loadCategory(prf, baseName);

		Collections.sort(mCategories);
	}

	/**
	 * Fills the category list on a background task and always hands it to the owner afterwards,
	 * even when empty. The list cached in preferences is used when it has entries and a default;
	 * otherwise the API is asked. Returns false only if building the client or starting the task
	 * threw.
	 */
	public boolean requestVideoCategories() {
		boolean retVal = true;
		try {
			if (null == mYoutube) {
				mYoutube = new YouTube.Builder(transport, jsonFactory, mCredential).setApplicationName(YoutubeManualCredential.getClientSecret(mContext)).build();
			}
			SystemUtils.startTask(new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						if (mCategories.isEmpty())
							loadCategories();
						// Fetched when the cache is empty or holds no default category.
						if (mCategories.isEmpty() || null == mLastCategory) {
							Locale currentLocale = mContext.getResources().getConfiguration().locale;
							String language = currentLocale.getLanguage();
							String country = currentLocale.getCountry();
							// At most two tries, first with the device language and region, then
							// with "en" and "US". The loop breaks before switching, so a list
							// found on the first try is saved under the device locale, and after
							// two failures the save uses en/US.
							for (int i=0; i<2; ++i) {
								mCategories.clear();
								try {
									YouTube.VideoCategories.List videoCategoriesList = mYoutube.videoCategories().list("snippet").setPrettyPrint(false);
									videoCategoriesList.setHl(language);
									videoCategoriesList.setRegionCode(country);
									VideoCategoryListResponse videoCategoryListResponse = videoCategoriesList.execute();
									List<VideoCategory> categories = videoCategoryListResponse.getItems();
									for (VideoCategory cat : categories) {
										VideoCategorySnippet sn = cat.getSnippet();
										// Only assignable categories are offered. The one whose id
										// is "24" becomes the default; if none has that id,
										// mLastCategory keeps its previous value.
										if (null != sn && sn.getAssignable()) {
											String newCatID = cat.getId();
											if (cat.getId().equalsIgnoreCase("24"))
												mLastCategory = new YoutubeVideoCategory(newCatID, sn.getTitle());
											AddCategory(new YoutubeVideoCategory(newCatID, sn.getTitle()));
										}
									}
									if (!mCategories.isEmpty())
										break;
								} catch (GoogleJsonResponseException e) {
									// An API error only ends this try; any other IOException
									// leaves the whole fetch for the outer handlers, and nothing
									// is saved.
									Logger.e(TAG, "getVideoCategories GoogleJsonResponseException " + e.toString());
								}
								language = "en";
								country = "US";
							}
							// Runs even when both tries returned nothing; saveCategories then
							// stores an empty list along with mLastCategory.
							saveCategories(language, country);
							return null;
						}
					} catch (GoogleJsonResponseException e) {
						Logger.e(TAG, "getVideoCategories GoogleJsonResponseException " + e.toString());
					} catch (IOException e) {
						Logger.e(TAG, "getVideoCategories IOException " + e.toString());
					} catch (Throwable t) {
						Logger.e(TAG, "getVideoCategories Throwable " + t.toString());
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void param) {
					// Hands over the mCategories list itself, not a copy.
					if (null!=mOwner)
						 mOwner.videoCategories(mCategories);
				}
			});

		} catch (Throwable t) {
			Logger.e(TAG, "getVideoCategories EXCEPTION "+t.toString());
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Changes privacy, CDN format or both for the current broadcast on a background task; an empty
	 * argument leaves that part as it is. A new format is applied by inserting a second stream,
	 * binding it and deleting the old one, so the broadcast id stays while the stream id and name
	 * change. The owner then gets streamUpdated with needToTest false, or rtmpError when the new
	 * servers were unreachable.
	 */
	public boolean updateStream(final String privacy, final String cdnFormat) {
		boolean retVal = true;
		// Snapshot of the current stream so a failed switch can be undone inside the background
		// task.
		final String prevStreamID = mStreamID;
		final String prevStreamName = mStreamName;
		final String prevStreamName2 = mStreamName2;
		final String prevCDN = mLastCdnFormat;

		// New values are stored at once, before the requests run, so getters and a later retry see
		// them even if a request fails; a failed format change puts the old format back.
		if (!TextUtils.isEmpty(cdnFormat)) {
			mLastCdnFormat = cdnFormat;
		}

		if (!TextUtils.isEmpty(privacy)) {
			mLastVideoPrivacy = privacy;
		}

		try {
			SystemUtils.startTask(new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPostExecute(Void param) {
					if (null!=mOwner) {
						if (!mCanConnectToRtmp) {
							mOwner.rtmpError(YoutubeLiveStreamBase.this);
						}
						else {
							mOwner.streamUpdated(mServerURL, mStreamName, mServerURL2, mStreamName2, false);
						}
					}
				}

				@Override
				protected Void doInBackground(Void... params) {
					// Privacy failures are only logged and do not stop the format change below.
					if (!TextUtils.isEmpty(privacy)) {
						try {
							LiveBroadcastStatus status = new LiveBroadcastStatus();
							status.setPrivacyStatus(privacy);
							LiveBroadcast broadcast = new LiveBroadcast();
							broadcast.setId(mBroadcastID);
							broadcast.setStatus(status);
							YouTube.LiveBroadcasts.Update liveBroadcastUpdate = mYoutube.liveBroadcasts().update("id,status", broadcast).setPrettyPrint(false);
							LiveBroadcast returnedBroadcast = liveBroadcastUpdate.execute();
						} catch (GoogleJsonResponseException e) {
							Logger.e(TAG, "updateStream GoogleJsonResponseException " + e.toString());
						} catch (IOException e) {
							Logger.e(TAG, "updateStream IOException " + e.toString());
						} catch (Throwable t) {
							Logger.e(TAG, "updateStream Throwable " + t.toString());
						}
					}
					if (!TextUtils.isEmpty(cdnFormat)) {
						try {
							// Create a snippet with the video stream's title.
							LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
							streamSnippet.setTitle(getStreamName(mLastCdnFormat));

							CdnSettings cdnSettings = new CdnSettings();
							cdnSettings.setFormat(mLastCdnFormat);
							cdnSettings.setIngestionType("rtmp");

							LiveStream stream = new LiveStream();
							stream.setKind(MIRAVIO_STREAM_KIND);
							stream.setSnippet(streamSnippet);
							stream.setCdn(cdnSettings);

							YouTube.LiveStreams.Insert liveStreamInsert = mYoutube.liveStreams().insert("snippet,cdn", stream).setPrettyPrint(false);
							LiveStream returnedStream = liveStreamInsert.execute();
							// Both names get the same ingestion stream name; readRTMPServers may
							// then change the server pair and run testRTMP.
							mStreamName = returnedStream.getCdn().getIngestionInfo().getStreamName();
							mStreamName2 = returnedStream.getCdn().getIngestionInfo().getStreamName();
							readRTMPServers(returnedStream.getCdn().getIngestionInfo());

							// The new stream is bound and the previous one deleted only when an
							// ingestion server answered; a failed delete of the old stream is
							// ignored.
							if (mCanConnectToRtmp) {
								YouTube.LiveBroadcasts.Bind liveBroadcastBind = mYoutube.liveBroadcasts().bind(mBroadcastID, "id,snippet,contentDetails").setPrettyPrint(false);
								liveBroadcastBind.setStreamId(returnedStream.getId());
								LiveBroadcast returnedBroadcast = liveBroadcastBind.execute();
								mStreamID = returnedStream.getId();

								try {
									YouTube.LiveStreams.Delete liveStreamDelete = mYoutube.liveStreams().delete(prevStreamID);
									liveStreamDelete.execute();
								} catch (Throwable t) {
								}
								return null;
							}
						} catch (GoogleJsonResponseException e) {
							Logger.e(TAG, "updateStream GoogleJsonResponseException " + e.toString());
						} catch (IOException e) {
							Logger.e(TAG, "updateStream IOException " + e.toString());
						} catch (Throwable t) {
							Logger.e(TAG, "updateStream Throwable " + t.toString());
						}
						// the new stream can't be used - restore the previous one
						mCanConnectToRtmp = true;
						mStreamID = prevStreamID;
						mStreamName = prevStreamName;
						mStreamName2 = prevStreamName2;
						mLastCdnFormat = prevCDN;
					}
					return null;
				}
			});
		} catch (Throwable t) {
			Logger.e(TAG, "getVideoCategories EXCEPTION " + t.toString());
			retVal = false;
		}
		return retVal;
	}

	public String getUserID() {
		return mUserID;
	}

	public String getAccount() {
		return mAccountName;
	}

	/**
	 * Gson targets for the channels response parsed in getChannelInfo; field names follow the JSON
	 * names.
	 */
	public static class MyChannelAvatar {
		public String url;
	}

	public static class MyChannelSnippetThumbnails {
		@Key("default")
		public MyChannelAvatar default__;
		@Key
		public MyChannelAvatar medium;
		@Key
		public MyChannelAvatar high;
	}

	public static class MyChannelSnippet {
		public String title;
		public MyChannelSnippetThumbnails thumbnails;
	}

	public static class MyChannelInfo {
		public String id;
		public MyChannelSnippet snippet;
	}

	static class MyChannelResponse {
		public ArrayList<MyChannelInfo> items;
	}

	/**
	 * Synchronous channel lookup for the account that owns the token: a hand-built GET through
	 * HttpUtils, parsed with Gson. Returns the first channel, or null when the response is
	 * missing, cannot be parsed or has no items, since any exception is caught.
	 */
	public static MyChannelInfo getChannelInfo(Context c, String token) {
		StringBuilder sb = new StringBuilder(CHANNEL_URL);
		sb.append("prettyPrint=false");
		sb.append("&part=snippet");
		sb.append("&mine=true");
		// Only the id, title and thumbnails are requested; %2C and %2F are the encoded comma and
		// slash.
		sb.append("&fields=items(id%2Csnippet%2Ftitle%2Csnippet%2Fthumbnails)");
		sb.append("&"+"&key="+ SystemUtils.encodeParameter(YoutubeManualCredential.getClientKey(c)));

		String channelJson = HttpUtils.doHttpUrlConnectionAction(sb.toString(), token, null, null);
		MyChannelInfo info = null;
		try {
			Gson gson = new Gson();
			final MyChannelResponse resp = gson.fromJson(channelJson, MyChannelResponse.class);
			info = resp.items.get(0);
		}
		catch (Throwable t) {
			Logger.w(TAG, "getStream " + t.toString());
		}
		return info;
	}

	/**
	 * Reads the channel title and avatar on a background task and passes them to the owner only
	 * when a title was found. The avatar is the first non-empty thumbnail URL in the order
	 * default, medium, high; a channel with none is skipped and the next one tried, though its
	 * title is kept. Needs mYoutube to be built.
	 */
	protected void getUserInfo(final String channelID) {
		SystemUtils.startTask(new AsyncTask<Void, Void, Void>() {
			// Start empty so a failed request leaves no name and the owner is not called.
			protected String mUserName = "";
			protected String mUserAvatar = "";

			@Override
			protected void onPostExecute(Void param) {
				if (null!=mOwner && !TextUtils.isEmpty(mUserName))
					mOwner.userInfoReceived(mUserName, mUserAvatar);
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					ChannelListResponse channels = mYoutube.channels().list("snippet").setId(channelID).setFields("items(snippet/thumbnails,snippet/title)").setPrettyPrint(false).execute();
					List<Channel> channelsList = channels.getItems();
					for (final Channel chan : channelsList) {
						ChannelSnippet snippet = chan.getSnippet();
						mUserName = snippet.getTitle();
						ThumbnailDetails td = snippet.getThumbnails();
						Thumbnail thumbnail = td.getDefault();
						if (null == thumbnail || TextUtils.isEmpty(thumbnail.getUrl())) {
							thumbnail = td.getMedium();
							if (null == thumbnail || TextUtils.isEmpty(thumbnail.getUrl())) {
								thumbnail = td.getHigh();
								if (null == thumbnail || TextUtils.isEmpty(thumbnail.getUrl()))
									continue;
							}
						}
						mUserAvatar = thumbnail.getUrl();
						break;
					}
				} catch (Throwable t1) {
					try {
						Logger.e(TAG, "getUserInfo1 Throwable " + t1.toString());
					} catch (Throwable t2) {
						Logger.e(TAG, "getUserInfo2 Throwable " + t2.toString());
					}
				}
				return null;
			}
		});
	}

	/**
	 * Blocks the calling background thread for 1000 ms between createBroadcast attempts; an
	 * interrupt only cuts the wait short.
	 */
	protected static void sleepBeforeRetry() {
		// retry after 1 sec
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
	}

	/*
	 * Set when we closing the video - not point to make all those requests if we trying to kill all stuff
     */
	protected volatile boolean mCancelRequests = false;
	/**
	 * Set while finishBroadcast or deleteBroadcast is running and cleared by resetBroadcastData;
	 * isCanceled reads it together with mCancelRequests.
	 */
	protected volatile boolean mClosing = false;
	/*
	 * the backup server is used when its connection time multiplied by this factor is lower than the primary one
	 */
	private final float BACKUP_COEFF = 0.8f;

	/**
	 * createBroadcast sets this to false; requestComments sets it to true when the broadcast has
	 * ended.
	 */
	public void setCanceled(boolean newVal) {
		mCancelRequests = newVal;
	}

	public boolean isCanceled() {
		// True if either flag is set; the non-short-circuit | simply reads both volatile fields.
		return mCancelRequests | mClosing;
	}

	/**
	 * Seconds; used both as the overall invokeAll limit in testRTMP and, times 1000, as the socket
	 * connect timeout in milliseconds.
	 */
	private final int CONNECTION_TIMEOUT = 30;

	/**
	 * Gson targets for the live-chat response read by getLiveChat; only fields requested through
	 * its fields parameter are filled, the rest stay null or zero.
	 */
	static class ChatMessageList {
		public ArrayList<ChatMessage> items;
		public long pollingIntervalMillis;
	}

	static class ChatMessage {
		public ChatMessageSnippet snippet;
		public ChatMessageAuthorDetails authorDetails;
		public String id;
	}

	static class ChatMessageAuthorDetails {
		public String channelId;
		public String displayName;
		public String profileImageUrl;
	}

	static class ChatMessageSnippet {
		public String type;
		public boolean hasDisplayContent;
		public String displayMessage;
	}

	/**
	 * Hand-built GET for live-chat messages with the API key and the current access token, parsed
	 * by Gson into ChatMessageList on the calling thread. Returns null when the body is empty or
	 * cannot be parsed, and with an empty body the credential is asked to refresh its token if
	 * needed so the next poll can succeed.
	 */
	protected ChatMessageList getLiveChat(String livechatID, String part, Long profileImageSize, String fields) {
		StringBuilder sb = new StringBuilder(LIVE_CHAT_URL);
		sb.append("prettyPrint=false");
		sb.append("&liveChatId="+SystemUtils.encodeParameter(livechatID));
		sb.append("&part="+ SystemUtils.encodeParameter(part));
		sb.append("&key=" + SystemUtils.encodeParameter(YoutubeManualCredential.getClientKey(mContext)));
		// Up to 2000 messages per page, the same limit getChatRequest uses.
		sb.append("&maxResults=2000");
		sb.append("&profileImageSize=" + profileImageSize);
		if (!TextUtils.isEmpty(fields))
			sb.append("&fields="+ SystemUtils.encodeParameter(fields));
		String chatJson = HttpUtils.doHttpUrlConnectionAction(sb.toString(), mCredential.getToken(), null, null);
		ChatMessageList list = null;
		try {
			Gson gson = new Gson();
			list = gson.fromJson(chatJson, ChatMessageList.class);
			// Gson gives null for an empty body instead of throwing.
			if (list == null && TextUtils.isEmpty(chatJson))
				mCredential.refreshGoogleTokenIfNeeded(getRefreshToken(mContext));
		}
		catch (Throwable t) {
			Logger.w(TAG, "getLiveChat " + t.toString());
			if (TextUtils.isEmpty(chatJson))
				mCredential.refreshGoogleTokenIfNeeded(getRefreshToken(mContext));
		}
		return list;
	}

	/**
	 * Stream title for a format: "720p" gives the prefix followed by "_720p".
	 */
	protected static String getStreamName(String cdn) {
		return MIRAVIO_STREAM_NAME + "_" + cdn;
	}

	/**
	 * Current date and time in the device format, inserted into the default_broadcast_name string
	 * resource.
	 */
	private String getDefaultBroadcastName() {
		String timeStr = mDateFormatter.format(new Date());
		return mContext.getString(R.string.default_broadcast_name, timeStr);
	}

	/**
	 * Creates the broadcast and its stream on a background task with up to five attempts, then
	 * reports through one owner callback unless the request was canceled. Returns true once the
	 * task is started, not once the broadcast exists. The title falls back to
	 * getDefaultBroadcastName and privacy to "public"; the format is used as given.
	 */
	public boolean createBroadcast(String videoTitle, String cdnFormat, String videoPrivacy) {
		boolean retVal = false;
		final long startTime = System.currentTimeMillis();
		// Clears a cancellation left from a previous broadcast, since both the retry loop and
		// onPostExecute stop when isCanceled is true.
		setCanceled(false);
		//---------------------------------------------------------------------------------
		mLastVideoTitle = videoTitle;
		if (TextUtils.isEmpty(mLastVideoTitle))
			mLastVideoTitle = getDefaultBroadcastName();

		mLastVideoPrivacy = videoPrivacy;
		if (TextUtils.isEmpty(mLastVideoPrivacy))
			mLastVideoPrivacy = "public";
		mLastCdnFormat = cdnFormat;
		//---------------------------------------------------------------------------------
		try {
			SystemUtils.startTask(new AsyncTask<Void, Void, Void>() {
				// Result flags set by doInBackground and read in onPostExecute to choose the
				// callback.
				protected Intent mGoogleIntent = null;
				protected boolean mLiveStreamingDisabled = false;
				protected boolean mNeedLogin = false;

				// Calls run in a fixed order: insert the broadcast, insert the stream, bind them,
				// then store the ids before readRTMPServers and cleanUpStreams run, because the
				// cleanup skips exactly the current stream and broadcast ids. Any request failure
				// throws out to the retry loop in doInBackground.
				protected void createBroadcastAndStream() throws IOException {
					LiveBroadcast returnedBroadcast;
					// create new broadcast
					LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();
					broadcastSnippet.setTitle(mLastVideoTitle);
					broadcastSnippet.setDescription(mContext.getString(R.string.youtube_uploaded_via, "1.2.11448"));

					setBroadcastTime(broadcastSnippet);

					LiveBroadcastStatus status = new LiveBroadcastStatus();
					status.setPrivacyStatus(mLastVideoPrivacy);

					LiveBroadcastContentDetails contentDetails = new LiveBroadcastContentDetails();
					// Recording from the start and DVR on, low latency off, and the monitor stream
					// disabled with zero delay.
					contentDetails.setRecordFromStart(true);
					contentDetails.setEnableDvr(true);
					contentDetails.setEnableLowLatency(false);
					MonitorStreamInfo msi = contentDetails.getMonitorStream();
					if (null == msi)
						msi = new MonitorStreamInfo();
					msi.setEnableMonitorStream(false);
					msi.setBroadcastStreamDelayMs(0l);
					contentDetails.setMonitorStream(msi);

					LiveBroadcast broadcast = new LiveBroadcast();
					broadcast.setKind(MIRAVIO_BROADCAST_KIND);
					broadcast.setSnippet(broadcastSnippet);
					broadcast.setStatus(status);
					broadcast.setContentDetails(contentDetails);

					YouTube.LiveBroadcasts.Insert liveBroadcastInsert = mYoutube.liveBroadcasts().insert("snippet,status,contentDetails", broadcast).setPrettyPrint(false);
					returnedBroadcast = liveBroadcastInsert.execute();
					// Taken from the server's response rather than the value sent, since that
					// response decides whether activateBroadcast may treat liveStarting as
					// started.
					mNeedTestStream = returnedBroadcast.getContentDetails().getMonitorStream().getEnableMonitorStream();
					// Create a snippet with the video stream's title.
					LiveStreamSnippet streamSnippet = new LiveStreamSnippet();
					streamSnippet.setTitle(getStreamName(mLastCdnFormat));

					CdnSettings cdnSettings = new CdnSettings();
					cdnSettings.setFormat(mLastCdnFormat);
					cdnSettings.setIngestionType("rtmp");

					LiveStream stream = new LiveStream();
					stream.setKind(MIRAVIO_STREAM_KIND);
					stream.setSnippet(streamSnippet);
					stream.setCdn(cdnSettings);

					YouTube.LiveStreams.Insert liveStreamInsert = mYoutube.liveStreams().insert("snippet,cdn", stream).setPrettyPrint(false);
					LiveStream returnedStream = liveStreamInsert.execute();

					// Binding ties the ingestion stream to the broadcast; the returned broadcast
					// carries the snippet with the chat and channel ids read below.
					YouTube.LiveBroadcasts.Bind liveBroadcastBind = mYoutube.liveBroadcasts().bind(returnedBroadcast.getId(), "id,snippet,contentDetails");
					liveBroadcastBind.setStreamId(returnedStream.getId()).setPrettyPrint(false);
					returnedBroadcast = liveBroadcastBind.execute();

					mStreamID = returnedStream.getId();
					mBroadcastID = returnedBroadcast.getId();
					IngestionInfo ingestionInfo = returnedStream.getCdn().getIngestionInfo();

					LiveBroadcastSnippet returnedSnippet = returnedBroadcast.getSnippet();
					// Both names are the single ingestion stream name; readRTMPServers may run
					// testRTMP, which blocks this background thread for up to CONNECTION_TIMEOUT
					// seconds.
					mStreamName2 = ingestionInfo.getStreamName();
					mStreamName = ingestionInfo.getStreamName();
					readRTMPServers(ingestionInfo);
					mLiveChatID = returnedSnippet.getLiveChatId();
					Logger.i(TAG, "live chat id " + mLiveChatID);
					// Cached request objects were built for the previous ids, so they are dropped
					// and rebuilt on next use.
					mStatisticsRequest = null;
					mChatRequest = null;
					mBroadcastStatusRequest = null;
					mStreamStatusRequest = null;
					// Persisted after a successful creation; a changed e-mail also clears the
					// stored channel id in preferences.
					setAccountEmail(mContext, mAccountName);

					// When no channel id is known yet, the broadcast's channel is stored and user
					// info is fetched for it.
					if (TextUtils.isEmpty(mStoredChannelID)) {
						mStoredChannelID = returnedSnippet.getChannelId();
						setAccountChannel(mContext, mStoredChannelID);
						getUserInfo(mStoredChannelID);
					}
				}

				// Refreshes the access token from the stored refresh token when forced or when
				// none is held; the first attempt in doInBackground always forces. An empty token
				// after refresh is left for the caller to treat as a needed login. With a token,
				// the client is built if needed and user info is loaded for the stored channel.
				protected void readToken(boolean force) throws IOException, GoogleAuthException {
					if (force || TextUtils.isEmpty(mCredential.getToken())) {
						mCredential.refreshGoogleToken(getRefreshToken(mContext));
						if (TextUtils.isEmpty(mCredential.getToken())) {
							Logger.d(TAG, "Need relogin??");
						} else {
							// lets do some youtube requests
							if (null == mYoutube) {
								mYoutube = new YouTube.Builder(transport, jsonFactory, mCredential).setApplicationName(YoutubeManualCredential.getClientSecret(mContext)).build();
							}
							mStoredChannelID = getAccountChannel(mContext);
							if (!TextUtils.isEmpty(mStoredChannelID)) {
								getUserInfo(mStoredChannelID);
							}
						}
					}
				}

				// Runs at most once per login, since the flag is cleared before the request, so a
				// failure is not retried until logout or handleActivityResult sets it again. When
				// the channel's in-video promotion has a website item whose URL contains either of
				// two fixed markers, the channel is updated with only its id under the
				// invideoPromotion part. Errors, including an empty channel list, are only logged.
				protected void setPromotion() {
					try {
						if (!TextUtils.isEmpty(mStoredChannelID) && mNeedToSetPromotion) {
							mNeedToSetPromotion = false;
							ChannelListResponse channels = mYoutube.channels().list("invideoPromotion").setId(mStoredChannelID).setPrettyPrint(false).execute();
							InvideoPromotion prevInvideoPromotion = channels.getItems().get(0).getInvideoPromotion();
							if (null != prevInvideoPromotion) {
								boolean needRemove = false;
								List<PromotedItem> prevInvideoPromotionItems = prevInvideoPromotion.getItems();
								compare:
								for (final PromotedItem item : prevInvideoPromotionItems) {
									PromotedItemId promotedId = item.getId();
									if (promotedId.getType().equalsIgnoreCase("website") &&
											(promotedId.getWebsiteUrl().contains("com.galvotec.youtube") ||
													promotedId.getWebsiteUrl().contains("miravio-live-for-youtube"))) {
										needRemove = true;
										break compare;
									}
								}
								if (needRemove) {
									Channel channel = new Channel();
									channel.setId(mStoredChannelID);
									Channel updateChannelResponse = mYoutube.channels().update("invideoPromotion", channel).setPrettyPrint(false).execute();
								}
							} else {
								// No promotion on the channel, so nothing to change.
								return;
							}
						}
					} catch (Throwable t) {
						Logger.w(TAG, "setPromotion EXCEPTION " + t.toString());
					}
				}

				// Follow-up work that cannot fail the broadcast: the promotion check on its own
				// task, then, when a default category, a location or a location name is known, a
				// video update with title, description, category and recording details, after
				// which LocationUtils is stopped.
				protected void postCreationTasks() {
					SystemUtils.startTask(new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... params) {
							setPromotion();
							return null;
						}
					});

					if (mCategories.isEmpty())
						loadCategories();
					final Location loc = LocationUtils.GetInstance(mContext).getLocation();
					final String locName = LocationUtils.GetInstance(mContext).getLocationName();

					// Skipped when nothing beyond the title is known to add.
					if (null != mLastCategory || null!=loc || !TextUtils.isEmpty(locName)) {
						// Update video details.
						SystemUtils.startTask(new AsyncTask<Void, Void, Void>() {
							@Override
							protected void onPostExecute(Void param) {
								LocationUtils.GetInstance(mContext).Stop();
							}

							@Override
							protected Void doInBackground(Void... params) {
								try {
								VideoRecordingDetails recordingDetails = new VideoRecordingDetails();
								if (!TextUtils.isEmpty(locName))
									recordingDetails.setLocationDescription(locName);
								if (null!=loc) {
									GeoPoint recordingLoc = new GeoPoint();
									recordingLoc.setLatitude(loc.getLatitude());
									recordingLoc.setLongitude(loc.getLongitude());
									recordingDetails.setLocation(recordingLoc);
								}
								// The recording date is the time of this update, not of the
								// broadcast start.
								recordingDetails.setRecordingDate(new DateTime(System.currentTimeMillis()));

								VideoSnippet videoSnippet = new VideoSnippet();
								videoSnippet.setTitle(mLastVideoTitle);
								videoSnippet.setDescription(mContext.getString(R.string.youtube_uploaded_via, "1.2.11448"));
								if (null != mLastCategory && !TextUtils.isEmpty(mLastCategory.mCategoryID))
									videoSnippet.setCategoryId(mLastCategory.mCategoryID);

								Video videoToUpdate = new Video();
								videoToUpdate.setId(mBroadcastID);
								videoToUpdate.setSnippet(videoSnippet);
								videoToUpdate.setRecordingDetails(recordingDetails);

								YouTube.Videos.Update updateRequest = mYoutube.videos().update("snippet,recordingDetails", videoToUpdate).setPrettyPrint(false);
								Video updatedVideo = updateRequest.execute();
							} catch (Throwable t) {
								Logger.e(TAG, "postCreationTasks EXCEPTION " + t.toString());
							}
								return null;
							}
						});
					}
				}

				// Callback choice in priority order: permission intent, needed login, live
				// streaming disabled, missing broadcast id, server or stream name, unreachable
				// servers, and finally success. Nothing is reported when there is no owner or the
				// request was canceled meanwhile; a loop that ran out of attempts ends in
				// createBroadcastFailed when the ids are still empty.
				@Override
				protected void onPostExecute(Void param) {
					if (null != mOwner && !isCanceled()) {
						if (null != mGoogleIntent) {
							try {
								// The owner starts Google's permission screen;
								// GOOGLE_CONFIRM_ACTIVITY brings the result to
								// handleActivityResult, which retries createBroadcast with the
								// same parameters.
								mOwner.activityForResult(mGoogleIntent, GOOGLE_CONFIRM_ACTIVITY);
							}
							catch (Throwable t) {
								mOwner.createBroadcastFailed(YoutubeLiveStreamBase.this);
							}
						}
						else if (mNeedLogin) {
							try {
								mOwner.needLogin(YoutubeLiveStreamBase.this);
							}
							catch (Throwable t) {
							}
						}
						else if (mLiveStreamingDisabled) {
							try {
								mOwner.liveStreamingDisabled(YoutubeLiveStreamBase.this);
							}
							catch (Throwable t) {
							}
						}
						else if (TextUtils.isEmpty(mBroadcastID) || TextUtils.isEmpty(mServerURL) || TextUtils.isEmpty(mStreamName)) {
							try {
								mOwner.createBroadcastFailed(YoutubeLiveStreamBase.this);
							}
							catch (Throwable t) {
							}
						}
						else if (!mCanConnectToRtmp) {
							try {
								mOwner.rtmpError(YoutubeLiveStreamBase.this);
							}
							catch (Throwable t) {
							}
						}
						else {
							mOwner.createBroadcastSuccess(mBroadcastID, mServerURL, mStreamName, mServerURL2, mStreamName2);
							// Analytics receives the milliseconds from the createBroadcast call to
							// this point.
							YoutubeApplication.getAnalytics().eventBroadcastCreated(System.currentTimeMillis()-startTime);
						}
					}
				}

				@Override
				protected Void doInBackground(Void... params) {
					// Up to five attempts while not canceled, and only the first forces a token
					// refresh. Example: two IOExceptions followed by success take three attempts
					// and about two seconds of sleeps.
					for (int i = 0; i < 5 && !isCanceled(); i++) {
						boolean force = i == 0;
						try {
							readToken(force);
							// No token even after a refresh means the stored login is unusable:
							// login data is cleared and the owner is asked to log in.
							if (TextUtils.isEmpty(mCredential.getToken())) {
								clearLoginInfo();
								mNeedLogin = true;
								return null;
							}
							// On success the rest runs in order: start removal of leftover streams
							// and broadcasts, start the follow-up updates, then start the
							// 15-minute token refresh chain.
							createBroadcastAndStream();
							cleanUpStreams();
							postCreationTasks();
							scheduleTokenRefresh();
							return null;
						} catch (UserRecoverableAuthException e) {
							mGoogleIntent = e.getIntent();
							return null;
						} catch (UserRecoverableAuthIOException e) {
							mGoogleIntent = e.getIntent();
							return null;
						}
						catch (GoogleJsonResponseException e) {
							Logger.e(TAG, "createBroadcast GoogleJsonResponseException " + e.toString());
							int code = e.getStatusCode();
							// A 403 ends the loop without retrying and clears login data; a
							// liveStreamingNotEnabled reason makes the owner get
							// liveStreamingDisabled, otherwise the remaining checks in
							// onPostExecute choose the callback.
							if (code == 403) {
								try {
									final GoogleJsonError details = e.getDetails();
									final List<GoogleJsonError.ErrorInfo> errors = details.getErrors();
									for (final GoogleJsonError.ErrorInfo error : errors) {
										final String reason = error.getReason();
										if ("liveStreamingNotEnabled".equalsIgnoreCase(reason)) {
											mLiveStreamingDisabled = true;
											break;
										}
									}
								} catch (Throwable t) {
									Logger.e(TAG, "handle GoogleJsonResponseException EXCEPTION " + t.toString());
								}
								clearLoginInfo();
								return null;
							}
							// Other API errors and all other failures wait one second and try
							// again.
							sleepBeforeRetry();
						}
						catch (IOException e) {
							Logger.e(TAG, "createBroadcast IOException " + e.toString());
							sleepBeforeRetry();
						}
						catch (Throwable t) {
							Logger.e(TAG, "createBroadcast Throwable " + t.toString());
							sleepBeforeRetry();
						}
					}
					return null;
				}

			});
			retVal = true;
		} catch (Throwable t) {
			Logger.e(TAG, "createBroadcast EXCEPTION "+t.toString());
		}

		return retVal;
	}

	/**
	 * Empty hook run after cleanup deleted a broadcast and after a broadcast is finished or
	 * deleted; subclasses can override it.
	 */
	protected void sync() {

	}

    /**
     * Removes leftovers of earlier sessions on a background task in three passes: other streams
     * with the stream title prefix are deleted; upcoming broadcasts that are ready, not recording
     * and bound to a stream whose delete failed, or to none, are deleted with that stream; active
     * broadcasts passing the same stream test are completed and their stream deleted. The current
     * mStreamID and mBroadcastID are skipped, so they must be set first. Failures are logged and
     * end or skip that step.
     */
    protected void cleanUpStreams() {
        SystemUtils.startTask(new AsyncTask<Void, Void, Void>() {
			protected final List<LiveStream> mStuckStreams = Lists.newArrayList();

			// A broadcast with no bound stream id counts as stuck, so passes two and three also
			// act on broadcasts without a stream. Otherwise true only when the id matches, without
			// regard to case, a stream whose delete failed in pass one.
			protected boolean foundInStuck(String boundStreamId) {
				boolean retVal = true;
				if (!TextUtils.isEmpty(boundStreamId)) {
					retVal = false;
					compare:
					for (final LiveStream stream : mStuckStreams) {
						if (!stream.getId().equalsIgnoreCase(boundStreamId))
							continue;
						retVal = true;
						break compare;
					}
				}
				return retVal;
			}

			// Set when a broadcast was deleted; onPostExecute then calls sync on the main thread.
			private boolean needSync = false;
			@Override
			protected void onPostExecute(Void param) {
				if (needSync)
					sync();
			}

			@Override
            protected Void doInBackground(Void... params) {
                boolean needRetry = false;
                // delete all other created streams
				do {
					try {
						needRetry = false;
						// Every stream whose title starts with MIRAVIO_STREAM_NAME, other than the
						// current one, is deleted, and a failed delete adds it to mStuckStreams.
						// After a successful deletion the first page is read again, but only while
						// the account reports more than 50 streams. With 50 or fewer, a single pass
						// is made.
						YouTube.LiveStreams.List liveStreamRequest = mYoutube.liveStreams().list("id,snippet,status");
						liveStreamRequest.setMine(true);
						liveStreamRequest.setMaxResults(50L).setPrettyPrint(false);
						LiveStreamListResponse returnedListResponse = liveStreamRequest.execute();
						List<LiveStream> returnedList = returnedListResponse.getItems();
						for (LiveStream stream : returnedList) {
							if (stream.getId().equalsIgnoreCase(mStreamID))
								continue;
							if (stream.getSnippet().getTitle().startsWith(MIRAVIO_STREAM_NAME)) {
								try {
									YouTube.LiveStreams.Delete liveStreamDelete = mYoutube.liveStreams().delete(stream.getId());
									liveStreamDelete.execute();
									needRetry = true;
								} catch (Throwable t) {
									Logger.e(TAG, "delete stream EXCEPTION " + t.toString());
									mStuckStreams.add(stream);
								}
							}
						}
						if (returnedListResponse.getPageInfo().getTotalResults() <= 50L)
							needRetry = false;
					} catch (Throwable t) {
						Logger.e(TAG, "cleanup2 EXCEPTION " + t.toString());
						needRetry = false;
					}
				}
				while (needRetry);

                // delete all other created broadcasts
				do {
					try {
						needRetry = false;
						YouTube.LiveBroadcasts.List liveBroadcastRequest = mYoutube.liveBroadcasts().list("status,contentDetails");
						// Only upcoming broadcasts, first page of up to 50; the pass repeats under
						// the same rule as the stream pass: after a delete and while the account
						// reports more than 50.
						liveBroadcastRequest.setBroadcastStatus("upcoming");
						liveBroadcastRequest.setMaxResults(50L).setPrettyPrint(false);
						LiveBroadcastListResponse returnedListResponse = liveBroadcastRequest.execute();
						List<LiveBroadcast> returnedList = returnedListResponse.getItems();
						for (LiveBroadcast broadcast : returnedList) {
								if (broadcast.getId().equalsIgnoreCase(mBroadcastID))
									continue;
								String LifeCycleStatus = broadcast.getStatus().getLifeCycleStatus();
								String RecordingStatus = broadcast.getStatus().getRecordingStatus();
								String boundStreamId = null;
								try {
									boundStreamId = broadcast.getContentDetails().getBoundStreamId();
								} catch (Throwable t) {
								}
								boolean steamStuck = foundInStuck(boundStreamId);
								// Deleted only if the bound stream is stuck or missing, the life
								// cycle is ready and it is not recording; the bound stream is
								// deleted even when the broadcast delete failed.
								if (steamStuck && LifeCycleStatus.equalsIgnoreCase("ready") && RecordingStatus.equalsIgnoreCase("notRecording")) {
									try {
										YouTube.LiveBroadcasts.Delete liveBroadcastDelete = mYoutube.liveBroadcasts().delete(broadcast.getId()).setPrettyPrint(false);
										liveBroadcastDelete.execute();
										needSync = true;
										needRetry = true;
									} catch (Throwable t) {
										Logger.e(TAG, "delete broadcast EXCEPTION " + t.toString());
									}
									if (!TextUtils.isEmpty(boundStreamId))
									{
										try {
											YouTube.LiveStreams.Delete liveStreamDelete = mYoutube.liveStreams().delete(boundStreamId).setPrettyPrint(false);
											liveStreamDelete.execute();
										} catch (Throwable t) {
											Logger.e(TAG, "delete stream EXCEPTION " + t.toString());
										}
									}
								}
						}
						if (returnedListResponse.getPageInfo().getTotalResults() <= 50L)
							needRetry = false;
					} catch (Throwable t) {
						Logger.e(TAG, "cleanup1 EXCEPTION " + t.toString());
						needRetry = false;
					}
				}
				while (needRetry);

				// finish all other active broadcasts
				do {
					try {
						needRetry = false;
						YouTube.LiveBroadcasts.List liveBroadcastRequest = mYoutube.liveBroadcasts().list("status,contentDetails");
						// Active broadcasts are not deleted but moved to complete by a transition,
						// then their stream is deleted.
						liveBroadcastRequest.setBroadcastStatus("active");
						liveBroadcastRequest.setMaxResults(50L).setPrettyPrint(false);
						LiveBroadcastListResponse returnedListResponse = liveBroadcastRequest.execute();
						List<LiveBroadcast> returnedList = returnedListResponse.getItems();
						for (LiveBroadcast broadcast : returnedList) {
							if (broadcast.getId().equalsIgnoreCase(mBroadcastID))
								continue;

							String boundStreamId = null;
							try {
								boundStreamId = broadcast.getContentDetails().getBoundStreamId();
							} catch (Throwable t) {
							}
							boolean steamStuck = foundInStuck(boundStreamId);
							// No life-cycle test here: any other active broadcast whose stream is
							// stuck or missing is completed.
							if (steamStuck) {
								try {
									LiveBroadcast returnedBroadcastFinish;
									YouTube.LiveBroadcasts.Transition liveBroadcastActivate = mYoutube.liveBroadcasts().transition("complete", broadcast.getId(), "id").setPrettyPrint(false);
									returnedBroadcastFinish = liveBroadcastActivate.execute();
									needRetry = true;
								} catch (Throwable t) {
									Logger.e(TAG, "finish broadcast EXCEPTION " + t.toString());
								}
								if (!TextUtils.isEmpty(boundStreamId))
								{
									try {
										YouTube.LiveStreams.Delete liveStreamDelete = mYoutube.liveStreams().delete(boundStreamId).setPrettyPrint(false);
										liveStreamDelete.execute();
									} catch (Throwable t) {
										Logger.e(TAG, "delete stream EXCEPTION " + t.toString());
									}
								}
							}
						}
						if (returnedListResponse.getPageInfo().getTotalResults() <= 50L)
							needRetry = false;
					} catch (Throwable t) {
						Logger.e(TAG, "cleanup2 EXCEPTION " + t.toString());
						needRetry = false;
					}
				}
				while (needRetry);

                return null;
            }
        });
    }

	/**
	 * Returns the object to its state before a broadcast: ids, cached requests, counters, last
	 * parameters and seen chat ids are cleared and mClosing is lowered, while login data,
	 * categories and mCancelRequests are left alone. The chat id list is locked because
	 * requestComments tasks add to it from background threads.
	 */
	protected void resetBroadcastData() {
		mClosing = false;
		mDeleteRetrys = 0;
		mFinishRetrys = 0;

		mLastVideoTitle = null;
		mLastCdnFormat = null;
		mLastVideoPrivacy = null;

		mStreamID = null;
		mBroadcastID = null;
		mLiveChatID = null;
		mChatRequest = null;
		mStatisticsRequest = null;
		mBroadcastStatusRequest = null;
		mStreamStatusRequest = null;
		mStreamName = null;
		mStreamName2 = null;

		// Counts return to zero so the first statistics read of the next broadcast reports its
		// full values as new.
		mFavoriteCount = BigInteger.ZERO;
		mLikeCount = BigInteger.ZERO;
		mDislikesCount = BigInteger.ZERO;
		mViewsCount = BigInteger.ZERO;
		mViewsLastTime = 0;
		mViewsLastRequest = 0;
		synchronized (mReceivedChatMessages) {
			mReceivedChatMessages.clear();
		}
	}

	/**
	 * Completed delete attempts since the last reset; limits the retries started from
	 * onPostExecute.
	 */
	protected int mDeleteRetrys = 0;
	/**
	 * Deletes the broadcast and its stream on a background task, retrying from onPostExecute until
	 * it succeeds or the counter passes 10, which allows at most 11 attempts. The owner always
	 * ends with broadcastDone, synchronously when no broadcast or stream id is held. Returns false
	 * only if starting the task threw.
	 */
	public boolean deleteBroadcast() {
		boolean retVal = true;
		if (TextUtils.isEmpty(mBroadcastID) || TextUtils.isEmpty(mStreamID)) {
			resetBroadcastData();
			if (null != mOwner)
				mOwner.broadcastDone();
		}
		else {
			// Clearing the chat id at once makes requestComments stop polling and ignore results
			// still in flight; mClosing makes isCanceled true for the other polls.
			mLiveChatID = null;
			try {
				mClosing = true;
				SystemUtils.startTask(new AsyncTask<Void, Void, Void>() {
					protected boolean succeeded = false;

					@Override
					protected void onPostExecute(Void param) {
						// Example: the first attempt fails, the counter becomes 1 and another
						// attempt starts; after the eleventh failure it is 11 and the cleanup
						// below runs anyway.
						mDeleteRetrys++;
						if (!succeeded && !TextUtils.isEmpty(mBroadcastID) && !TextUtils.isEmpty(mStreamID) && mDeleteRetrys <= 10)
							deleteBroadcast();
						else {
							sync();
							resetBroadcastData();
							if (null != mOwner)
								mOwner.broadcastDone();
						}
					}

					@Override
					protected Void doInBackground(Void... params) {
						try {
							YouTube.LiveBroadcasts.Delete liveBroadcastDelete = mYoutube.liveBroadcasts().delete(mBroadcastID).setPrettyPrint(false);
							liveBroadcastDelete.execute();
							Logger.i(TAG, "deleteBroadcast 1) SUCCESS");
							succeeded = true;
							cancelTokenRefresh();
						} catch (GoogleJsonResponseException e) {
							Logger.e(TAG, "deleteBroadcast GoogleJsonResponseException " + e.toString());
							int ret = e.getStatusCode();
							// 404 and 403 count as success and stop the retries; 401 refreshes the
							// token before the next attempt.
							if (ret == 404 || ret == 403)
								succeeded = true;
							if (ret == 401)
								mCredential.refreshGoogleToken(getRefreshToken(mContext));
						} catch (Throwable t) {
							Logger.e(TAG, "deleteBroadcast Throwable " + t.toString());
						}
						// The stream delete is tried on every attempt, whatever happened to the
						// broadcast delete, and its result does not affect the retry.
						try {
							YouTube.LiveStreams.Delete liveStreamDelete = mYoutube.liveStreams().delete(mStreamID).setPrettyPrint(false);
							liveStreamDelete.execute();
							Logger.i(TAG, "deleteBroadcast 2) SUCCESS");

						} catch (Throwable t) {
							Logger.e(TAG, "deleteBroadcast Throwable " + t.toString());
						}
						return null;
					}

				});
			} catch (Throwable t) {
				Logger.e(TAG, "deleteBroadcast EXCEPTION " + t.toString());
				retVal = false;
			}
		}
		return retVal;
	}

	/**
	 * Tries to take the broadcast live on a background task and reports true or false through
	 * broadcastActivated. Returns false only if starting the task threw.
	 */
	public boolean activateBroadcast() {
		boolean retVal = true;
		try {
			SystemUtils.startTask(new AsyncTask<Void, Void, Void>() {
				protected boolean mLiveStarted = false;

				@Override
				protected void onPreExecute() {
					mLiveStarted = false;
				}

				@Override
				protected void onPostExecute(Void param) {
					if (null != mOwner)
						mOwner.broadcastActivated(mLiveStarted);
				}

				@Override
				protected Void doInBackground(Void... params) {
					try {
						YouTube.LiveBroadcasts.List broadcastRequest = mYoutube.liveBroadcasts().list("status").setPrettyPrint(false).setId(mBroadcastID);
						LiveBroadcastListResponse returnedListResponse = broadcastRequest.execute();
						List<LiveBroadcast> returnedList = returnedListResponse.getItems();
						if (null == returnedList || returnedList.isEmpty()) {
							Logger.e(TAG, "getBroadcastStatus STREAM NOT FOUND");
						} else {
							LiveBroadcast broadcastInfo = returnedList.get(0);
							String broadcastCurrentStatus = broadcastInfo.getStatus().getLifeCycleStatus();
							// Already live counts as started. liveStarting counts only when the
							// monitor stream is enabled, and in that state no new transition is
							// sent either way. Any other state asks for the transition to live.
							mLiveStarted = broadcastCurrentStatus.equalsIgnoreCase("live");
							if (mLiveStarted) {
								Logger.i(TAG, "Live started");
							}
							else
							if (broadcastCurrentStatus.equalsIgnoreCase("liveStarting")) {
								if (mNeedTestStream)
									mLiveStarted = true;
							}
							else
							{
								LiveBroadcast returnedBroadcast;
								YouTube.LiveBroadcasts.Transition liveBroadcastActivate = mYoutube.liveBroadcasts().transition("live", mBroadcastID, "id,status").setPrettyPrint(false);
								returnedBroadcast = liveBroadcastActivate.execute();
								String newBroadcastStatus = returnedBroadcast.getStatus().getLifeCycleStatus();
								mLiveStarted = newBroadcastStatus.equalsIgnoreCase("live");
								// With the monitor stream enabled, a transition that leaves the
								// broadcast in liveStarting also counts as started.
								if (mNeedTestStream)
									mLiveStarted |= newBroadcastStatus.equalsIgnoreCase("liveStarting");
							}

						}
					} catch (GoogleJsonResponseException e) {
						int errCode = e.getStatusCode();
						// A 403 with reason invalidTransition means the stream is not ready yet;
						// the result stays false and nothing else happens.
						if (errCode == 403) {
							try {
								final GoogleJsonError details = e.getDetails();
								final List<GoogleJsonError.ErrorInfo> errors = details.getErrors();
								for (final GoogleJsonError.ErrorInfo error : errors) {
									final String reason = error.getReason();
									if ("invalidTransition".equalsIgnoreCase(reason)) {
										Logger.i(TAG, "Not ready for live");
										return null;
									}
								}
							} catch (Throwable t) {
								Logger.e(TAG, "handle GoogleJsonResponseException EXCEPTION " + t.toString());
							}
						}
						Logger.e(TAG, "activateBroadcast GoogleJsonResponseException " + e.toString());
						int code = e.getStatusCode();
						// A 401 refreshes the access token for the next call; other errors are
						// only logged.
						if (code == 401)
							mCredential.refreshGoogleToken(getRefreshToken(mContext));
					} catch (IOException e) {
						Logger.e(TAG, "activateBroadcast IOException " + e.toString());
					} catch (Throwable t) {
						Logger.e(TAG, "activateBroadcast Throwable " + t.toString());
					}
					return null;
				}
			});
		} catch (Throwable t) {
			Logger.e(TAG, "activateBroadcast EXCEPTION " + t.toString());
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Moves the broadcast into testing on a background task and reports through
	 * broadcastTestStarted whether the returned state is testStarting or testing; any failure
	 * reports false.
	 */
	public boolean testBroadcast() {
		boolean retVal = true;
		try {
			SystemUtils.startTask(new AsyncTask<Void, Void, Void>() {
				protected boolean mTestStarted = false;

				@Override
				protected void onPostExecute(Void param) {
					if (null != mOwner)
						mOwner.broadcastTestStarted(mTestStarted);
				}

				@Override
				protected Void doInBackground(Void... params) {
					try {
						LiveBroadcast returnedBroadcast;
						YouTube.LiveBroadcasts.Transition liveBroadcastTest = mYoutube.liveBroadcasts().transition("testing", mBroadcastID, "id,status").setPrettyPrint(false);
						returnedBroadcast = liveBroadcastTest.execute();
						String status = returnedBroadcast.getStatus().getLifeCycleStatus();
						mTestStarted = (status.equalsIgnoreCase("testStarting") || status.equalsIgnoreCase("testing"));
					} catch (GoogleJsonResponseException e) {
						Logger.e(TAG, "testBroadcast GoogleJsonResponseException " + e.toString());
					} catch (IOException e) {
						Logger.e(TAG, "testBroadcast IOException " + e.toString());
					} catch (Throwable t) {
						Logger.e(TAG, "testBroadcast Throwable " + t.toString());
					}
					return null;
				}
			});
		} catch (Throwable t) {
			Logger.e(TAG, "testBroadcast EXCEPTION " + t.toString());
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Values passed to streamStatus, one per stream status string from the API, plus UNKNOWN for
	 * an unread or unrecognized value and NOTFOUND when the stream is not listed.
	 */
	public static final int STREAM_ACTIVE = 0;
	public static final int STREAM_CREATED = 1;
	public static final int STREAM_ERROR = 2;
	public static final int STREAM_INACTIVE = 3;
	public static final int STREAM_READY = 4;
	public static final int STREAM_TESTING = 5;
	public static final int STREAM_UNKNOWN_STATUS = -2;
	public static final int STREAM_NOTFOUND = -1;

	/**
	 * Values passed to streamHealth, mapped the same way from the stream's health status.
	 */
	public static final int STREAM_HEALTH_GOOD = 1;
	public static final int STREAM_HEALTH_OK = 2;
	public static final int STREAM_HEALTH_BAD = 3;
	public static final int STREAM_HEALTH_NODATA = 4;
	public static final int STREAM_HEALTH_UNKNOWN = -1;
	public static final int STREAM_HEALTH_NOTFOUND = -2;

	/**
	 * Status requests built once per broadcast with only the needed fields;
	 * createBroadcastAndStream and resetBroadcastData set them to null because they hold the old
	 * ids.
	 */
	protected YouTube.LiveBroadcasts.List mBroadcastStatusRequest = null;
	protected YouTube.LiveStreams.List mStreamStatusRequest = null;

	/**
	 * Polls broadcast and stream status on a background task. With broadcastStarted true the
	 * broadcast life cycle is checked first, and a complete broadcast makes the owner get
	 * broadcastRestart instead of status values. Otherwise the owner gets streamStatus and
	 * streamHealth, both unknown when a request failed, and nothing is reported once isCanceled is
	 * true.
	 */
	public boolean getStreamStatus(boolean broadcastStarted) {
		boolean retVal = true;
		if (!isCanceled()) {
			try {
				SystemUtils.startTask(new AsyncTask<Void, Void, Void>() {
					protected int mStreamStatus = STREAM_UNKNOWN_STATUS;
					protected int mStreamHealth = STREAM_HEALTH_UNKNOWN;
					protected boolean mStoppedFromOutside = false;

					@Override
					protected void onPreExecute() {
						mStreamStatus = STREAM_UNKNOWN_STATUS;
						mStreamHealth = STREAM_HEALTH_UNKNOWN;
						mStoppedFromOutside = false;
					}

					@Override
					protected void onPostExecute(Void param) {
						if (!isCanceled() && null != mOwner) {
							if (mStoppedFromOutside) {
								mOwner.broadcastRestart();
							}
							else {
								mOwner.streamStatus(mStreamStatus);
								mOwner.streamHealth(mStreamHealth);
							}
						}
					}

					@Override
					protected Void doInBackground(Void... params) {
						if (!isCanceled()) {
							try {
								// check broadcast is still active
								if (broadcastStarted) {
									if (null == mBroadcastStatusRequest)
										mBroadcastStatusRequest = mYoutube.liveBroadcasts().list("status").setFields("items/status/lifeCycleStatus").setId(mBroadcastID).setPrettyPrint(false);
									LiveBroadcastListResponse returnedListResponse = mBroadcastStatusRequest.execute();
									List<LiveBroadcast> returnedList = returnedListResponse.getItems();
									// The broadcast is no longer listed: the task ends early and
									// the owner gets the unknown values.
									if (null == returnedList || returnedList.isEmpty()) {
										Logger.e(TAG, "getBroadcastStatus STREAM NOT FOUND");
										return null;
									}
									LiveBroadcast broadcastInfo = returnedList.get(0);
									LiveBroadcastStatus status = broadcastInfo.getStatus();
									String broadcastStatus = status.getLifeCycleStatus();
									Logger.i(TAG, "Youtube broadcast status: " + broadcastStatus);
									if ("complete".equalsIgnoreCase(broadcastStatus)) {
										mStoppedFromOutside = true;
										Logger.e(TAG, "BROADCAST STOPPED FROM OUTSIDE");
										return null;
									}
								}
								// is stream still alive?
								if (null == mStreamStatusRequest)
									mStreamStatusRequest = mYoutube.liveStreams().list("status").setFields("items/status(streamStatus,healthStatus/status)").setId(mStreamID).setPrettyPrint(false);
								LiveStreamListResponse returnedListResponse = mStreamStatusRequest.execute();
								List<LiveStream> returnedList = returnedListResponse.getItems();
								if (null != returnedList && !returnedList.isEmpty()) {
									LiveStream streamInfo = returnedList.get(0);
									LiveStreamStatus liveStreamStatus = streamInfo.getStatus();
									// Strings are matched without regard to case; one that matches
									// none keeps the unknown value and is logged.
									String streamStatus = liveStreamStatus.getStreamStatus();
									LiveStreamHealthStatus streamHealthStatus = liveStreamStatus.getHealthStatus();
									String streamHealth = streamHealthStatus.getStatus();
									if ("active".equalsIgnoreCase(streamStatus))
										mStreamStatus = STREAM_ACTIVE;
									else if ("created".equalsIgnoreCase(streamStatus))
										mStreamStatus = STREAM_CREATED;
									else if ("error".equalsIgnoreCase(streamStatus))
										mStreamStatus = STREAM_ERROR;
									else if ("inactive".equalsIgnoreCase(streamStatus))
										mStreamStatus = STREAM_INACTIVE;
									else if ("ready".equalsIgnoreCase(streamStatus))
										mStreamStatus = STREAM_READY;
									else if ("testing".equalsIgnoreCase(streamStatus))
										mStreamStatus = STREAM_TESTING;
									else
										Logger.w(TAG, "unknown status - " + streamStatus);
									Logger.i(TAG, "Youtube stream status: " + streamStatus);

									if ("good".equalsIgnoreCase(streamHealth))
										mStreamHealth = STREAM_HEALTH_GOOD;
									else if ("ok".equalsIgnoreCase(streamHealth))
										mStreamHealth = STREAM_HEALTH_OK;
									else if ("bad".equalsIgnoreCase(streamHealth))
										mStreamHealth = STREAM_HEALTH_BAD;
									else if ("noData".equalsIgnoreCase(streamHealth))
										mStreamHealth = STREAM_HEALTH_NODATA;
									else
										Logger.w(TAG, "unknown health - " + streamHealth);
									Logger.i(TAG, "Youtube stream health: " + streamHealth);
								} else {
									mStreamStatus = STREAM_NOTFOUND;
									mStreamHealth = STREAM_HEALTH_NOTFOUND;
									Logger.e(TAG, "getStreamStatus STREAM NOT FOUND ");
								}
							} catch (GoogleJsonResponseException e) {
								Logger.e(TAG, "getStreamStatus GoogleJsonResponseException " + e.toString());
								int code = e.getStatusCode();
								if (code == 401)
									mCredential.refreshGoogleToken(getRefreshToken(mContext));
							} catch (IOException e) {
								Logger.e(TAG, "getStreamStatus IOException " + e.toString());
							} catch (Throwable t) {
								Logger.e(TAG, "getStreamStatus Throwable " + t.toString());
							}
						}
						return null;
					}
				});
			} catch (Throwable t) {
				Logger.e(TAG, "getStreamStatus EXCEPTION " + t.toString());
				retVal = false;
			}
		}
		return retVal;
	}

	/**
	 * Completed finish attempts since the last reset; the same limit of 10 retries as
	 * deleteBroadcast.
	 */
	protected int mFinishRetrys = 0;
	/**
	 * Completes the broadcast with a transition to complete and deletes its stream, retrying like
	 * deleteBroadcast for at most 11 attempts. Unlike deleteBroadcast it keeps the broadcast on
	 * the server and leaves mLiveChatID set until the final reset. Always returns true.
	 */
	public boolean finishBroadcast() {
		boolean retVal = true;
		if (TextUtils.isEmpty(mBroadcastID) || TextUtils.isEmpty(mStreamID)) {
			resetBroadcastData();
			if (null != mOwner)
				mOwner.broadcastDone();
		}
		else {
			mClosing = true;
			SystemUtils.startTask(new AsyncTask<Void, Void, Void>() {
				protected boolean succeeded = false;

				@Override
				protected void onPostExecute(Void param) {
					mFinishRetrys++;
					if (!succeeded && !TextUtils.isEmpty(mBroadcastID) && !TextUtils.isEmpty(mStreamID) && mFinishRetrys <= 10)
						 finishBroadcast();
					else
					{
						sync();
						resetBroadcastData();
						if (null != mOwner)
							mOwner.broadcastDone();
					}
				}

				@Override
				protected Void doInBackground(Void... params) {
					try {
						LiveBroadcast returnedBroadcast;
						YouTube.LiveBroadcasts.Transition liveBroadcastActivate = mYoutube.liveBroadcasts().transition("complete", mBroadcastID, "id").setPrettyPrint(false);
						returnedBroadcast = liveBroadcastActivate.execute();
						succeeded = true;
						cancelTokenRefresh();
					} catch (GoogleJsonResponseException e) {
						Logger.e(TAG, "finishBroadcast GoogleJsonResponseException " + e.toString());
						int ret = e.getStatusCode();
						// 404 and 403 count as finished; 401 refreshes the token for the retry.
						if (ret == 404 || ret == 403)
							succeeded = true;
						if (ret == 401)
							mCredential.refreshGoogleToken(getRefreshToken(mContext));
					} catch (IOException e) {
						Logger.e(TAG, "finishBroadcast IOException " + e.toString());
					} catch (Throwable t) {
						Logger.e(TAG, "finishBroadcast Throwable " + t.toString());
					}
					try {
						YouTube.LiveStreams.Delete liveStreamDelete = mYoutube.liveStreams().delete(mStreamID).setPrettyPrint(false);
						liveStreamDelete.execute();
					} catch (Throwable t) {
						Logger.e(TAG, "delete stream Throwable " + t.toString());
					}
					return null;
				}
			});
		}
		return retVal;
	}

	/**
	 * Sets the title and optionally the category on a background task, with the default name when
	 * the title is empty. Without a category only the broadcast snippet is updated, which also
	 * moves its scheduled start to ten minutes before now; with one, the video snippet gets title,
	 * description and category id. Both paths then save the categories under the last used
	 * language and country. Returns false only if starting the task threw.
	 */
	public boolean renameBroadcast(String VideoTitle, YoutubeVideoCategory videoCategory) {
		boolean retVal = true;
		//---------------------------------------------------------------------------------
		mLastVideoTitle = VideoTitle;
		if (TextUtils.isEmpty(mLastVideoTitle))
			mLastVideoTitle = getDefaultBroadcastName();
		// The new category becomes the default that saveCategories stores.
		if (null != videoCategory) {
			mLastCategory = videoCategory;
		}
		//---------------------------------------------------------------------------------

		try {
			SystemUtils.startTask(new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						if (null == videoCategory) {
							LiveBroadcastSnippet broadcastSnippet = new LiveBroadcastSnippet();
							broadcastSnippet.setTitle(mLastVideoTitle);
							broadcastSnippet.setDescription(mContext.getString(R.string.youtube_uploaded_via, "1.2.11448"));

							setBroadcastTime(broadcastSnippet);
							LiveBroadcast broadcast = new LiveBroadcast();
							broadcast.setSnippet(broadcastSnippet);
							broadcast.setId(mBroadcastID);
							YouTube.LiveBroadcasts.Update liveBroadcastUpdate = mYoutube.liveBroadcasts().update("snippet", broadcast).setPrettyPrint(false);
							LiveBroadcast returnedBroadcast = liveBroadcastUpdate.execute();
						} else {
							String updateType = "snippet";
							VideoSnippet videoSnippet = new VideoSnippet();
							videoSnippet.setTitle(mLastVideoTitle);
							videoSnippet.setDescription(mContext.getString(R.string.youtube_uploaded_via, "1.2.11448"));
							if (null != videoCategory)
								videoSnippet.setCategoryId(videoCategory.mCategoryID);
							VideoRecordingDetails recordingDetails = null;
							Video videoToUpdate = new Video();
							videoToUpdate.setId(mBroadcastID);
							videoToUpdate.setSnippet(videoSnippet);
							if (null != recordingDetails) {
								videoToUpdate.setRecordingDetails(recordingDetails);
							}
							YouTube.Videos.Update updateRequest = mYoutube.videos().update(updateType, videoToUpdate).setPrettyPrint(false);
							Video updatedVideo = updateRequest.execute();
						}
						// Uses the remembered language and country; if none was ever set, nothing
						// is saved.
						saveCategories(null, null);
					} catch (GoogleJsonResponseException e) {
						Logger.e(TAG, "renameBroadcast GoogleJsonResponseException " + e.toString());
					} catch (IOException e) {
						Logger.e(TAG, "renameBroadcast IOException " + e.toString());
					} catch (Throwable t) {
						Logger.e(TAG, "renameBroadcast Throwable " + t.toString());
					}
					return null;
				}
			});
		} catch (Throwable t) {
			Logger.e(TAG, "renameBroadcast EXCEPTION "+t.toString());
			retVal = false;
		}
		return retVal;
	}

	// favorites / dislikes / views data
	protected BigInteger mFavoriteCount = BigInteger.ZERO, mLikeCount = BigInteger.ZERO, mDislikesCount = BigInteger.ZERO, mViewsCount = BigInteger.ZERO;
	/**
	 * Last-modified value from the previous views response, sent back as the t parameter.
	 */
	protected long mViewsLastTime = 0;
	/**
	 * Time of the last successful views request, used to call the views endpoint at most once per
	 * 30 seconds.
	 */
	protected long mViewsLastRequest = 0;

	/**
	 * Statistics request built once per broadcast and reset along with the other cached requests.
	 */
	protected YouTube.Videos.List mStatisticsRequest = null;

	/**
	 * Reads like, dislike, favorite and view counts on a background task and reports them with how
	 * much each rose since the previous read. Totals are kept in fields so each call compares with
	 * the last one. Skipped entirely while isCanceled is true.
	 */
	public boolean requestStatistics() {
		boolean retVal = true;
		if (!isCanceled()) {
			try {
				SystemUtils.startTask(new AsyncTask<Void, Void, Void>() {
					protected long newLikesCount = 0, newDislikesCount = 0, newFavoritesCount = 0, newViewsCount = 0;

					@Override
					protected void onPreExecute() {
						newLikesCount = 0;
						newDislikesCount = 0;
						newFavoritesCount = 0;
						newViewsCount = 0;
					}

					@Override
					protected void onPostExecute(Void param) {
						if (!isCanceled() && null != mOwner)
							mOwner.statsReceived(newLikesCount, mLikeCount, newDislikesCount, mDislikesCount, newFavoritesCount, mFavoriteCount, newViewsCount, mViewsCount);
					}

					protected void readVideoStats() {
						try {
							if (null == mStatisticsRequest)
								mStatisticsRequest = mYoutube.videos().list("statistics").setId(mBroadcastID).setPrettyPrint(false).setFields("items/statistics(viewCount,likeCount,dislikeCount,favoriteCount)");
							VideoListResponse listResponse = mStatisticsRequest.execute();
							List<Video> videoList = listResponse.getItems();
							if (null != videoList && !videoList.isEmpty()) {
								VideoStatistics vs = videoList.get(0).getStatistics();
								BigInteger newLikeCount = vs.getLikeCount();
								// BigInteger.compareTo returns 1 when the new count is larger, so
								// only rises are reported: likes going from 10 to 13 give 3, and
								// dropping to 8 gives 0 while the total still becomes 8.
								if (newLikeCount.compareTo(mLikeCount) == 1)
									newLikesCount = newLikeCount.subtract(mLikeCount).longValue();
								mLikeCount = newLikeCount;
								BigInteger newDislikeCount = vs.getDislikeCount();
								if (newDislikeCount.compareTo(mDislikesCount) == 1)
									newDislikesCount = newDislikeCount.subtract(mDislikesCount).longValue();
								mDislikesCount = newDislikeCount;
								BigInteger newFavoriteCount = vs.getFavoriteCount();
								if (newFavoriteCount.compareTo(mFavoriteCount) == 1)
									newFavoritesCount = newFavoriteCount.subtract(mFavoriteCount).longValue();
								mFavoriteCount = newFavoriteCount;
								// Views come from a separate request, made only when the
								// statistics call returned the video.
								readViews();
							}
						} catch (GoogleJsonResponseException e) {
							Logger.e(TAG, "readVideoStats GoogleJsonResponseException " + e.toString());
							int code = e.getStatusCode();
							if (code == 401)
								mCredential.refreshGoogleToken(getRefreshToken(mContext));
						} catch (Throwable t) {
							Logger.e(TAG, "readVideoStats Throwable " + t.toString());
						}
					}

					// Throttled to once per 30 seconds: a call 12 s after the last successful one
					// returns at once and the view count is reported unchanged. The body is parsed
					// as a plain integer; anything else throws and is only logged, leaving the
					// last request time as it was so the next call tries again.
					protected void readViews() {
						long now = System.currentTimeMillis();
						try {
							if (now-mViewsLastRequest<TimeUnit.SECONDS.toMillis(30))
								return;
							String viewsURL = "https://www.youtube.com/live_stats?v="+mBroadcastID+"&t="+mViewsLastTime;
							HttpUtils.HttpResponse ret = HttpUtils.doHttpUrlConnectionAction(viewsURL, mCredential.getToken(), null, null, false);
							String viewersCount = ret.responseString.trim();
							BigInteger newViewCount = new BigInteger(viewersCount);
							// Any change, up or down, sets a flag of 1 rather than a difference:
							// going from 40 to 42 views gives 1.
							if (newViewCount.compareTo(mViewsCount) != 0)
								newViewsCount = 1;
							mViewsCount = newViewCount;
							mViewsLastRequest = now;
							mViewsLastTime = ret.lastModified;
						} catch (Throwable t) {
							Logger.e(TAG, "readVideoStats get viewers Throwable " + t.toString());
						}
					}

					@Override
					protected Void doInBackground(Void... params) {
						if (!isCanceled())
							readVideoStats();
						return null;
					}
				});
			} catch (Throwable t) {
				Logger.e(TAG, "requestStatistics EXCEPTION " + t.toString());
				retVal = false;
			}
		}
		return retVal;
	}

	// comments related stuff
	public static class YoutubeComment {
		/**
		 * Data handed to the owner for each new chat text message.
		 */
		public String mAuthorName = null;
		public String mAuthorChannelID = null;
		public String mAuthorAvatar = null;
		public String mCommentText = null;
		public String mMessageID = null;

		public YoutubeComment(String messageID, String authorName, String authorChannelID, String authorAvatar, String commentText) {
			mMessageID = messageID;
			mAuthorName = authorName;
			mAuthorChannelID = authorChannelID;
			mAuthorAvatar = authorAvatar;
			mCommentText = commentText;
		}
	}

	/**
	 * Ids of chat messages already passed to the owner, so overlapping polls never report one
	 * twice; it grows until resetBroadcastData clears it and is locked on every access.
	 */
	protected final List<String> mReceivedChatMessages = new ArrayList<String>();
	/**
	 * Cached client-library chat request used when the hand-built request fails; reset along with
	 * the other cached requests.
	 */
	YouTube.LiveChatMessages.List mChatRequest = null;

	/**
	 * Builds the client-library chat request for the current chat id in the device language, with
	 * the avatar size from the commentAvatarSize dimension truncated to whole pixels and only the
	 * fields this code reads.
	 */
	YouTube.LiveChatMessages.List getChatRequest() throws IOException {
		Locale currentLocale = mContext.getResources().getConfiguration().locale;
		Long avatarSize = (long)mContext.getResources().getDimension(R.dimen.commentAvatarSize);
		YouTube.LiveChatMessages.List chatReq = mYoutube.liveChatMessages().list(mLiveChatID, "snippet,authorDetails");
		chatReq.setHl(currentLocale.getLanguage());
		chatReq.setProfileImageSize(avatarSize);
		chatReq.setMaxResults(2000L);
		chatReq.setPrettyPrint(false);
		chatReq.setFields("items(authorDetails/channelId,authorDetails/displayName,authorDetails/profileImageUrl,id,snippet/hasDisplayContent,snippet/type,snippet/displayMessage),nextPageToken,pollingIntervalMillis");
		return chatReq;
	}

	/**
	 * Polls live chat on a background task and tells the owner when to poll next, unless the chat
	 * ended or polling is canceled. The hand-built request in receiveManually is tried first and
	 * the client-library request only if it fails. Only text messages with display content and ids
	 * not seen before are passed on.
	 */
	public boolean requestComments() {
		boolean retVal = true;
		try {
			SystemUtils.startTask(new AsyncTask<Void, Void, Void>() {
				final List<YoutubeComment> mComments = Lists.newArrayList();
				protected long mPollDelay = -1;
				protected boolean mBroadcastEnded = false;
				protected String mAbortMessage = "";

				@Override
				protected void onPreExecute() {
					mPollDelay = -1;
					mBroadcastEnded = false;
					mAbortMessage = "";
					mComments.clear();
				}

				@Override
				protected void onPostExecute(Void param) {
					if (!isCanceled() && !TextUtils.isEmpty(mLiveChatID) && null != mOwner) {
						// The chat counts as ended after a 403 other than a rate limit: polling is
						// canceled, broadcast data is reset and broadcastAborted gets a null
						// reason.
						if (mBroadcastEnded && !isCanceled()) {
							setCanceled(true);
							resetBroadcastData();
							mOwner.broadcastAborted(mAbortMessage);
						} else {
							// Next delay: 15 s when no interval is known, otherwise the server
							// interval plus 1 s, and never less than 15 s. A server interval of
							// 5000 ms becomes 6000 and then 15000; 20000 becomes 21000.
							if (-1 == mPollDelay)
								mPollDelay = TimeUnit.SECONDS.toMillis(15);
							else
								mPollDelay += TimeUnit.SECONDS.toMillis(1);
							mOwner.commentsReceived(Math.max(TimeUnit.SECONDS.toMillis(15), mPollDelay), mComments);
						}
					}
				}

				// Returns false after any failure, including a null list from getLiveChat. The ids
				// it already marked as seen are then removed and its comments dropped, so the
				// fallback request can deliver the same messages.
				protected boolean receiveManually() {
					try {
						ChatMessageList jChat = getLiveChat(mLiveChatID, "snippet,authorDetails",
						    (long)mContext.getResources().getDimension(R.dimen.commentAvatarSize),
						        "items(authorDetails/channelId,authorDetails/displayName,authorDetails/profileImageUrl,id,snippet/hasDisplayContent,snippet/type,snippet/displayMessage),pollingIntervalMillis,etag");
								mPollDelay = jChat.pollingIntervalMillis;
								for (final ChatMessage message : jChat.items) {
									final ChatMessageSnippet snippet = message.snippet;
									if (snippet.hasDisplayContent && "textMessageEvent".equalsIgnoreCase(snippet.type)) {
										final String msgID = message.id;
										synchronized (mReceivedChatMessages) {
											if (mReceivedChatMessages.contains(msgID))
												continue;
											mReceivedChatMessages.add(msgID);
										}
										// Removes a word-break and soft-hyphen markup sequence
										// from the display text.
										final String msgText = snippet.displayMessage.replace("<wbr>&shy;", "");
										final ChatMessageAuthorDetails authorDetails = message.authorDetails;
										mComments.add(new YoutubeComment(msgID, authorDetails.displayName, authorDetails.channelId, authorDetails.profileImageUrl, msgText));
									}
								}
					} catch (Throwable t) {
						for (final YoutubeComment cmt : mComments) {
							synchronized (mReceivedChatMessages) {
								if (mReceivedChatMessages.contains(cmt.mMessageID))
									mReceivedChatMessages.remove(cmt.mMessageID);
							}
						}
						mComments.clear();
						return false;
					}
					return true;
				}

				@Override
				protected Void doInBackground(Void... params) {
					// The chat id is checked again because deleteBroadcast or a reset may have
					// cleared it since the task was started.
					if (!isCanceled() && !TextUtils.isEmpty(mLiveChatID)) {
						try {
							if (!receiveManually())
							{
								if (null == mChatRequest)
									mChatRequest = getChatRequest();
								LiveChatMessageListResponse resp = mChatRequest.execute();
								// Keeps an interval already set by a partial manual read.
								if (-1 == mPollDelay)
									mPollDelay = resp.getPollingIntervalMillis();
								List<LiveChatMessage> messages = resp.getItems();
								if (!messages.isEmpty()) {
									for (final LiveChatMessage msg : messages) {
										final LiveChatMessageSnippet snippet = msg.getSnippet();
										if (snippet.getHasDisplayContent()) {
											final String msgType = snippet.getType();
											if ("textMessageEvent".equalsIgnoreCase(msgType)) {
												final String msgID = msg.getId();
												synchronized (mReceivedChatMessages) {
													if (mReceivedChatMessages.contains(msgID))
														continue;
													mReceivedChatMessages.add(msgID);
												}
												final String msgText = snippet.getDisplayMessage().replace("<wbr>&shy;", "");
												final LiveChatMessageAuthorDetails authorDetails = msg.getAuthorDetails();
												mComments.add(new YoutubeComment(msgID, authorDetails.getDisplayName(), authorDetails.getChannelId(), authorDetails.getProfileImageUrl(), msgText));
											}
										}
									}
								}
							}
						} catch (GoogleJsonResponseException e) {
							int errCode = e.getStatusCode();
							if (errCode == 403) {
								try {
									final GoogleJsonError details = e.getDetails();
									final List<GoogleJsonError.ErrorInfo> errors = details.getErrors();
									// Only the first error reason decides: rateLimitExceeded waits
									// 15 s, any other reason ends the chat.
									for (final GoogleJsonError.ErrorInfo error : errors) {
										final String errorReason = error.getReason();
										if ("rateLimitExceeded".equalsIgnoreCase(errorReason)) {
											mPollDelay = TimeUnit.SECONDS.toMillis(15);
											// simply wait for next request
											return null;
										}
										Logger.i(TAG, "broadcast deleted?");
										mAbortMessage = null;
										mBroadcastEnded = true;
										return null;
									}
								} catch (Throwable t) {
								}
							}
							// A 401 refreshes the token for the next poll.
							if (errCode == 401)
								mCredential.refreshGoogleToken(getRefreshToken(mContext));
						} catch (Throwable t) {
							Logger.e(TAG, "requestComments EXCEPTION " + t.toString());
						}
					}
					return null;
				}
			});
		} catch (Throwable t) {
			Logger.e(TAG, "requestComments EXCEPTION " + t.toString());
			retVal = false;
		}
		return retVal;
	}

	/**
	 * Handles the result of the three login activities and returns false only for an unknown
	 * request code. GOOGLE_CONFIRM_ACTIVITY resumes createBroadcast with the last parameters,
	 * GOOGLE_ENTER_ACCOUNT_ACTIVITY takes the tokens and user data returned by YoutubeWebview as
	 * extras, and GOOGLE_SELECT_ACCOUNT_ACTIVITY takes an account name from AccountManager.
	 * Success ends with readyToCreateBroadcast or a new createBroadcast, and a cancellation ends
	 * with loginCanceled.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean retVal = true;
		if (GOOGLE_CONFIRM_ACTIVITY == requestCode) {
			// User is authorized.
			if (resultCode == Activity.RESULT_OK) {
				mAccountName = mCredential.getSelectedAccountName();
				setAccountEmail(mContext, mAccountName);
				// A new confirmation lets setPromotion run again.
				mNeedToSetPromotion = true;
				createBroadcast(mLastVideoTitle, mLastCdnFormat, mLastVideoPrivacy);
			} else {
				// Declining clears the stored e-mail, which also clears the stored channel id.
				setAccountEmail(mContext, "");
				if (null != mOwner)
					mOwner.loginCanceled();
			}
		}
		else if (GOOGLE_ENTER_ACCOUNT_ACTIVITY == requestCode) {
			// should be running into own web view
			if (resultCode == Activity.RESULT_OK) {
				try {
					mCredential.setToken(data.getStringExtra("RET_ACCESS_TOKEN"));
					mAccountName = data.getStringExtra("RET_EMAIL");
					mUserID = data.getStringExtra("RET_USERID");
					mStoredChannelID = data.getStringExtra("RET_CHANNEL");
					final String userName  = data.getStringExtra("RET_USERNAME");
					final String avatarURL  = data.getStringExtra("RET_AVATAR");
					mOwner.userInfoReceived(userName, avatarURL);
					String refreshToken = data.getStringExtra("RET_REFRESH_TOKEN");
					// A changed token also clears the stored channel id in preferences, while
					// mStoredChannelID keeps the channel returned by the web view.
					setRefreshToken(mContext, refreshToken);
					mHaveAccount = true;
					mCanStartBroadcast = true;
					// Dropped so readToken builds a client around the credential that now holds
					// the new token.
					mYoutube = null;
					if (null != mOwner)
						mOwner.readyToCreateBroadcast(this);
				} catch (Throwable t) {
					// A failure while reading the extras is reported as a canceled login; the
					// return value stays true because the request code was handled.
					retVal = true;
					if (null != mOwner)
						mOwner.loginCanceled();
				}
			} else {
				retVal = true;
				if (null != mOwner)
					mOwner.loginCanceled();
			}
		}
		else if (GOOGLE_SELECT_ACCOUNT_ACTIVITY == requestCode) {
			// User is authorized for specific account.
			if (resultCode == Activity.RESULT_OK) {
				mNeedToSetPromotion = true;
				final String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				mAccountName = accountName;
				setAccountEmail(mContext, mAccountName);
				mCredential.setSelectedAccountName(mAccountName);
				mHaveAccount = true;
				mCanStartBroadcast = true;
				if (null != mOwner)
					mOwner.readyToCreateBroadcast(this);
			}
			else {
				if (null != mOwner)
					mOwner.loginCanceled();
			}
		}
		else
			retVal = false;
		return retVal;
	}

}
