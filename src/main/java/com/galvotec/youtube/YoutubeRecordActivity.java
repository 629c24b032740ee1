package com.galvotec.youtube;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.miravio.tildaLib.Utils.LocationUtils;
import com.miravio.tildaLib.Utils.Logger.ELogger;
import com.miravio.tildaLib.Utils.Logger.Logger;
import com.miravio.tildaLib.Utils.SystemUtils;
import com.brinotia.anim.Animation;
import com.brinotia.anim.AnimationListener;
import com.brinotia.anim.RotationAnimation;
import com.brinotia.anim.ScaleInAnimation;
import com.brinotia.anim.ScaleOutAnimation;
import com.brinotia.utils.AppUtils;
import com.brinotia.utils.RobotoTextView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Implements CameraRTMPJni.JniCallback so the native muxer can report readiness and errors through
 * OnJniCallback; everything else is driven by Android lifecycle calls and the YoutubeLiveStream
 * callbacks.
 */
@SuppressWarnings("all")
public class YoutubeRecordActivity extends AppCompatActivity implements CameraRTMPJni.JniCallback
{
	public static final boolean		KUseJni = false;
	public static final boolean            KUseOMX = true;
	public static final String		SHOW_SPLASH_KEY = "SHOW_SPLASH_KEY";
	private static final String		TAG = YoutubeRecordActivity.class.getSimpleName();
	private static final String		LOG_TAG = YoutubeRecordActivity.class.getSimpleName();
	private static final String      CLASS_LABEL = YoutubeRecordActivity.class.getSimpleName();

	/**
	 * Request code for the runtime permission batch asked for in onCreate;
	 * onRequestPermissionsResult matches on it before deciding whether Init may run.
	 */
	public static final int MY_PERMISSIONS_REQUEST_CAMERA = 42;
	/**
	 * Channel masks the audio probe tries, mono first; the chosen index also sets m_Channels to 1
	 * for mono or 2 for stereo.
	 */
	private static final short[]	m_AudioFormatChannels = new short[] { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO };
	/**
	 * Sample rates in the order the audio probe tries them, so 44100 Hz is kept when any channel
	 * layout and source accept it, and 22050 Hz is tried only after every 44100 Hz combination
	 * fails.
	 */
	private static final int[]		mSampleRates = new int[] { 44100, 22050 };
	private static final int[]		m_AudioFormat = new int[] { AudioFormat.ENCODING_PCM_16BIT };

	/**
	 * Index 0 holds the primary RTMP target and index 1 the secondary, each built as server URL +
	 * '/' + stream name by streamUpdated or createBroadcastSuccess and read by initRecorder.
	 */
	private final String			ffmpeg_link_rtmp[] = new String[2];

	/**
	 * Read by the camera callback, the audio loop and the video loop, which is why it is volatile;
	 * it gates frame queueing, audio sending and the video loop condition.
	 */
	private volatile boolean		recording = false;
	/**
	 * Shared by every CameraView instance so startPreview and stopPreview each act at most once
	 * per state change, even across a view rebuilt by cameraRenew.
	 */
	private boolean					isPreviewOn = false;
	/**
	 * Audio settings filled in by the AudioRecordRunnable probe; they feed SParamRTMP in
	 * initRecorder and the seconds-per-buffer value behind video timestamps.
	 */
	private int						m_SampleAudioRateInHz = 44100;
	private int						m_Channels = 1;
	private int						m_BytePerSample = 2;
	private int						m_CurrentAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
	
	/**
	 * Camera preview size picked by setupPreview; it sizes the encoder copy buffer xdata and the
	 * crop offsets in updateYUVInfo, and may exceed the streamed size.
	 */
	private int			 			imageWidth = 640;
	private int			 			imageHeight = 480;
	/**
	 * Encoder bitrate in bits per second, replaced by the encoder info of the chosen quality in
	 * initYoutube or BroadcastSettings.
	 */
	private int						videoBitrate = 500000;

	/**
	 * Size of the streamed picture, set from the quality's encoder info; the preview is chosen to
	 * be at least this large.
	 */
	private int						finalImageWidth = 640;
	private int						finalImageHeight = 360;
	/**
	 * Streamed width rounded up to a multiple of 16 for the encoder, so 854 becomes 864 while 640
	 * stays 640.
	 */
	private int						finalCodecImageWidth = 640;

	private Camera		 			cameraDevice;
	private CameraView 				cameraView;
	private AudioRecord 				m_AudioRecord;
	/**
	 * Loop condition of the audio thread; stopRecording clears it before joining that thread.
	 */
	private volatile boolean		runAudioThread = true;
	private AudioRecordRunnable 		audioRecordRunnable;
	private Thread 					audioThread;
	/**
	 * Volatile because the camera callback and the pause handler read it while the UI thread
	 * creates or clears it.
	 */
	private volatile VideoRecordRunnable 		videoRecordRunnable;
	private Thread 					videoThread;

	private PowerManager.WakeLock 	mWakeLock;
	
	/**
	 * Preview sizes both the back and front camera support, or null when there are fewer than two
	 * cameras or no size is shared; preferring these keeps the preview size stable when the camera
	 * is switched.
	 */
	private ArrayList<Point>					m_SharedResolution;
	/**
	 * Focus mode the camera reported on open; SwitchFocus restores it when continuous-video focus
	 * is turned off.
	 */
	private String 			mDefaultFocusMode = Camera.Parameters.FOCUS_MODE_AUTO;
	/**
	 * Index 0 is the back camera and index 1 the front one; the id stays -1 when no such camera
	 * was found, and all four arrays are filled only when more than one camera exists.
	 */
	private final int[]			m_CameraID = new int[]{-1,-1};
	/**
	 * Either 0 or 2 per camera; 2 is set when the computed display orientation is 180 and makes
	 * the thumbnail flip and the encoder rotate.
	 */
	private final int[]			m_CameraApplyRotation = new int[]{0,0};
	private final int[]			m_CameraOrientation = new int[]{0,0};
	private final int[]			m_CameraDisplayOrientation = new int[]{0,0};
	private boolean				m_HaveFrontCamera = false;
	
	/**
	 * Static and overwritten in initPreview by the rate the camera reports, so queue capacity, GOP
	 * length, title frames and timestamps all follow the real camera rate.
	 */
	private static int				frameRate = 30;
	private final Handler 			mUIHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set when a broadcast is created; the next preview frame while recording, or the takePicture
	 * JPEG, becomes the broadcast's default image and then clears it.
	 */
	private boolean					mNeedPreviewFrame = false;
	/**
	 * When set, finish launches the video app instead of returning to the caller's component.
	 */
	private boolean					mStartYoutubeAppOnFinish = false;
	private YoutubeLiveStream		mYoutube = null;
	private boolean					mYoutubeInitialized = false;
	private boolean					mYoutubeBroadcastStarted = false;
	private boolean					mVideoFinished = false;
	/**
	 * Wall-clock times used for analytics: init time marks BroadcastStart, start time marks the
	 * moment the live controls appear.
	 */
	private long					mBroadcastStartTime = 0;
	private long					mBroadcastInitTime = 0;
	private int						mBroadcastsCreated = 0;
	private static final boolean	PERISCOPE_LIKES = false;
	/**
	 * Start of this activity instance; finish reports the elapsed time to analytics.
	 */
	private final long				mAppStartTime = System.currentTimeMillis();
	/**
	 * Set once initYoutube has fallen through account selection, so a later loginCanceled does not
	 * finish the activity.
	 */
	private boolean					mIgnoreLoginCanceled = false;
	/**
	 * True while another activity started from here is in front; onPause then keeps the broadcast
	 * alive with fake frames instead of finishing it.
	 */
	private boolean 				mLaunchedExternalActivity = false;
	/**
	 * Longest wait, from BroadcastStart, for the stream to go active and the broadcast to activate
	 * before testForLiveTimeout reports a connection error.
	 */
	private static final long		MAX_LIVE_START_TIME = TimeUnit.SECONDS.toMillis(60);
	/**
	 * Polls the stream status; the answer arrives in streamStatus, which reposts this task at an
	 * interval that depends on the status.
	 */
	private final Runnable			mCheckStreamStatusTask = new Runnable()
	{
		@Override
		public void run()
		{
			// The poll runs only while recording, and mYoutubeBroadcastStarted tells the stream
			// object which phase the check belongs to.
			if (!isClosing() && recording) mYoutube.getStreamStatus(mYoutubeBroadcastStarted);
		}
	};

	/**
	 * Posted by commentsReceived with the delay the server asked for, forming the comments polling
	 * loop.
	 */
	private final Runnable			mRequestCommentsTask = new Runnable()
	{
		@Override
		public void run()
		{
			if (!isClosing()) mYoutube.requestComments();
		}
	};

	/**
	 * Posted every 15 seconds by statsReceived, forming the statistics polling loop.
	 */
	private final Runnable			mRequestStatsTask = new Runnable()
	{
		@Override
		public void run()
		{
			if (!isClosing()) mYoutube.requestStatistics();
		}
	};

	/**
	 * Retries activation; broadcastTestStarted and broadcastActivated post it while waiting for
	 * the broadcast to go live.
	 */
	private final Runnable			mActivateTask = new Runnable()
	{
		@Override
		public void run()
		{
			if (!isClosing()) mYoutube.activateBroadcast();
		}
	};

	private final Runnable			mHideSystemUI = new Runnable()
	{
		@Override
		public void run()
		{
			closeSystemUI();
		}
	};

	/**
	 * Message code for the pause handler; each such message queues one fake frame and schedules
	 * the next one.
	 */
	private static final int		SEND_FAKE_FRAME = 2;
	private static int				titleDuration = 5;
	/**
	 * Number of frames at the start of a broadcast that carry the title overlay: 5 seconds at 30
	 * fps is 150, recomputed in initPreview once the real frame rate is known.
	 */
	private static int				titleDurationFrames = (titleDuration * frameRate);
	/**
	 * Passed inverted as the last encoder constructor argument, and exposed to the UI frames
	 * through isFullVersion.
	 */
	private boolean					mFullVersion = false;
	/**
	 * Polled by the splash timer in initLayout; the splash is not dismissed until this is true.
	 */
	private boolean					mBillingStarted = false;
	private IInAppBillingService 	mBillingService;
	private final ServiceConnection	mBillingServiceConn = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mBillingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Queries purchased in-app items with billing API version 3; a RESPONSE_CODE of 0 is
			// the success result of that API.
			mBillingService = IInAppBillingService.Stub.asInterface(service);
			try
			{
				Bundle ownedItems = mBillingService.getPurchases(3, getPackageName(), "inapp", null);
				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0)
				{
					ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
					ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String>  signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

					for (int i = 0; i < purchaseDataList.size(); ++i)
					{
						String purchaseData = purchaseDataList.get(i);
						String signature = signatureList.get(i);
						String sku = ownedSkus.get(i);
					}
				}
			}
			catch (Throwable ex)
			{
				Logger.e(TAG,"getPurchases EXCEPTION " + ex.toString());
			}
			// Marked started even if the query threw, so the splash timer can still move on.
			mBillingStarted = true;
			initAds();
		}
	};

	/**
	 * Unregisters itself on the first broadcast it receives; onDestroy unregisters it again inside
	 * a try because it may already be gone.
	 */
	private final BroadcastReceiver	mLocationReceived = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			unregisterReceiver(mLocationReceived);
		}
	};

	/**
	 * Five exposure-compensation targets in EV that setExposure maps to camera indices; index 2 is
	 * zero compensation and is the default light level.
	 */
	private static final float[] gLightValues = new float[] { -1.5f, -0.75f, 0.0f, 0.75f, 1.5f };
	/**
	 * Seeded from the clock; drives heart colour, position, size and the first rocking direction.
	 */
	private final Random			mRand = new Random(System.currentTimeMillis());
	/**
	 * Last heart colour and position, kept so the next heart differs in colour and lands at least
	 * a fifth of its size away in both axes.
	 */
	private int						mLastColorIndex = 0;
	private int						mLastHeartLeft = 0;
	private int						mLastHeartTop = 0;
	/**
	 * Opaque ARGB tints for the like icons: white, red, green, blue, yellow, cyan, magenta.
	 */
	private static final int			gHeartColors[] = {
														0xFFFFFFFF,
														0xFFFF0000,
														0xFF00FF00,
														0xFF0000FF,
														0xFFFFFF00,
														0xFF00FFFF,
														0xFFFF00FF,
														};

	private final Runnable			mCreateHeartTask = new Runnable()
	{
	  @Override
	  public void run()
	  {
			createHeart(false, R.drawable.youtube_like_icon);
	  }
	};

	private String					mUserAvatar = null;
	private boolean					mErrorDisplayed = false;
	/**
	 * Created with the default constructor during field initialisation, so it runs on the looper
	 * of the thread that builds the activity; each message reposts itself every 100 ms until
	 * stopPauseTimer removes it.
	 */
	private final Handler 			mPauseHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case (SEND_FAKE_FRAME):
				{
					Logger.i(TAG,"SEND_FAKE_FRAME");
					// Queues a two-byte fake packet, which makes the video thread encode its last
					// frame again so the stream keeps flowing while the camera is away.
					if (videoRecordRunnable!=null) videoRecordRunnable.sendFakeFrame();
					Message newmsg = obtainMessage(SEND_FAKE_FRAME);
					sendMessageDelayed(newmsg, 100);
				}
				break;
				default:
					break;
			}
		}

	};

	/**
	 * Shared by the camera setup paths, which post it with a delay so the dialog appears from the
	 * UI queue rather than inside a camera or surface callback.
	 */
	private final Runnable			mFatalErrorTask = new Runnable()
	{
		@Override
		public void run()
		{
			fatalError(R.string.record_connection_error);
		}
	};

	/**
	 * Empty callbacks passed to takePicture; only the JPEG stage is used.
	 */
	final Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback()
	{
		public void onShutter()
		{
		}
	};

	final Camera.PictureCallback mPictureCallback_RAW = new Camera.PictureCallback()
	{
		public void onPictureTaken(byte[] data, Camera camera)
		{
		}
	};

	/**
	 * Turns the picture taken in createBroadcastSuccess into the broadcast's default image.
	 */
	final Camera.PictureCallback mPictureCallback_JPG = new Camera.PictureCallback()
	{
		public void onPictureTaken(byte[] data, Camera camera)
		{
			try
			{
				// takePicture stops the preview, so it is restarted first to keep frames reaching
				// the encoder.
				cameraDevice.startPreview();
				// The thumbnail is fitted into half the streamed size, for example 427x240 for a
				// 854x480 stream.
				Bitmap bitmapPicture = SystemUtils.fitBitmapJava(BitmapFactory.decodeByteArray(data, 0, data.length), finalImageWidth/2, finalImageHeight/2);
				// Rotation 2 means the camera output is upside down relative to the stream, so the
				// thumbnail is flipped to match.
				if(applyRotation() == 2) bitmapPicture = SystemUtils.flipBitmap(bitmapPicture);
				if (bitmapPicture!=null)
				{
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					bitmapPicture.compress(Bitmap.CompressFormat.JPEG, 90, stream);
					mYoutube.setDefaultImage(stream.toByteArray(), "image/jpeg");
					// Cleared only after a successful upload, so onPreviewFrame does not replace
					// this image with a preview-frame thumbnail.
					mNeedPreviewFrame = false;
				}
			}
			catch(Throwable t)
			{
			}
		}
	};
	
	/**
	 * Picks the rotation of the camera in use: index 0 for back, 1 for front.
	 */
	private int applyRotation()
	{
		return m_CameraApplyRotation[ mIsBackCamera ? 0 : 1 ];
	}
  
	public enum Direction
	{
		VERTICAL,
		HORIZONTAL
	}

	/**
	 * Mirrors the bitmap with a negative scale on one axis; createBitmap returns a new bitmap and
	 * leaves src as it was.
	 */
	public static Bitmap flip(Bitmap src, Direction type)
	{
		Matrix matrix = new Matrix();
		if (type == Direction.VERTICAL)
		{
			matrix.preScale(1.0f, -1.0f);
		}
		else if (type == Direction.HORIZONTAL)
		{
			matrix.preScale(-1.0f, 1.0f);
		}
		else
		{
			return src;
		}
	
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}

	private class FixedDurationRotation extends RotationAnimation
	{
		public FixedDurationRotation(View view)
		{
			super(view);
		}

		// Keeps the default duration instead of the requested one
		@Override
		public FixedDurationRotation setDuration(long duration)
		{
			return this;
		}
	}

	/**
	 * Hides the system bars and the soft keyboard, then hides the keyboard once more 50 ms later;
	 * all failures are swallowed because this runs from many UI callbacks.
	 */
	private void closeSystemUI()
	{
		try
		{
			final InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
			final Window win = getWindow();
			SystemUtils.hideSystemUI(win);
			if (topLayout!=null) imm.hideSoftInputFromWindow(topLayout.getWindowToken(), 0);
			if (win!=null) win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			if (topLayout != null)
			{
				topLayout.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							if (topLayout!=null) imm.hideSoftInputFromWindow(topLayout.getWindowToken(), 0);
							if (win!=null) win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
						}
						catch (Throwable ex)
						{
						}
					}
				}, 50);
			}
		}
		catch (Throwable ex)
		{

		}
	}

	/**
	 * Hides immediately and again after 500 ms and 1500 ms, since the system bars can reappear
	 * shortly after a touch, focus or key event.
	 */
	private void closeSystemUIDelayed()
	{
		closeSystemUI();
		mUIHandler.postDelayed(mHideSystemUI, 500);
		mUIHandler.postDelayed(mHideSystemUI, 1500);
	}

	/**
	 * Root container whose only change is that exceptions thrown while laying out children are
	 * swallowed instead of crashing the activity.
	 */
	class TopContainer extends FrameLayout
	{
		public TopContainer(Context context) { super(context);	}
		public TopContainer(Context context, AttributeSet attrs) { super(context, attrs); }
		public TopContainer(Context context, AttributeSet attrs, int defStyleAttr) { super(context,attrs,defStyleAttr); }
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public TopContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context,attrs,defStyleAttr,defStyleRes); }
		@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom)
		{
			try
			{
				super.onLayout(changed, left, top, right, bottom);
			}
			catch (Throwable ex)
			{
			}
		}
	}

	/**
	 * The root view: the camera surface sits at index 0 and overlays such as the setup frame and
	 * hearts are inserted at index 1 or above.
	 */
	private ViewGroup							topLayout;

	/**
	 * Lets the stream object finish its account or authorisation flows, after re-hiding the system
	 * UI that the other activity may have shown.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		closeSystemUIDelayed();
		if (mYoutube!=null) mYoutube.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Starts the component passed in the ARG_RET_COMPONENT extra, without a transition, so the
	 * user lands back where this screen was opened from.
	 */
	private void returnToCamera()
	{
		try
		{
			Bundle params = getIntent().getExtras();
			if (params!=null)
			{
				ComponentName comp = (ComponentName) params.getParcelable("ARG_RET_COMPONENT");
				if (comp != null)
				{
					Intent startIntent = new Intent();
					startIntent.setComponent(comp);
					startActivity(startIntent);
					overridePendingTransition(0, 0);
				}
			}
		}
		catch (Throwable t)
		{
			Logger.e(TAG, "Error return", t);
		}

	}

	/**
	 * Reports closing analytics, then chooses where the user goes next.
	 */
	public void finish()
	{
		YoutubeApplication.getAnalytics().eventAppClosed(mBroadcastsCreated, System.currentTimeMillis() - mAppStartTime);
		YoutubeAnalytics.getInstance(this).EndSession();
		// Cleared before super.finish so later callbacks that check mYoutube for null, such as the
		// OnVideoFinished runnable and createBroadcastSuccess, treat the stream as gone.
		mYoutube = null;
		super.finish();
		if (mStartYoutubeAppOnFinish)
		{
			// Launches the video app through its launch intent; nothing happens if it is not
			// installed.
			final Intent i = getPackageManager().getLaunchIntentForPackage("com.google.android.youtube");
			if (i!=null) startActivity(i);
		}
		else returnToCamera();
	}

	/**
	 * Sets both flags at once, so the splash timer passes at its first check and the encoder is
	 * built with its last argument false.
	 */
	private void initBilling()
	{
		mBillingStarted = true;
		mFullVersion = true;
	}

	private void initAds()
	{
		if (mFullVersion) return;
	}

	private final View.OnFocusChangeListener mFocusListener = new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v,boolean hasFocus)
		{
			closeSystemUIDelayed();
		}
	};

	private final View.OnSystemUiVisibilityChangeListener mSystemUIChange = new View.OnSystemUiVisibilityChangeListener()
	{
		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public void onSystemUiVisibilityChange(int visibility)
		{
			closeSystemUIDelayed();
		}
	};

	/**
	 * requestFeature must come before any content is set, so it precedes super.onCreate and the
	 * setContentView call in initLayout.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		initBilling();
		// On Android 6 and later, Init is deferred until the user answers the permission prompt;
		// the check looks only at the camera permission.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED )
			ActivityCompat.requestPermissions(this, new String[] 	{
				Manifest.permission.CAMERA,
				Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
           }, MY_PERMISSIONS_REQUEST_CAMERA);
		else Init();
	}

	/**
	 * One-time setup after permissions: window flags, wake lock, camera discovery and orientation
	 * tables, shared preview sizes, then the layout that opens the first camera.
	 */
	private void Init()
	{
		final LocationUtils locationUtils = LocationUtils.GetInstance(getApplicationContext());
		final Window w = getWindow();

		// Lets the content draw under translucent status and navigation bars so the camera preview
		// fills the whole screen.
		w.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
		{
		}

		SystemUtils.gHaveNavigationBar = SystemUtils.checkHardwareKeys(getApplicationContext());

		SystemUtils.hideSystemUI(w);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A bright-screen wake lock held while this screen is in front; onPause releases it and
		// onResume takes a new one.
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, CLASS_LABEL);
		mWakeLock.acquire();
		try
		{
			final int cameraCount = Camera.getNumberOfCameras();
			// With a single camera the id and orientation arrays keep their defaults, so
			// applyRotation returns 0 and initPreview opens the default camera.
			if (cameraCount > 1)
			{
				CameraInfo info = new CameraInfo();
				for (int cameraId = 0; cameraId < cameraCount; cameraId++)
				{
					Camera.getCameraInfo(cameraId, info);
					if (info.facing == CameraInfo.CAMERA_FACING_BACK)
					{
						m_CameraID[0] = cameraId;
						m_CameraOrientation[0] = info.orientation;
					}
					else if (info.facing == CameraInfo.CAMERA_FACING_FRONT)
					{
						m_CameraID[1] = cameraId;
						m_CameraOrientation[1] = info.orientation;
						m_HaveFrontCamera = true;
					}
				}
				// Display orientation per camera: a back sensor at 90 gives (90-90+360)%360 = 0, a
				// front sensor at 270 gives (270+90)%360 = 0 then (360-0)%360 = 0, and a front
				// sensor at 90 gives 180.
				for (int cameraId = 0; cameraId < 2; cameraId++)
				{
					if (cameraId == 1)
					{
						m_CameraDisplayOrientation[cameraId] = (m_CameraOrientation[cameraId]+90) % 360;
						m_CameraDisplayOrientation[cameraId] = (360 - m_CameraDisplayOrientation[cameraId]) % 360;
					}
					else m_CameraDisplayOrientation[cameraId] = (m_CameraOrientation[cameraId]-90 + 360) % 360;
					m_CameraApplyRotation[cameraId]= 0;
					// Only a 180 result marks the camera for rotation 2, which flips the thumbnail
					// and is passed to the encoder on every frame.
					if (Math.abs(m_CameraDisplayOrientation[cameraId])==180) m_CameraApplyRotation[cameraId] = 2;
				}
			}
		}
		catch (Throwable ex)
		{
			// A failure reading camera info ends setup here, so no layout is built and only the
			// error dialog appears.
			fatalError(getString(R.string.connection_camera_error));
			return;
		}

		// Fills the share targets list shortly after start so the live frame has it ready.
		mUIHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				YoutubeRecorderLiveFrame.mListPackages = YoutubeRecorderLiveFrame.getShareActivities(getApplicationContext());
			}
		}, 100);
		
        // Opens each camera briefly to intersect their preview sizes, so this must run before
        // initLayout opens the camera for the preview.
        m_SharedResolution = initResolution(this);
		initLayout();
		// When the native layer rejects this device, the unsupported-phone error is posted 50 ms
		// later so the dialog appears over the layout already built.
		if (!CameraRTMPJni.SetCurrentShall(getApplicationContext(), this))
		{
			mUIHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					fatalError(getString(R.string.phone_unsupported, Build.MODEL, Build.CPU_ABI, Build.CPU_ABI2));
				}
			}, 50L);
			
		}
        YoutubeAnalytics.getInstance(this).StartSession();
	}
	
    @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case MY_PERMISSIONS_REQUEST_CAMERA:
			{
				// Only grantResults[0], the camera, decides; a denied microphone or location
				// permission still lets Init run, and a denied camera ends the activity with
				// RESULT_CANCELED.
				if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED)
					Init();
				else
				{
					setResult(Activity.RESULT_CANCELED);
					finish();
				}
				return;
			}

		}
	}

  	/**
  	 * Inclusive on both ends: getRand(0, 6) returns one of 0..6, since nextInt(7) gives 0..6.
  	 */
  	private int getRand(int min, int max)
  	{
    	return mRand.nextInt((max - min) + 1) + min;
  	}

    /**
     * Adds one tinted icon near the lower right, pops it in, rocks it back and forth, and removes
     * it after 5 seconds; dislike uses the same icon flipped upside down.
     */
    private void createHeart(final boolean dislike, final int iconID)
  	{
    	Context c = topLayout.getContext();
    	int screenH = c.getResources().getDisplayMetrics().heightPixels;
    	int screenW = c.getResources().getDisplayMetrics().widthPixels;
    	Bitmap heartBitmap  =  ((BitmapDrawable) getResources().getDrawable(iconID)).getBitmap();
    	if (dislike) heartBitmap = flip(heartBitmap, Direction.VERTICAL);
    	int size = heartBitmap.getWidth();
    
    	final ImageView heart = new ImageView(c);
    	int newColorIndex;
    	// Redraws until the colour differs from the previous heart's, so two hearts in a row never
    	// share a tint.
    	do
    	{
    		newColorIndex = getRand(0, gHeartColors.length - 1);
    	}
    	while (mLastColorIndex == newColorIndex);
    	mLastColorIndex = newColorIndex;
    	{
    		final BitmapDrawable tintedHeart = new BitmapDrawable(getResources(), heartBitmap);
    		tintedHeart.setColorFilter(gHeartColors[mLastColorIndex], PorterDuff.Mode.SRC_ATOP);
    		heart.setImageDrawable(tintedHeart);
    	}
	    FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(size, size);
	    
    	int heartLeft;
    	int heartTop;
    	// Keeps drawing positions until the heart is at least size/5 away from the previous one in
    	// both axes.
    	for (;;)
    	{
    		// Example: screen 1080x1920, size 100, density 3: left ranges 810-90... precisely
    		// getRand(810, 990) - 100, so 710..890; top ranges 960..(1920-60-100) = 960..1760.
    		heartLeft = getRand(screenW - screenW / 4, screenW - SystemUtils.pxFromDp(c, 30)) - size;
    		heartTop = getRand(screenH - screenH / 2, screenH - SystemUtils.pxFromDp(c, 20) - size);
    		if (Math.abs(heartLeft - mLastHeartLeft) >= size / 5 && Math.abs(heartTop - mLastHeartTop) >= size / 5) break;
    	}
    	mLastHeartLeft = heartLeft;
    	mLastHeartTop = heartTop;
    	heart.setX(heartLeft);
    	heart.setY(heartTop);
    	
    	// Final size is random between two thirds and the full icon size, so 100 px icons land
    	// between 67 and 100 px.
    	final int sz = getRand(size - size / 3, size);
    	
    	layoutParam.width = sz;
    	layoutParam.height = sz;
    	
    	try
	   	{
	   		// Index 1 keeps the heart above the camera surface at index 0.
	   		topLayout.addView(heart, 1, layoutParam);
	   	}
	   	catch (Throwable t)
	   	{
	   	}
    	// The chain runs scale-in for 200 ms, then an endless rocking rotation, and a 5 second
    	// timer that scales the heart out and detaches it.
    	final ScaleInAnimation show = new ScaleInAnimation(heart);
    	show.setListener(new AnimationListener()
    	{
    		@Override
    		public void onAnimationEnd(Animation animation)
    		{
             	final AnimationListener RotationListener = new AnimationListener()
		     	{
		        	@Override
		        	public void onAnimationEnd(Animation animation)
		        	{
		          		ViewParent p = heart.getParent();
		          		if (p != null)
		          		{
		            		if (p instanceof ViewGroup)
		              		{
		            			final RotationAnimation prevA = (RotationAnimation)animation;
		            			float f;
		            			// The first swing is ±10 degrees; the next swing is twice that the
		            			// other way, then each later swing reverses, so 10 becomes -20,
		            			// then 20, -20 and so on.
		            			if (Math.abs(prevA.getDegrees())==10) f = -2f * prevA.getDegrees();
		            			else f = -prevA.getDegrees();
		              			final FixedDurationRotation a = (FixedDurationRotation)new FixedDurationRotation(heart).setDegrees(f);
		              			// Reusing this listener keeps the rocking going until the heart
		              			// has no parent, which stops the chain after removal.
		              			a.setListener(this);
		              			a.animate();
		              		}
		          		}
		        	}
		      	};

		      	final FixedDurationRotation rotate = (FixedDurationRotation)new FixedDurationRotation(heart).setDegrees((getRand(0, 5) > 3) ? 10.0f : -10.0f);
		      	rotate.setListener(RotationListener);
		      	rotate.animate();
		      	// Fires 5 seconds after the pop-in ends, independent of where the rocking is.
		      	mUIHandler.postDelayed(new Runnable()
		      	{
		        	@Override
		        	public void run()
					{
						final ScaleOutAnimation scaleOut = (ScaleOutAnimation)new ScaleOutAnimation(heart).setListener(new AnimationListener()
						{
							public void onAnimationEnd(Animation animation)
							{
								SystemUtils.removeFromParent(heart);
							}
						});
						scaleOut.setDuration(200);
						scaleOut.animate();
					}
				}, TimeUnit.SECONDS.toMillis(5));
	     	}
    	});
    	show.setDuration(200).animate();
	}

    /**
     * Creates the stream object once, after the camera view exists and the status frame is
     * attached, and applies the saved quality first so the camera size matches it.
     */
    private void initYoutube()
    {
    	if (mYoutubeInitialized || cameraView==null || statusLayout == null) return;
    	// The status frame is attached only after the splash ends, so calls from onResume during
    	// the splash return here and the splash runnable does the real start.
    	if (statusLayout.getParent() == null) return;
    	mYoutubeInitialized = true;
		YoutubeRecorderSetupFrame.loadSettings(getApplicationContext());
		final YoutubeLiveStreamBase.EncoderInfo newEnc = YoutubeLiveStream.getEncoderInfoFromCDN(YoutubeRecorderSetupFrame.getQuality(getApplicationContext()));
		if (newEnc != null)
		{
			videoBitrate = newEnc.videoBitrate;
			final boolean sizeChanged = finalImageWidth!=newEnc.videoWidth;
			finalImageWidth = newEnc.videoWidth;
			finalImageHeight = newEnc.videoHeight;
			// Rounds up to the encoder's 16-pixel width alignment, for example 854 + 15 = 869,
			// masked down to 864.
			finalCodecImageWidth = (finalImageWidth + 15) & ~15;
			// A new width changes the preview size the camera must deliver, so the camera and its
			// view are rebuilt.
			if (sizeChanged) cameraRenew();
		}
		mYoutube = new YoutubeLiveStream(this, mYoutubeInterface);
		if (mYoutube.haveAccount()==false)
		{
    		// selectAccount returning true means an account chooser is under way and its result
    		// comes back through onActivityResult.
    		if (mYoutube.selectAccount()) return;
        	mIgnoreLoginCanceled = true;
    		// Without an account, Google Play services must be usable; otherwise its own error
    		// dialog is shown, or a fatal error when no store is installed or no dialog is
    		// available.
    		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
            if (resultCode!=ConnectionResult.SUCCESS)
            {
            	if (SystemUtils.isAndroidMarketInstalled(getApplicationContext()))
                {
                	Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, YoutubeRecordActivity.this, 2);
                	if (dialog != null)
                	{
                		AppUtils.showDialog(YoutubeRecordActivity.this, dialog);
                		return;
                	}
                }
                fatalError(getString(R.string.common_google_play_services_install_text_phone, getString(R.string.youtube_app_name)));
             	return;
            }
    	}
	}
    
	private void fatalError(int messageID)
	{
		fatalError(getString(messageID));
	}
    
	private void fatalError(String messageStr)
	{
		// At most one error dialog per broadcast, and none once closing.
		if (isClosing() || mErrorDisplayed) return;
		// Set before building the dialog so a second error arriving while this one is shown is
		// ignored; broadcastDone clears it for the next broadcast.
		mErrorDisplayed = true;
		try
		{
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setCancelable(false).setTitle(R.string.youtube_app_name).setMessage(messageStr).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					finishBroadcast();
				}
			});
			// With the debug setting on, an extra button mails the log before closing.
			final boolean dbg_enable = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(YoutubeRecorderSetupFrame.DEBUG_SETTING_KEY, false);
			if (dbg_enable)
			{
				alertDialogBuilder.setNeutralButton(R.string.log_send, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						try
						{
							ELogger.emailLog(YoutubeRecordActivity.this);
						}
						catch (Throwable t)
						{
							Logger.e(TAG, "Error send log", t);
						}
						finally
						{
							finishBroadcast();
						}
					}
				});
			}
			AlertDialog alertDialog = alertDialogBuilder.create();
			AppUtils.showDialog(this, alertDialog);
		}
		catch (Throwable ex)
		{
			// If the dialog cannot be shown, the broadcast is closed directly so the user is not
			// left on a broken screen.
			finishBroadcast();
		}
	}

	/**
	 * Restarts the fake-frame loop; removing any pending message first keeps only one loop alive.
	 */
	private synchronized void startPauseTimer()
	{
		stopPauseTimer();
		Message msg = mPauseHandler.obtainMessage(SEND_FAKE_FRAME);
		mPauseHandler.sendMessageDelayed(msg, 100);
	  
	}

	private synchronized void stopPauseTimer()
	{
		mPauseHandler.removeMessages(SEND_FAKE_FRAME);
	}

	/**
	 * Rebuilds the camera view on return, starts the stream setup if it has not happened yet, and
	 * retakes the wake lock.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// A null camera means Init has not run or failed, so there is nothing to resume.
		if (cameraDevice==null) return;
		final Window w = getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		SystemUtils.hideSystemUI(w);
		
		// Posted 50 ms later; initYoutube's own guards make repeated calls harmless.
		if (!mYoutubeInitialized)
		{
			mUIHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					initYoutube();
				}
			}, 50);
		}
		if (mWakeLock==null)
		{
			PowerManager pm;
			pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, CLASS_LABEL);
			mWakeLock.acquire();
		}
		// Resuming after an external activity proceeds even while closing; otherwise a closing
		// screen is left alone.
		if (mLaunchedExternalActivity == false && isClosing()) return;
		mLaunchedExternalActivity = false;
		// Real camera frames are coming back, so the fake frames that covered the pause stop.
		stopPauseTimer();
		try
		{
			// The old view and device are torn down in this order so the view detaches its
			// callbacks before the device is released.
			if (cameraView != null)
			{
				cameraView.ReleaseCamera();
				cameraDevice.release();
				cameraDevice = null;
				topLayout.removeView(cameraView);
				cameraView = null;
			}
		}
		catch (Throwable ex)
		{
			mUIHandler.postDelayed(mFatalErrorTask, 50);
			return;
		}
		// Opens the camera again and adds a fresh view; if recording, initPreview also reinstalls
		// the frame callback.
		initPreview();
	}

	/**
	 * Releases the wake lock and decides whether the broadcast survives the pause.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		final Window w = getWindow();
		w.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

		if (mWakeLock != null)
		{
			mWakeLock.release();
			mWakeLock = null;
		}

		if (mLaunchedExternalActivity)
		{
			// While another activity of ours is in front, fake frames keep the stream alive; any
			// other pause during recording ends the broadcast.
			if (recording && videoRecordRunnable != null) startPauseTimer();
		}
		else if (recording) finishBroadcast();
		// Otherwise other apps get the camera while this one is away; onResume rebuilds it.
		if (!mLaunchedExternalActivity && cameraView != null && cameraDevice != null)
		{
			cameraView.ReleaseCamera();
			cameraDevice.release();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		try
		{
			if (mBillingService!=null) unbindService(mBillingServiceConn);
		}
		catch (Throwable ex)
		{

		}
		try
		{
			unregisterReceiver(mLocationReceived);
		}
		catch (Throwable t)
		{
		}
		LocationUtils.GetInstance(getApplicationContext()).Stop();
		recording = false;

		if (cameraView != null)
		{
			try
			{
				cameraView.stopPreview();
			}
			catch (Throwable ex)
			{

			}
		}

		if (cameraDevice != null)
		{
			try
			{
				cameraDevice.stopPreview();
			}
			catch (Throwable ex)
			{

			}
			try
			{
				cameraDevice.release();
			}
			catch (Throwable ex)
			{

			}
			cameraDevice = null;
		}
		if (mWakeLock != null)
		{
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	/**
	 * Preview surface that owns the camera's preview callbacks and hands each frame to the video
	 * runnable; it also takes one thumbnail after a broadcast is created.
	 */
	class CameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback, View.OnClickListener
	{
		/**
		 * Crop offsets into an NV21 frame, computed by updateYUVInfo.
		 */
		private int						m_StartY;
		private int						m_StartVU;
		/**
		 * True when the camera was given callback buffers that each frame must hand back,
		 * otherwise the camera runs out of buffers and stops delivering frames.
		 */
		private boolean 				mReturnBuffer = false;

		private Camera mCamera;
		private SurfaceHolder mHolder;

		public CameraView(Context context, Camera camera)
		{
			super(context);
			mCamera = camera;
			mHolder = getHolder();
			if (mHolder!=null)
			{
				mHolder.addCallback(this);
				mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
			setOnClickListener(this);
		}

		/**
		 * Clears any previous frame callback, then installs catcher with two preallocated buffers,
		 * or a plain callback when the buffer size cannot be read.
		 */
		private void setupCallback(Camera camera, PreviewCallback catcher)
		{
			mReturnBuffer = false;
			camera.setPreviewCallback(null);
			camera.setPreviewCallbackWithBuffer(null);
			// A null catcher only removes callbacks, which is how ReleaseCamera and
			// surfaceDestroyed detach.
			if (catcher == null) return;
			setupPreview();
			int bufferSize = 0;
			try
			{
				final Camera.Parameters parameters = camera.getParameters();
				
				final Size setSize = parameters.getPreviewSize();
				final int imageFormat = parameters.getPreviewFormat();
				// Example: a 640x480 NV21 preview at 12 bits per pixel needs 640 * 480 * 12 / 8 =
				// 460800 bytes per buffer.
				bufferSize = setSize.width * setSize.height * ImageFormat.getBitsPerPixel(imageFormat) / 8;
			}
			catch (Throwable t)
			{
				Logger.e2(LOG_TAG,"Error setupCallback "+t.toString());
			}

			if (bufferSize == 0) camera.setPreviewCallback(catcher);
			else
			{
				camera.setPreviewCallbackWithBuffer(catcher);
				// Two buffers let the camera fill one while the other is being copied by AddFrame.
				for (int i = 0; i < 2; i++)
				{
					camera.addCallbackBuffer(new byte[bufferSize]);
				}
				mReturnBuffer = true;
			}
		}
		
		/**
		 * Chooses the preview size for the streamed size, applies it if it changed, resizes the
		 * surface, and refreshes the crop offsets.
		 */
		private void setupPreview()
		{
			Camera.Parameters camParams = null;
			try
			{
				camParams = mCamera.getParameters();
			}
			catch (Throwable ignore)
			{
			}
			if (camParams != null)
			{
		        // Without shared sizes the list is sorted by area and the first size at least as
		        // large as the stream in both dimensions wins, else the largest; for a 854x480
		        // stream with 320x240, 640x480 and 1280x720 available, 1280x720 is chosen.
		        if (m_SharedResolution==null)
		        {
					List<Size> sizes = camParams.getSupportedPreviewSizes();
					Collections.sort(sizes,new Comparator<Size>()
					{
					    public int compare(Size first, Size second)
					    {
					         return (first.width * first.height)-(second.width * second.height);
					    }
					});
					for (int i=0;i<sizes.size(); ++i)
					{
						if ((sizes.get(i).width >= finalImageWidth && sizes.get(i).height >= finalImageHeight) || i == sizes.size()-1)
						{
							imageWidth = sizes.get(i).width;
							imageHeight = sizes.get(i).height;
							Logger.v(LOG_TAG,"Changed to supported resolution: " + imageWidth + "x" + imageHeight);
							break;
						} 
					}
		        }
		        else
		        {
		        	// With shared sizes, a candidate replaces the current pick only when it is
		        	// closer in both width and height; if no size is large enough, imageWidth and
		        	// imageHeight keep their previous values.
		        	int dw = Integer.MAX_VALUE;
		        	int dh = Integer.MAX_VALUE;
					for (int i=0;i<m_SharedResolution.size(); ++i)
					{
						Point size = m_SharedResolution.get(i); 
						if (size.x >= finalImageWidth && size.y >= finalImageHeight)
						{
							if (size.x-finalImageWidth <dw && size.y-finalImageHeight<dh)
							{
								dw = size.x-finalImageWidth;
								dh = size.y-finalImageHeight;
								imageWidth = size.x;
								imageHeight = size.y;
							}
						}
					}
		        }
		        
				boolean parametersChanged = false;
				final Size setSize = camParams.getPreviewSize();
				if (setSize.width != imageWidth || setSize.height != imageHeight)
				{
					camParams.setPreviewSize(imageWidth, imageHeight);
					Logger.v(LOG_TAG,"Setting imageWidth: " + imageWidth + " imageHeight: " + imageHeight + " frameRate: " + frameRate);
					parametersChanged = true;
				}
			  
				// The surface is resized to the new aspect ratio even when the camera parameters
				// did not change.
				if (cameraView!=null)
				{
					cameraView.setLayoutParams(getSurfaceSize());
				}
				
				if (parametersChanged)
				{
					try
					{
						mCamera.setParameters(camParams);
					}
					catch (Throwable t)
					{
					}
				}
				// Recomputed every time, since imageWidth or imageHeight may have just changed.
				updateYUVInfo();
			}
		}

		/**
		 * Centres the crop vertically with an even row offset: a 640x480 preview cut to 360 rows
		 * gives startH = (120/4)*2 = 60, Y start 640*60 = 38400, and VU start 307200 + 19200 =
		 * 326400.
		 */
		public void updateYUVInfo()
		{
	      	int startH = ((imageHeight - finalImageHeight) / 4) * 2;
	      	m_StartY = imageWidth * startH;
	      	m_StartVU = (imageWidth * imageHeight) + (imageWidth * startH / 2);
		}
		
		/**
		 * Installs this view as the frame catcher; without a camera the connection error is posted
		 * instead.
		 */
		public void startRecording()
		{
			if (mCamera==null)mUIHandler.postDelayed(mFatalErrorTask, 200);
			else setupCallback(mCamera, this);
		}
		
		public int GetStartY()
		{
			return m_StartY;
		}
		
		public int GetStartVU()
		{
			return m_StartVU;
		}

		/**
		 * Detaches the view from the camera in stages; mHolder becomes null, which surfaceCreated
		 * and startPreview use to re-register if the view comes back.
		 */
		public void ReleaseCamera()
		{
			try
			{
				stopPreview();
				mHolder.removeCallback(this);
				setupCallback(mCamera, null);
				mCamera.setPreviewDisplay(null);
				mHolder = null;
			}
			catch (Throwable ex)
			{

			}
		}

		/**
		 * Binds the new surface to the camera; when the holder was dropped earlier, the callbacks
		 * are registered again and the preview restarted here.
		 */
		public void surfaceCreated(SurfaceHolder holder)
		{
			try
			{
				stopPreview();
				mCamera.setPreviewDisplay(holder);
				if (mHolder == null)
				{
					mHolder = holder;
					mHolder.addCallback(this);
					mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
					startPreview();
				}
			}
			catch (Throwable exception)
			{
				// Any failure releases the camera and shows the connection error.
				if (mCamera != null) mCamera.release();
				mCamera = null;
				mUIHandler.postDelayed(mFatalErrorTask, 200);
			}
		}

		/**
		 * Every size or format change re-runs size selection before restarting the preview.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			try
			{
	    		setupPreview();
				startPreview();
			}
			catch (Throwable exception)
			{
				if (mCamera != null) mCamera.release();
				mCamera = null;
				mUIHandler.postDelayed(mFatalErrorTask, 200);
			}
		}

		/**
		 * Detaches the frame callback so no frame arrives for a surface that no longer exists.
		 */
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			try
			{
				stopPreview();
				setupCallback(mCamera, null);
				mHolder.removeCallback(this);
				mHolder = null;
			}
			catch (RuntimeException e)
			{
			}
		}

		/**
		 * Re-acquires the holder if it was dropped, then starts the preview only when it is not
		 * already running.
		 */
		public void startPreview()
		{
			if (mHolder == null)
			{
				mHolder = getHolder();
				if (mHolder!=null)
				{
					mHolder.addCallback(this);
					mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				}
			}

			if (!isPreviewOn && mCamera != null  && mHolder!=null)
			{
				isPreviewOn = true;
				mCamera.startPreview();
			}
		}

		public void stopPreview()
		{
			if (isPreviewOn && mCamera != null)
			{
				isPreviewOn = false;
				mCamera.stopPreview();
			}
		}

		/**
		 * Creates the thumbnail once when needed, then forwards the frame to the video runnable
		 * and returns the buffer to the camera.
		 */
		public void onPreviewFrame(byte[] data, Camera camera)
		{
			// The thumbnail is taken only while recording, on the first frame after
			// createBroadcastSuccess set the flag.
			if (mNeedPreviewFrame && recording)
			{
				final Camera.Parameters parameters = camera.getParameters();
				final Size size = parameters.getPreviewSize();
				final int pictureFormat = parameters.getPreviewFormat();
				int height = size.height;
				int width = size.width;
				byte [] JpegImage = null;
				try
				{
					YuvImage im;
					if (pictureFormat == ImageFormat.YV12)
					{
						// Interleave the planar V/U planes into NV21 layout
						final byte[] n21_data = new byte[data.length];
						System.arraycopy(data, 0, n21_data, 0, width*height);
						final int offset_u = width * height;
						final int offset_v = offset_u + width * height / 4;
						for (int i = 0; i < (width * height / 4); ++i)
						{
							n21_data[i * 2 + offset_u]     = data[offset_u + i];
							n21_data[i * 2 + offset_u + 1] = data[offset_v + i];
						}
						im = new YuvImage(n21_data, ImageFormat.NV21, width, height, null);
					}
					else im = new YuvImage(data, pictureFormat, width, height, null);
					final Rect r = new Rect(0, 0, width, height);

					final ByteArrayOutputStream baos = new ByteArrayOutputStream();
					im.compressToJpeg(r, 100, baos);
					JpegImage = baos.toByteArray();
				}
				catch(Throwable ex)
				{
					Logger.e2(LOG_TAG,"Error create preview "+ex.getMessage());
				}
				if (JpegImage!=null)
				{
					final Bitmap bitmap = BitmapFactory.decodeByteArray(JpegImage, 0, JpegImage.length);
					if (bitmap!= null)
					{
						final Bitmap thumbImage = SystemUtils.fitBitmapJava(bitmap, finalImageWidth/2, finalImageHeight/2);

						final ByteArrayOutputStream stream = new ByteArrayOutputStream();
						thumbImage.compress(Bitmap.CompressFormat.JPEG, 90, stream);
						byte[] PreviewFrame = stream.toByteArray();
						try
						{
							stream.close();
						}
						catch (Throwable t)
						{
						}
						// A thumbnail under 3072 bytes is not uploaded; the flag below still
						// clears, so no later frame retries.
						if (PreviewFrame!=null && PreviewFrame.length < 3072) PreviewFrame = null;
						if (PreviewFrame!=null && mNeedPreviewFrame) mYoutube.setDefaultImage(PreviewFrame, "image/jpeg");
					}
					// Cleared even when decoding failed; when JPEG encoding itself threw, the flag
					// stays set and the next frame tries again.
					mNeedPreviewFrame = false;
				}
			}

			// Frames are queued only while the microphone is recording, since video timestamps
			// come from the audio count.
			if (m_AudioRecord != null)
			{
				if ((m_AudioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING))
				{
					if (videoRecordRunnable != null && recording)
					{
						videoRecordRunnable.AddFrame(data);
					}
					// AddFrame copies the data, so the buffer can go back to the camera right away
					// in every branch.
					if (mReturnBuffer) camera.addCallbackBuffer(data);
				}
				else
				{
					if (mReturnBuffer) camera.addCallbackBuffer(data);
				}
			}
			else
			{
				if (mReturnBuffer) camera.addCallbackBuffer(data);
			}
		}

		public void onClick(View arg0)
		{
			closeSystemUIDelayed();
		}
	}
	
	
	/**
	 * Returns false while less than 60 seconds have passed since BroadcastStart; past that it
	 * posts the connection error 200 ms later and returns true so callers stop retrying. Example:
	 * 61000 ms waited gives true.
	 */
	private boolean testForLiveTimeout()
	{
		final long waitTime = System.currentTimeMillis() - mBroadcastInitTime;
		if (waitTime <= MAX_LIVE_START_TIME) return false;
		Logger.i(TAG, "Waiting for live start " + waitTime + "ms");
		mUIHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				fatalError(R.string.connection_error);
			}
		}, 200L);
		return true;
	}

	/**
	 * Consumer side of the frame queue: a dedicated thread takes copied frames or sentinel
	 * packets, encodes them with audio-derived timestamps, and finally releases the encoder and
	 * reports the end of the video.
	 */
	class VideoRecordRunnable implements Runnable
	{
		/**
		 * The queue holds one second of frames at the frame rate current when this runnable is
		 * built; extra frames are dropped in AddFrame.
		 */
		final int KCapacity = frameRate;
		private final BlockingQueue<byte[]> m_SchedulerList = new ArrayBlockingQueue<byte[]>(KCapacity);
		private volatile boolean		mContinueRecord = true;
		/**
		 * Minimums start large and maximums at zero so the first measurement sets both; values are
		 * in nanoseconds.
		 */
		private volatile long			minCopyTime = 10000000L;
		private volatile long			maxCopyTime = 0;
		private volatile long			medCopyTime = 0;
		private volatile long			minEncodeTime = 10000000L;
		private volatile long			maxEncodeTime = 0;
		private volatile long			medEncodeTime = 0;
		private volatile long			minWaitTime = 10000000L;
		private volatile long			maxWaitTime = 0;
		private volatile long			medWaitTime = 0;

		/**
		 * Sentinel packets are told apart by length: one byte means stop, two bytes means repeat
		 * the last frame, and anything longer is a real frame.
		 */
		private final int				STOP_PACKED_SIZE = 1;
		private final int				FAKE_FRAME_PACKED_SIZE = 2;
		/**
		 * Last encoded frame number; timestamps never go backwards because each new number is at
		 * least one higher.
		 */
		private long					frame_number_last = 0;

		/**
		 * Set once the native muxer reports ready; until then frames are taken from the queue but
		 * not encoded.
		 */
		private boolean 				m_JniReady = false;
		/**
		 * Builds the on-screen diagnostics: lost/dropped/total frames and min/max copy, encode and
		 * wait times in milliseconds.
		 */
		private final Runnable			mUpdateStreamInfoTask = new Runnable()
		{
			@Override
			public void run()
			{
				if (!isClosing() && recorderLayout != null)
				{
					String streamInfo =	"Video ID: " + mYoutube.getBroadcastID() +
					 					"\nResolution: " + finalImageWidth + "x" + finalImageHeight + "@" + frameRate + 
					 					"\nRTMP: " + mYoutube.getStreamName() +
					 					"\nFrames: " + lost + "/" + CameraRTMPJni.ToCpp_RTMPGetDroppedFrames() + "/" + frames +
					 					"\nCopying: " + TimeUnit.NANOSECONDS.toMillis(minCopyTime) + "/" + TimeUnit.NANOSECONDS.toMillis(maxCopyTime) + 
					 					"\nEncoding: " + TimeUnit.NANOSECONDS.toMillis(minEncodeTime) + "/" + TimeUnit.NANOSECONDS.toMillis(maxEncodeTime) +
					 					"\nWait: " + TimeUnit.NANOSECONDS.toMillis(minWaitTime) + "/" + TimeUnit.NANOSECONDS.toMillis(maxWaitTime);
						recorderLayout.setStreamInfo(streamInfo);
				}
			}
		};
		/**
		 * Zero until sendStreamUpdate runs, which switches on the 10 second refresh inside run.
		 */
		private volatile long 			lastStreamInfoUpdate = 0;
		private final long				streamInfoUpdateInterval = TimeUnit.SECONDS.toMillis(10);
		/**
		 * Retry target for sendFakeFrame when the queue is full.
		 */
		private final Runnable			fakeFrame = new Runnable()
		{
			@Override
			public void run()
			{
				sendFakeFrame();
			}
		};

		private volatile int			frames;
		private volatile int			lost;
		private final int 				m_StartY;
		private final int 				m_StartVU;

		private YoutubeOMXRecorder 		m_YoutubeOMXRecorder;
		/**
		 * Reusable frame buffer of width*height*3/2 bytes, the size of one 4:2:0 frame, such as
		 * 460800 bytes for 640x480; the encoder always reads from here.
		 */
		byte[] xdata;

		/**
		 * Builds the encoder for the streamed size; API 21 and later get YoutubeOMXRecorder5,
		 * older ones YoutubeOMXRecorder.
		 */
		VideoRecordRunnable(int startY, int startUV)
		{
			m_StartY = startY;
			m_StartVU = startUV;
			xdata = new byte[imageWidth*imageHeight*3/2];
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				m_YoutubeOMXRecorder = new YoutubeOMXRecorder5(cameraDevice, getApplicationContext(), finalCodecImageWidth, finalImageHeight, videoBitrate, mFullVersion ? false : true);
			else
				m_YoutubeOMXRecorder = new YoutubeOMXRecorder(cameraDevice, getApplicationContext(), finalCodecImageWidth, finalImageHeight, videoBitrate, mFullVersion ? false : true);
			// With a known user name, the encoder gets a red title with that name, drawn on the
			// first titleDurationFrames frames.
			if (!TextUtils.isEmpty(mUserName)) m_YoutubeOMXRecorder.createTitle(Color.RED, mUserName);
		}

		public void SetJniReady(boolean ready)
		{
			m_JniReady = ready;
		}

		/**
		 * Counts every drop but logs only every 100th, with the native drop count and the total
		 * frame count for comparison.
		 */
		private void frameDropped()
		{
			lost++;
			if (lost % 100 != 0) return;
			Logger.w(LOG_TAG, "Dropped frame " + lost + "/" + CameraRTMPJni.ToCpp_RTMPGetDroppedFrames() + "/" + frames);
		}

		/**
		 * Shows the diagnostics now and arms the periodic refresh in run.
		 */
		public void sendStreamUpdate()
		{
			lastStreamInfoUpdate = System.currentTimeMillis();
			mUIHandler.post(mUpdateStreamInfoTask);
		}

		/**
		 * Runs until StopRecord or the end of recording; each pass waits for a packet, copies it,
		 * encodes, and refreshes diagnostics every 10 seconds.
		 */
		@Override
		public void run()
		{
			byte[] b = null;
			long waitStart = 0;
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			while (mContinueRecord && recording)
			{
				try
				{
					waitStart = System.nanoTime();
					// Blocks until a frame or sentinel arrives, so an idle camera costs nothing;
					// the measured time is the wait statistic.
					b = m_SchedulerList.take();
					final long waitTime = System.nanoTime() - waitStart;
					if (minWaitTime > waitTime) minWaitTime = waitTime;
					if (maxWaitTime < waitTime) maxWaitTime = waitTime;
					// A stop packet skips encoding; the loop then ends because StopRecord cleared
					// mContinueRecord.
					if (b.length <= STOP_PACKED_SIZE) continue;
					if (b.length != FAKE_FRAME_PACKED_SIZE)
					{
							final long copyStart = System.nanoTime();
							// Only xdata.length bytes are copied, so larger camera buffers are cut
							// to one 4:2:0 frame of the preview size.
							System.arraycopy(b, 0, xdata, 0, xdata.length);
							// The pooled buffer returns to ByteBuffersQueue as soon as it is
							// copied, so AddFrame can reuse it.
							ByteBuffersQueue.putBuffer(b);
							final long copyTime = System.nanoTime() - copyStart;
							if (minCopyTime > copyTime) minCopyTime = copyTime;
							if (maxCopyTime < copyTime) maxCopyTime = copyTime;
						}
					// For a fake packet xdata still holds the previous frame, which is encoded
					// again with a new timestamp.
					sendYuvImageToRecorder();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				catch (Throwable t)
				{
					Logger.e(LOG_TAG, "Upload EXCEPTION", t);
				}
				if (lastStreamInfoUpdate != 0)
				{
					final long now = System.currentTimeMillis();
					if (now - lastStreamInfoUpdate >= streamInfoUpdateInterval)
					{
						lastStreamInfoUpdate = now;
						mUIHandler.post(mUpdateStreamInfoTask);
					}	
				}
			}
			// The encoder is released on this thread after the loop, then OnVideoFinished starts
			// the broadcast teardown.
			if (m_YoutubeOMXRecorder!=null)
			{
				m_YoutubeOMXRecorder.ReleaseEncoder();
				m_YoutubeOMXRecorder = null;
			}
			OnVideoFinished();
		}

		/**
		 * Producer side, called from the camera callback: copies the frame into a pooled buffer
		 * and queues it, returning false and counting a drop when the queue is full, no buffer is
		 * available, or queueing throws.
		 */
		public boolean AddFrame(byte[] frame)
		{
			// After StopRecord frames are ignored without counting as drops.
			if (mContinueRecord == false)  return true;
			frames++;
			byte[] b;
			try
			{
				final int spaceLeft = m_SchedulerList.remainingCapacity();
				// A full queue drops the frame instead of blocking the camera thread.
				if (spaceLeft <= 0 || spaceLeft==Integer.MAX_VALUE)
				{
					frameDropped();
					return false;
				}
				b = ByteBuffersQueue.takeBuffer(frame.length);
				System.arraycopy(frame, 0, b, 0, frame.length);
			}
			catch(Throwable t)
			{
				frameDropped();
				return false;
			}
			if  (b==null)
			{
				frameDropped();
				return false;
			}
			try
			{
				return m_SchedulerList.add(b);
			}
			catch (Throwable ex)
			{
				// The pooled buffer goes back if it could not be queued.
				ByteBuffersQueue.putBuffer(b);
				frameDropped();
				return false;
			}
		}

		/**
		 * Ends the video loop through the flag and a stop packet; if the queue is full the call is
		 * retried every 50 ms until the packet fits.
		 */
		public void StopRecord()
		{
			mContinueRecord = false;
			byte[] b;
			try
			{
				b = new byte[STOP_PACKED_SIZE];
				m_SchedulerList.add(b);
				Logger.i(LOG_TAG,"Stop packet added");
			}
			catch (Throwable ex)
			{
				mUIHandler.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						StopRecord();
					}
				}, 50);
				return;
			}
			// Sends the encoded broadcast link to SendNotifyToServer once the stop packet is
			// queued.
			if (mYoutube!=null)
			{
				EmzServerNotification.SendNotifyToServer(SystemUtils.encodeParameter(mYoutube.getYoutubeLink()));
			}
		}

		/**
		 * Queues a repeat-last-frame packet, retrying after 50 ms when the queue is full.
		 */
		public void sendFakeFrame()
		{
			byte[] b;
			try
			{
				b = new byte[FAKE_FRAME_PACKED_SIZE];
				m_SchedulerList.add(b);
			}
			catch (Throwable ex)
			{
				mUIHandler.postDelayed(fakeFrame,  50);
			}
		}

		/**
		 * Encodes xdata with a timestamp derived from the audio clock, skipping the frame when
		 * video runs more than two frames ahead.
		 */
		public void sendYuvImageToRecorder()
		{
			try
			{
				final long encodeStart = System.nanoTime();
				if (m_JniReady)
				{
					// Video timing follows the audio count. getPtsSeconds is buffers sent times
					// bufferSize/(bytesPerSample*channels*rate). With a 4096-byte 16-bit mono buffer at 44100 Hz
					// that is about 0.0464 per buffer, so 100 buffers give 4.64, and at 30 fps audioFrame
					// is about 139.3, i.e. frame 139.
					final float audioFrame = (audioRecordRunnable.getPtsSeconds() * frameRate);
					// add_fame is how far the last frame number runs ahead of the audio-derived
					// one. Last frame 142 against audioFrame 139.3 gives 2.7, which skips the frame. Before
					// the first encoded frame it is 0.
					final float add_fame = (frame_number_last != 0) ? (frame_number_last - audioFrame) : 0;
					
					// Video is ahead of the audio clock, skip this frame
					if (add_fame > 2) return;
					// Truncates the audio position and forces it past the last number: with last
					// 139 and audioFrame 139.3, 139 is bumped to 140, giving 140 * 33333 = 4666620
					// microseconds, since 1000000 / 30 truncates to 33333.
					long frame_number = (long) audioFrame;
					if (frame_number <= frame_number_last) frame_number = frame_number_last + 1;
					long presentationTime = frame_number * (1000000l / frameRate);
					
					// The final argument turns on the title for frames up to titleDurationFrames,
					// which is 150 at 30 fps.
					m_YoutubeOMXRecorder.Encode(xdata, presentationTime, applyRotation(), frame_number <= titleDurationFrames);
					
					frame_number_last = frame_number;
					// Logs progress every 250 frames.
					if (frame_number % 250 == 0) Logger.d(LOG_TAG, "sendYuvImageToRecorder " + frame_number);
				}
				final long encodeTime = System.nanoTime() - encodeStart;
				if (minEncodeTime > encodeTime) minEncodeTime = encodeTime;
				if (maxEncodeTime < encodeTime) maxEncodeTime = encodeTime;
			}
			catch (Throwable e)
			{
				Logger.e2(LOG_TAG,"sendYuvImageToRecorder " + e.toString());
			}
		}
	}

	/**
	 * Probes the microphone for a working configuration, then reads it on its own thread and hands
	 * each buffer to the native muxer, counting buffers for the video timestamps.
	 */
	class AudioRecordRunnable implements Runnable
	{
		/**
		 * Buffers accepted by the native layer after it became ready; multiplied by
		 * m_SecondsPerBuffer it is the audio clock.
		 */
		private long mAudioSamplesCounter = 0;
		private float m_SecondsPerBuffer = 0;
		private int	m_BufferSize;
		//Noise reduction
		private NoiseSuppressor m_NoiseSuppressor = null;
		private AutomaticGainControl m_AutomaticGainControl = null;
		private AcousticEchoCanceler m_AcousticEchoCanceler = null;

		public AudioRecordRunnable()
		{
			// Find the first format, rate, channel layout and source the microphone accepts
			int[] audioSources		= new int[]	{
										MediaRecorder.AudioSource.CAMCORDER,
										MediaRecorder.AudioSource.VOICE_RECOGNITION,
										MediaRecorder.AudioSource.DEFAULT,
										MediaRecorder.AudioSource.MIC
								  };
			// Loop order is format, then rate, then channel layout, then source, so the first
			// source that initialises at 44100 Hz mono wins over any stereo or 22050 Hz option.
			for (int fmt = 0; fmt < m_AudioFormat.length; ++fmt)
			{
				for (final int rate : mSampleRates)
				{
					for (int channels = 0; channels < 2; ++channels)
					{
						next_audio_source: for (int au_src : audioSources)
						{
							AudioRecord test = null;
							try
							{
								m_BufferSize = AudioRecord.getMinBufferSize(rate, m_AudioFormatChannels[channels], m_AudioFormat[fmt]);
								if (m_BufferSize == AudioRecord.ERROR_BAD_VALUE) continue;
								// Buffers are at least 4096 bytes even when the device minimum is
								// smaller.
								if (m_BufferSize < 4096) m_BufferSize = 4096;
								test = new AudioRecord(au_src, rate, m_AudioFormatChannels[channels], m_AudioFormat[fmt], m_BufferSize);
								if (test.getState() == AudioRecord.STATE_INITIALIZED)
								{
									m_SampleAudioRateInHz = rate;
									m_Channels = m_AudioFormatChannels[channels] == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
									m_CurrentAudioFormat = m_AudioFormat[fmt];
									m_BytePerSample = m_CurrentAudioFormat == AudioFormat.ENCODING_PCM_16BIT ? 2 : 1;
									m_AudioRecord = test;
									Logger.d(LOG_TAG,"AUDIO:" + m_SampleAudioRateInHz + " channels=" + m_Channels + " byte=" + m_BytePerSample + " bufferSize=" + m_BufferSize);
									// Breaking here skips the release below, so the working
									// AudioRecord is kept in m_AudioRecord; failed probes fall
									// through and are released.
									break;
								}
							}
							catch (Throwable ex)
							{
								Logger.e(LOG_TAG, rate +"Exception channel "+ (channels+1) + ex.toString());
								continue;
							}
							if (test != null)
							{
								try
								{
									test.release();
								}
								catch (Throwable ex)
								{

								}
							}
							// The checks after each loop carry the success out of all four levels;
							// if every combination fails m_AudioRecord stays null and initRecorder
							// reports failure.
							if (m_AudioRecord != null) break next_audio_source;
						}
						if (m_AudioRecord != null) break;
					}
					if (m_AudioRecord != null) break;
				}
				if (m_AudioRecord != null) break;
			}
		}

		/**
		 * Seconds of audio sent so far, used by the video thread to number frames.
		 */
		public float getPtsSeconds()
		{
			return (mAudioSamplesCounter * m_SecondsPerBuffer);
		}

		/**
		 * Turns on the platform noise suppression, echo cancelling and gain control where
		 * available, then reads until runAudioThread is cleared, and releases everything through
		 * Stop.
		 */
		@Override
		public void run()
		{
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			try
			{
				if (NoiseSuppressor.isAvailable())
				{
					m_NoiseSuppressor = NoiseSuppressor.create(m_AudioRecord.getAudioSessionId());
					if (m_NoiseSuppressor!=null) m_NoiseSuppressor.setEnabled(true);
				}
			}
			catch (Throwable th)
			{
				Logger.e(LOG_TAG,"NoiseSuppressor EXCEPTION "+th.toString());
			}
			try
			{
				AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
				audioManager.setParameters("noise_suppression=auto");
			}
			catch (Throwable th)
			{
				Logger.e(LOG_TAG,"noise_suppression=auto EXCEPTION "+th.toString());
			}
			try
			{
				if (AcousticEchoCanceler.isAvailable())
				{
					m_AcousticEchoCanceler = AcousticEchoCanceler.create(m_AudioRecord.getAudioSessionId());
					if (m_AcousticEchoCanceler!=null) m_AcousticEchoCanceler.setEnabled(true);
				}
			}
			catch (Throwable th)
			{
				Logger.e(LOG_TAG,"AcousticEchoCanceler EXCEPTION "+th.toString());
			}
			try
			{
				if (AutomaticGainControl.isAvailable())
				{
					m_AutomaticGainControl = AutomaticGainControl.create(m_AudioRecord.getAudioSessionId());
					if (m_AutomaticGainControl!=null) m_AutomaticGainControl.setEnabled(true);
				}
			}
			catch (Throwable th)
			{
				Logger.e(LOG_TAG,"AutomaticGainControl EXCEPTION "+th.toString());
			}
			if (m_AudioRecord != null)
			{
				// Seconds covered by one buffer: 4096 bytes of 16-bit mono at 22050 Hz is 4096 /
				// (2 * 1 * 22050), about 0.0929 seconds.
				m_SecondsPerBuffer = (m_BufferSize / ((float) m_BytePerSample * m_Channels * m_SampleAudioRateInHz));
				short[] sData = null;
				byte[] sDataBytes = null;
				byte[] bData = null;
				// 16-bit audio is read as shorts and converted into a byte array of the same size;
				// 8-bit audio is read straight into bytes.
				if (m_BytePerSample == 2)
				{
					sData = new short[m_BufferSize / m_BytePerSample];
					sDataBytes = new byte[sData.length * 2];// Convert to byte
				}
				else bData = new byte[m_BufferSize];

				try
				{
					m_AudioRecord.startRecording();
				}
				catch (Throwable th)
				{
					Logger.e(LOG_TAG,"m_AudioRecord.startRecording "+th.toString());
					// If recording cannot start, the thread ends without calling Stop, leaving
					// release to the UI thread's Stop call in stopRecording.
					return;
				}

				if (recorderLayout != null) recorderLayout.setSoundChannels(m_Channels);

				while (runAudioThread)
				{
					int bufferReadResult = 0;
					try
					{
						if (m_BytePerSample == 2) bufferReadResult = m_AudioRecord.read(sData, 0, m_BufferSize / m_BytePerSample);
						else bufferReadResult = m_AudioRecord.read(bData, 0, m_BufferSize);
					}
					catch (Throwable th)
					{
						Logger.v(LOG_TAG,"m_AudioRecord.read "+th.toString());
					}
					// Zero or negative read results, such as errors, skip metering and sending for
					// that pass.
					if (bufferReadResult > 0)
					{
						// Read once: finishBroadcast clears recorderLayout on the UI thread while this loop runs.
						final YoutubeRecorderLiveFrame layout = recorderLayout;
						if (layout != null) layout.setSoundLevel(m_BytePerSample == 2 ? YoutubeSoundMeter.getAmplitudeShort(bufferReadResult, sData) : YoutubeSoundMeter.getAmplitudeByte(bufferReadResult, bData));
						// The meter updates even before recording starts; samples reach the native
						// layer only while recording.
						if (recording)
						{
							byte[] b;
							if (m_BytePerSample == 2) b = Short2ByteConverted(sData, sDataBytes);
							else b = bData;
							// Muting sends silence of the same length, so the audio clock keeps
							// advancing.
							if (mIsMuted) Arrays.fill(b, (byte) 0);
							final int r = CameraRTMPJni.ToCpp_RTMPRecordSamples(b, b.length);
							// The clock only advances when the native layer accepted the buffer
							// and is ready, so video timestamps start from zero at readiness.
							if (r!=-1 && m_jniReady) mAudioSamplesCounter++;
						}
					}
				}
			}
			Logger.v(LOG_TAG,"AudioThread Finished, release m_AudioRecord");
			Stop();
		}

		// The UI thread and the audio thread both call it; the second call finds m_AudioRecord null.
		public synchronized void Stop()
		{
			if (m_AudioRecord != null)
			{
				try
				{
					m_AudioRecord.stop();
				}
				catch (Throwable ex)
				{
					
				}
				try
				{
					if (m_NoiseSuppressor!=null) m_NoiseSuppressor.release();
				}
				catch (Throwable ex)
				{
					
				}
				finally
				{
					m_NoiseSuppressor = null;
				}
				try
				{
					if (m_AcousticEchoCanceler!=null) m_AcousticEchoCanceler.release();
				}
				catch (Throwable ex)
				{
					
				}
				finally
				{
					m_AcousticEchoCanceler = null;
				}
				try
				{
					if (m_AutomaticGainControl!=null) m_AutomaticGainControl.release();
				}
				catch (Throwable ex)
				{
					
				}
				finally
				{
					m_AutomaticGainControl = null;
				}
				try
				{
					m_AudioRecord.release();
				}
				catch (Throwable ex)
				{
					
				}
				finally
				{
					m_AudioRecord = null;
				}
				Logger.v(LOG_TAG,"m_AudioRecord released");
			}
		}

		/**
		 * Packs each sample as little-endian bytes after halving it; for example 20000 becomes
		 * 10000 = 0x2710, stored as 0x10 then 0x27. When muted the array is returned as it is
		 * because the caller zero-fills it.
		 */
		private byte[] Short2ByteConverted(short[] sData, byte[] sDataBytes)
		{
			final int shortArrSize = sData.length;
			if (mIsMuted) return sDataBytes;
			for (int i = 0; i < shortArrSize; i++)
			{
				final int index = (i << 1);
				final short data = (short) (sData[i] / 2);
				sDataBytes[index] = (byte) (data & 0xFF);
				sDataBytes[index + 1] = (byte) (data >> 8);
			}
			return sDataBytes;
		}
	}
	
	/**
	 * Scales the surface to cover the screen at the preview's aspect ratio, cropping the overflow:
	 * a 1920x1080 screen with a 4:3 preview keeps width 1920 and gets height 1920 / 1.333 = 1440,
	 * centred.
	 */
	private FrameLayout.LayoutParams getSurfaceSize()
	{
		final Point pt = SystemUtils.getScreenSize(this);
		int h = pt.y;
		int w = pt.x;
		float rate = (float)imageWidth / imageHeight;
		if (w < (h*rate)) w = (int)(h*rate);
		else h = (int)(w/rate);
		final FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(w, h);
		layoutParam.gravity = Gravity.CENTER;
		return layoutParam;
	}
	
	/**
	 * Ignores a request for the camera already in use, and does nothing without a front camera or
	 * an open device.
	 */
	private void changeCamera(boolean isBackCamera)
	{
		if ((mIsBackCamera && isBackCamera) || (!mIsBackCamera && !isBackCamera)) return;
		if (cameraDevice!=null && m_HaveFrontCamera)
		{
			mIsBackCamera = isBackCamera;
			cameraRenew();
			updateZoomLevel();
		}
	}

	/**
	 * Full teardown in the order view callbacks, device, view, then initPreview opens the camera
	 * chosen by mIsBackCamera.
	 */
	private void cameraRenew()
	{
		if (cameraView!=null) cameraView.ReleaseCamera();
		if (cameraDevice!=null)
		{
			cameraDevice.release();
			cameraDevice = null;
		}
		if (cameraView!=null)
		{
			topLayout.removeView(cameraView);
			cameraView = null;
		}
		initPreview();
	}

	/**
	 * Opens and configures the camera if none is open, then adds a new CameraView at the bottom of
	 * the layout and refreshes the state of every control frame.
	 */
	private void initPreview()
	{
  		if (cameraDevice==null)
  		{
	  		try
	  		{
	  			// With more than one camera the chosen one is opened by id and given the computed
	  			// display orientation; otherwise the default camera opens with no orientation
	  			// change.
	  			if (m_HaveFrontCamera)
				{
	  				cameraDevice = Camera.open(m_CameraID[ mIsBackCamera ? 0 : 1 ]);
					setCameraDisplayOrientation(m_CameraID[ mIsBackCamera ? 0 : 1 ], cameraDevice);
				}
				else cameraDevice = Camera.open();
		  		
			}
			catch (Throwable ex)
			{
				mUIHandler.postDelayed(mFatalErrorTask, 50);
				return;
			}
			
	  		Camera.Parameters p = null;
	  		try
			{
	  			p = cameraDevice.getParameters();
	  			mDefaultFocusMode = p.getFocusMode();
				// Video stabilisation is switched on where supported, in the same parameter batch
				// as zoom, exposure and frame rate.
				if (p.isVideoStabilizationSupported())
				{
					if (p.getVideoStabilization()==false) p.setVideoStabilization(true);
				}
				setupZoom(p);
				setupLight(p);
				p.setPreviewFrameRate(frameRate);
				cameraDevice.setParameters(p);
			}
			catch (Throwable ex)
			{
				Logger.e2(LOG_TAG, "Error 1:"+ex.getMessage());
			}
			try
			{
				p = cameraDevice.getParameters();
				// The fps range is in thousandths, so 30 fps asks for a fixed 30000 to 30000
				// range; it is applied separately so a rejected range does not undo the settings
				// above.
				p.setPreviewFpsRange(frameRate * 1000, frameRate * 1000);
				cameraDevice.setParameters(p);
			}
			catch (Throwable ex)
			{
				Logger.e2(LOG_TAG, "Error 2:"+ex.getMessage());
			}
			try
			{
				p = cameraDevice.getParameters();
				// The camera's reported rate replaces the static frameRate, which later sets the
				// queue capacity, GOP and timestamps.
				frameRate = p.getPreviewFrameRate();
			}
			catch (Throwable ex)
			{
				Logger.e2(LOG_TAG, "Error 3:"+ex.getMessage());
			}
			Logger.i(TAG, "FPS " + frameRate);
			titleDurationFrames = (titleDuration * frameRate);
	  		// YV12 preview is requested only when the encoder settings do not ask for NV12 but do
	  		// ask for YV12.
	  		if (!YoutubeOMXRecorder.UseNV12FormatInOMX(this) && YoutubeOMXRecorder.UseYV12FormatInOMX(this))
	  		{
	  			try
  				{
	  				p = cameraDevice.getParameters();
	  				p.setPreviewFormat(ImageFormat.YV12);
	  				cameraDevice.setParameters(p);
	  				// Fall back to NV12 if the camera stops answering after the YV12 switch
	  				mUIHandler.postDelayed(new Runnable()
	  				{
	  					@Override
	  					public void run()
	  					{
	  						try
							{
		  						cameraDevice.getParameters();
							}
		  					catch (Throwable t)
		  					{
		  						YoutubeOMXRecorder.SetUseNV12FormatInOMX(YoutubeRecordActivity.this, true);
		  						YoutubeOMXRecorder.SetUseYV12FormatInOMX(YoutubeRecordActivity.this, false);
							}
	  					}
	  				}, 200);
	  			}
	  			catch (Throwable ex1)
	  			{
	  				Logger.e2(LOG_TAG, "Error set prview pic format:"+ex1.getMessage());
	  			}
	  		}
	  		// A newly opened camera starts with no effect, and the filter list is rebuilt for its
	  		// capabilities.
	  		resetEffect();
	  		YoutubeRecorderLiveFrame.setFiltersList(getApplicationContext(), cameraDevice, false, recorderLayout);
  		}
  		Logger.i(LOG_TAG, "camera open");
		cameraView = new CameraView(this, cameraDevice);
		// A camera reopened mid-broadcast gets the frame callback back at once so the stream
		// continues.
		if (recording) cameraView.startRecording();
		FrameLayout.LayoutParams layoutParam =  getSurfaceSize();	  
	   	try
	   	{
	   		// Index 0 keeps overlays above the camera surface.
	   		topLayout.addView(cameraView, 0, layoutParam);
	   	}
	   	catch (Throwable t)
	   	{
	   	}
  		// A new camera starts with the torch off, so the flag is reset before the controls read
  		// it.
  		mIsFlashOn = false;
    	// Each refresh runs in its own try so one failing control does not stop the others.
    	if (recorderLayout!=null)
		{
			try
			{
				recorderLayout.setCameraState();
			}
			catch (Throwable t)
			{
			}
			try
			{
				recorderLayout.setMicState();
			}
			catch (Throwable t)
			{
			}
			try
			{
				recorderLayout.setFlashState();
			}
			catch (Throwable t)
			{
			}
			try
			{
				recorderLayout.setFocusState();
			}
			catch (Throwable t)
			{
			}
			try
			{
				recorderLayout.setLightState();
			}
			catch (Throwable t)
			{
			}
		}	    	
    	if (preRecorderLayout!=null)
		{
			try
			{
				preRecorderLayout.setCameraState();
			}
			catch (Throwable t)
			{
			}
			try
			{
				preRecorderLayout.setMicState();
			}
			catch (Throwable t)
			{
			}
			try
			{
				preRecorderLayout.setFlashState();
			}
			catch (Throwable t)
			{
			}
			try
			{
				preRecorderLayout.setFocusState();
			}
			catch (Throwable t)
			{
			}
			try
			{
				preRecorderLayout.setLightState();
			}
			catch (Throwable t)
			{
			}
		}
   		Logger.i(LOG_TAG, "camera preview start: OK");
	}

    /**
     * Uses the same formula as Init's m_CameraDisplayOrientation: back 90 gives 0, front 270 gives 0.
     * Errors are ignored and leave the default orientation.
     */
    public static void setCameraDisplayOrientation(int cameraId, android.hardware.Camera camera)
    {
		try
		{
	        android.hardware.Camera.CameraInfo info = new android.hardware.Camera.CameraInfo();
	        android.hardware.Camera.getCameraInfo(cameraId, info);
	        int result;
	        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
	        {
	            result = (info.orientation + 90) % 360;
	            result = (360 - result) % 360;
	        }
	        else result = (info.orientation - 90 + 360) % 360;
	        camera.setDisplayOrientation(result);
	    }
	    catch (Throwable ignored)
	    {
	    }
    }
    
	/**
	 * Sets the effect name to "none" and applies it to the camera through setCurrentEffect.
	 */
	private void resetEffect()
	{
		mCurrentEffect = "none";
		mActivityInterface.setCurrentEffect(mCurrentEffect);
	}
	
	/**
	 * Probes the microphone, configures the native RTMP muxer, and creates the audio and video
	 * threads without starting them; returns false when no microphone configuration works.
	 */
	private boolean initRecorder()
	{
		Logger.w(LOG_TAG, "init recorder");
		// The stream name is the stream key, so only the server part is logged
		final String ffmpegUrl = ffmpeg_link_rtmp[0];
		Logger.i(LOG_TAG, "ffmpeg_url: " + (ffmpegUrl == null ? null : ffmpegUrl.substring(0, ffmpegUrl.lastIndexOf('/') + 1)));
		audioRecordRunnable = new AudioRecordRunnable();
		if  (m_AudioRecord == null) return false;
		else
		{

			// Passes codec width for both size pairs, both RTMP targets, FLV format, bitrate, a
			// GOP of frameRate * GOP_INTERVAL frames, the frame rate, the audio layout and a
			// 16-bit flag.
			final SParamRTMP params = new SParamRTMP(finalCodecImageWidth, finalImageHeight, finalCodecImageWidth, finalImageHeight, -1,
				ffmpeg_link_rtmp[0], // URL
				ffmpeg_link_rtmp[1], // URL2
				"flv", // "flv" format
				videoBitrate, // Bitrate
				frameRate * SParamRTMP.GOP_INTERVAL, //GOP
				28,
				frameRate, //FRAMERATE
				m_Channels, // channels
				64000,
				m_SampleAudioRateInHz, 0,
				m_CurrentAudioFormat == AudioFormat.ENCODING_PCM_16BIT ? 1 : 0);
			final boolean dbg_enable = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(YoutubeRecorderSetupFrame.DEBUG_SETTING_KEY, false);
			CameraRTMPJni.ToCpp_SetDebugEnable(dbg_enable ? 1 : 0);
			// Cleared before init because the native layer may report readiness during
			// ToCpp_InitRTMPMuxing or later through OnJniCallback.
			m_jniReady = false;
			CameraRTMPJni.ToCpp_InitRTMPMuxing(params.GetByteAray());
			// An existing video runnable is reused; stopRecording clears it once it has been told
			// to stop.
			if (videoRecordRunnable == null) videoRecordRunnable = new VideoRecordRunnable(cameraView.GetStartY(), cameraView.GetStartVU());
			// Covers readiness that arrived during init, before the video runnable existed to be
			// told.
			if (m_jniReady) videoRecordRunnable.SetJniReady(true);
			Logger.i(LOG_TAG,"recorder initialize success");

			audioThread = new Thread(audioRecordRunnable);
			runAudioThread = true;
			videoThread = new Thread(videoRecordRunnable);
			return true;
		}
	}

	/**
	 * Runs on a background task: recording is set before the threads start because the video loop
	 * exits at once while it is false.
	 */
	private boolean startRecording()
	{
		try
		{
			if (initRecorder())
			{
				recording = true;
				audioThread.start();
				videoThread.start();
				// Starts the status polling loop that leads to test and activation.
				mUIHandler.postDelayed(mCheckStreamStatusTask, 250);

				return true;
			}
		}
		catch (Throwable ex)
		{
			Logger.e2(LOG_TAG, "startRecording EXCEPTION " + ex.toString());
			recording = false;
		}
		return false;
	}

	private final Runnable			mStopRecordingTask = new Runnable()
	{
		@Override
		public void run()
		{
			stopRecording();
		}
	};

	/**
	 * Stops audio first and waits for its thread, then sends the stop packet to the video thread,
	 * whose exit calls OnVideoFinished; without a running video thread OnVideoFinished is called
	 * here.
	 */
	public void stopRecording()
	{
		runAudioThread = false;
		if (audioThread != null)
		{
			try
			{	
				// Stop is synchronised and idempotent, so calling it here while the audio thread
				// also calls it is harmless.
				if (audioRecordRunnable!=null) audioRecordRunnable.Stop();
			}
			catch (Throwable th)
			{
			}
			try
			{	
				// Blocks the calling thread until the audio loop sees runAudioThread false and
				// exits.
				audioThread.join();
			}
			catch (Throwable th)
			{
				Logger.e2(LOG_TAG,"stopRecording audioThread.join() EXCEPTION " + th.toString());
			}
		}
		audioRecordRunnable = null;
		audioThread = null;
		if (videoRecordRunnable != null && recording)
		{
			recording = false;
			Logger.v(LOG_TAG, "Finishing recording, calling stop and release on recorder");
			videoRecordRunnable.StopRecord();
			videoRecordRunnable = null;
		}
		else
		{
			recording = false;
			OnVideoFinished();
		}
	}

	/**
	 * Runs at most once per broadcast; it drops every pending UI task, including status and
	 * comment polls, then finishes or deletes the broadcast depending on whether it went live.
	 */
	public void OnVideoFinished()
	{
		if (!mVideoFinished)
		{
			mVideoFinished = true;
			clearUIQueue();
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Without a stream object there is nothing to close remotely, so broadcastDone
					// is called directly to end or restart.
					if (mYoutube == null)
					{
						mYoutubeInterface.broadcastDone();
						return;
					}
					if (mYoutubeBroadcastStarted) mYoutube.finishBroadcast();
					else mYoutube.deleteBroadcast();
				}
			});
		}
	}

	/**
	 * True once finishBroadcast has run or the activity is finishing; most stream callbacks return
	 * early when it is true.
	 */
	private boolean isClosing()
	{
		return mClosing || isFinishing();
	}

	private boolean	mClosing = false;
	
	/**
	 * Starts closing: cancels pending stream work, removes both control frames, shows a closing or
	 * finishing message, and stops recording 50 ms later.
	 */
	private void finishBroadcast()
	{
		mClosing = true;
		if (mYoutube != null) mYoutube.setCanceled(true);
		if (recorderLayout != null)
		{
			SystemUtils.removeFromParent(recorderLayout);
			recorderLayout = null;
		}
	
		closeSetupControls();

		// Without a status frame the layout was never built, so the activity simply finishes.
		if (statusLayout == null)
		{
			finish();
			return;
		}
		statusLayout.show(true, false, getString(mYoutubeBroadcastStarted ? R.string.youtube_finishing : R.string.youtube_closing));
		clearUIQueue();
		// Runs stopRecording 50 ms later on the calling thread's looper; its join on the audio
		// thread then blocks that thread until audio capture ends.
		new Handler().postDelayed(mStopRecordingTask, 50);
	}

	/**
	 * Clears every pending task on the UI handler, including repeated system UI hiding and all
	 * polls.
	 */
	private void clearUIQueue()
	{
		try
		{
			mUIHandler.removeCallbacksAndMessages(null);
		}
		catch (Throwable ex)
		{
		}
	}

	/**
	 * Asks before closing; ignored once closing has started.
	 */
	private synchronized void confirmExit()
	{
		if (mClosing) return;
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		final int closeLabelRes = R.string.close;
		final int stopConfirmRes = R.string.broadcast_stop_confirmation;
		final boolean isYoutubeInstalled = false;
		if (isYoutubeInstalled && !mYoutubeBroadcastStarted)
		{
			alertDialogBuilder.setCancelable(false).setTitle(R.string.youtube_app_name).setMessage(mYoutubeBroadcastStarted ? stopConfirmRes : R.string.broadcast_cancel_confirmation);
			alertDialogBuilder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) { } });
			alertDialogBuilder.setNegativeButton(closeLabelRes, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) { finishBroadcast(); } });
			alertDialogBuilder.setPositiveButton(R.string.close_and_youtube, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					mStartYoutubeAppOnFinish = true;
					finishBroadcast();
				}
			});
		}
		else
		{
			// No dismisses the dialog; the positive button, labelled yes when live and close
			// otherwise, calls finishBroadcast.
			alertDialogBuilder.setCancelable(false).setTitle(R.string.youtube_app_name).setMessage(mYoutubeBroadcastStarted ? stopConfirmRes : R.string.broadcast_cancel_confirmation);
			alertDialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) { } });
			alertDialogBuilder.setPositiveButton(mYoutubeBroadcastStarted ? android.R.string.yes : closeLabelRes, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) { finishBroadcast(); } });
		}

		AlertDialog alertDialog = alertDialogBuilder.create();
		AppUtils.showDialog(this, alertDialog);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) closeSystemUIDelayed();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back and volume keys can reveal the system bars, so hiding is scheduled again; volume
		// keys then go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) closeSystemUIDelayed();
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// The live frame gets the first chance to consume back, such as for closing one of its
			// panels.
			if (recorderLayout != null && recorderLayout.handleBack()) return true;
			confirmExit();
            return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
	/**
	 * The live controls, the setup controls and the status frame; at most one of the first two is
	 * on screen, and each is null when removed.
	 */
	private YoutubeRecorderLiveFrame	recorderLayout;
	private YoutubeRecorderSetupFrame	preRecorderLayout;
	private YoutubeRecorderStatusFrame	statusLayout;


	/**
	 * Set by the native callback, possibly on a native thread, and read by the audio thread, hence
	 * volatile.
	 */
	private volatile boolean				m_jniReady = false;
	/**
	 * err 1 marks the muxer ready and tells the video runnable; err -1 shows an error on the UI
	 * thread and returns 1; any other code is ignored.
	 */
	@Override
	public int OnJniCallback(final int err, final int exterr, byte[] params)
	{
		if (err == 1)
		{
			m_jniReady = true;
			if (videoRecordRunnable!=null) videoRecordRunnable.SetJniReady(true);
			return 0;
		}
		if (err == -1)
		{
			mUIHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (isClosing()) return;
					// Extended codes -5 and -32 show the generic connection error, any other code
					// is shown as "Error" with its number.
					if (-5 == exterr || -32 == exterr) fatalError(R.string.connection_error);
					else fatalError(String.format("Error %d", exterr));
				}
			});
			return 1;
		}
		return 0;
	}


	/**
	 * The callbacks the setup, live and status frames use to query and change camera, audio and
	 * broadcast settings.
	 */
	private final IYoutubeRecordActivity	mActivityInterface = new IYoutubeRecordActivity()
	{
		@Override
		public boolean isFullVersion()
		{
			return mFullVersion;
		}

		@Override
		public void activityStarted()
		{
			// Marks that the next pause comes from our own launch, so onPause keeps the broadcast
			// alive.
			mLaunchedExternalActivity = true;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void showInfo()
		{
			// Shows device, camera orientation and rotation details in a dialog; failures are
			// ignored.
			try
			{
				final String model = Build.MODEL.toLowerCase();
				final String manufacturer = Build.MANUFACTURER.toLowerCase();

				String messageStr = "Build 1.2.11448(" + DateFormat.getDateTimeInstance().format(1468998068049L) + ")" +
						"\n\r\nAndroid version " + Build.VERSION.SDK_INT +
						"\r\nDevice manufacturer " + manufacturer +
						"\r\nDevice model " +model +
				 		"\n\r\nOMXConversion " + YoutubeOMXRecorder.getOMXConversion(YoutubeRecordActivity.this) +
			 		     "\r\nCamera Orientation back "+m_CameraOrientation[0]+"("+m_CameraDisplayOrientation[0]+")"+", front "+m_CameraOrientation[1]+"("+m_CameraDisplayOrientation[1]+")" +
						"\r\nCamera Rotation back "+m_CameraApplyRotation[0]+", front "+m_CameraApplyRotation[1];
			
				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(YoutubeRecordActivity.this);
				alertDialogBuilder.setCancelable(false).setTitle(R.string.youtube_app_name).setMessage(messageStr).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
	
					}
				});
				final AlertDialog alertDialog = alertDialogBuilder.create();
				AppUtils.showDialog(YoutubeRecordActivity.this, alertDialog);
			}
			catch (Throwable ex)
			{
				
			}
		}

		@Override
		public boolean isLightEnabled()
		{
			return mIsLightEnabled;
		}

		@Override
		public boolean isLightMultiLevel()
		{
			return mIsLightMultiLevel;
		}

		@Override
		public boolean isLightOn()
		{
			return mIsLightOn;
		}

		// true selects zero compensation and false the maximum compensation of 1.5 EV, both
		// snapped to the camera's step by setBestExposure.
		@Override
		public void setLight(boolean newVal)
		{
			try
			{
				final Camera.Parameters p = cameraDevice.getParameters();
				setBestExposure(p, newVal ? 0f : MAX_EXPOSURE_COMPENSATION);
				cameraDevice.setParameters(p);
				mIsLightOn = newVal;
			}
			catch (Throwable th)
			{
				Logger.e("setExposure", "EXCEPTION " + th.toString());
			}
		}

		@Override
		public int getLightLevel()
		{
			return mLightLevel;
		}

		@Override
		public void setLightLevel(int level)
		{
			setExposure(level);
		}

		@Override
		public ArrayList<Point> getCurrentResolutions()
		{
			return m_SharedResolution;
		}

		// Cameras that report a non-empty "hw-effect-supported" value get the "hw-effect" key;
		// others use the standard colour effect.
		@Override
		public void setCurrentEffect(String effectName)
		{
			mCurrentEffect  = effectName;
			try
			{
				final Camera.Parameters myParameters = cameraDevice.getParameters();
				final String hwEffect = myParameters.get("hw-effect-supported");
				if (!TextUtils.isEmpty(hwEffect)) myParameters.set("hw-effect", effectName);
				else myParameters.setColorEffect(effectName);
				cameraDevice.setParameters(myParameters);
			}
			catch (Throwable e)
			{
				Logger.e(LOG_TAG,"Error SetCurrentParams ",e);
			}
		}

		@Override
		public String getCurrentEffect()
		{
			return mCurrentEffect;
		}

		@Override
		public YoutubeLiveStreamBase.YoutubeVideoCategory getVideoCategory()
		{
			return mYoutube.getVideoCategory();
		}

		@Override
		public List<YoutubeLiveStreamBase.YoutubeVideoCategory> getVideoCategories()
		{
			return mYoutube.getVideoCategories();
		}

		// Marks the launch first so the pause it causes does not end the broadcast; a negative
		// request code starts without expecting a result.
		@Override
		public void activityForResult(Intent intent, int requestCode)
		{
			mLaunchedExternalActivity = true;
			if (requestCode>=0) startActivityForResult(intent, requestCode);
			else startActivity(intent);
			overridePendingTransition(0, 0);
		}

		@Override
		public void startActivityFailed()
		{
			mLaunchedExternalActivity = false;
		}

		// A quality change updates bitrate and size and rebuilds the camera before the stream is
		// updated; privacy and quality are passed to updateStream only when they changed, null
		// otherwise.
		@Override
		public void BroadcastSettings(boolean changePrivacy, String newPrivacy, boolean changeQuality, String newCdnFormat, boolean showProgress)
		{
			if (changeQuality)
			{
				final YoutubeLiveStreamBase.EncoderInfo newEnc = YoutubeLiveStream.getEncoderInfoFromCDN(newCdnFormat);
				if (newEnc != null)
				{
					videoBitrate = newEnc.videoBitrate;
					finalImageWidth = newEnc.videoWidth;
					finalImageHeight = newEnc.videoHeight;
					finalCodecImageWidth = (finalImageWidth + 15) & ~15;
					cameraRenew();
				}
			}
			if (showProgress) statusLayout.show(true,false, getString(R.string.youtube_updating));
			if (changePrivacy)
			{
				YoutubeApplication.getAnalytics().eventChangePrivacy(newPrivacy, !recording);
				changePrivacyToast(newPrivacy);
			}
			if (changeQuality)
			{
				YoutubeApplication.getAnalytics().eventChangeQuality(newCdnFormat);
			}
			mYoutube.updateStream(!changePrivacy ? null : newPrivacy, !changeQuality ? null : newCdnFormat);
		}

		// Deleting the broadcast leads to broadcastDone with closing false, which logs out and
		// opens account selection.
		@Override
		public void switchUser()
		{
			closeSetupControls();
			statusLayout.show(true, false, getString(R.string.youtube_closing));
			mYoutube.deleteBroadcast();
		}

		@Override
		public String getVideoTitle()
		{
			return mYoutube.getVideoTitle();
		}

		// Starts sending: installs the frame callback, shows the going-live message, and connects
		// the recorder on a background task.
		@Override
		public void BroadcastStart()
		{
			mBroadcastInitTime = System.currentTimeMillis();
			closeSetupControls();
			if (cameraView==null) initPreview();
			// initPreview has posted the fatal error when the camera did not open.
			if (cameraView==null) return;
			// Frames start flowing now, but AddFrame only queues them once the audio thread is
			// recording.
			cameraView.startRecording();
			statusLayout.show(true,true, getString(R.string.youtube_going_live));
			SystemUtils.startTask(new AsyncTask<Void,Void,Void>()
			{
				private boolean	connected = false;
				@Override
				protected Void doInBackground(Void... params)
				{
					connected = startRecording();
					return null;
				}
				@Override
				protected void onPostExecute(Void result)
				{
					if (!connected)
					{
						// A missing microphone configuration gets the audio error text; any other
						// failure is treated as a connection error.
						if (m_AudioRecord == null) fatalError(R.string.unsupported_audio_error);
						else fatalError(R.string.connection_error);
					}
				}
			});
		}

		@Override
		public void BroadcastCancel()
		{
			confirmExit();
		}

		// Renames and recategorises the broadcast; privacy is updated separately only when it
		// changed.
		@Override
		public void BroadcastRename(String VideoTitle, YoutubeLiveStreamBase.YoutubeVideoCategory videoCategory, boolean changePrivacy, String newPrivacy)
		{
			YoutubeApplication.getAnalytics().eventBroadcastRename(!recording);
			if (videoCategory!=null)
			{
				YoutubeApplication.getAnalytics().eventBroadcastCategory(videoCategory.mCategoryID, !recording);
			}
			mYoutube.renameBroadcast(VideoTitle, videoCategory);
			if (changePrivacy)
			{
				YoutubeApplication.getAnalytics().eventChangePrivacy(newPrivacy, !recording);
				changePrivacyToast(newPrivacy);
				mYoutube.updateStream(newPrivacy, null);
			}
		}

		@Override
		public boolean isFocusOn()
		{
			try
		    {
			    final Camera.Parameters parameters = cameraDevice.getParameters();
			    return parameters.getFocusMode().equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
			catch (Throwable e)
			{
				Logger.e(LOG_TAG,"Error isFocusOn ",e);
			}
			return false;
		}

		// Toggles between continuous-video focus and the mode the camera started with.
		@Override
		public void SwitchFocus()
		{
			try
			{
			    final Camera.Parameters parameters = cameraDevice.getParameters();
			    if (parameters.getFocusMode().equalsIgnoreCase(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) parameters.setFocusMode(mDefaultFocusMode);
			    else parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			    cameraDevice.setParameters(parameters);
			}
			catch (Throwable e)
			{
				Logger.e(LOG_TAG,"Error SwitchFocus ",e);
			}
		}

		@Override
		public boolean isFocusEnabled()
		{
			try
		    {
			    final Camera.Parameters parameters = cameraDevice.getParameters();
			    if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) return true;
			}
			catch (Throwable e)
			{
				Logger.e(LOG_TAG,"Error isFocusEnabled ",e);
			}
			return false;
		}

		@Override
		public boolean cameraSwitchEnabled()
		{
			return m_HaveFrontCamera;
		}

		@Override
		public boolean isBackCamera()
		{
			return mIsBackCamera;
		}

		// Switches the camera and, while recording, tells the live frame whether the new camera is
		// rotated.
		@Override
		public void SwitchCamera()
		{
			YoutubeApplication.getAnalytics().eventCameraSwitched(!recording);
			changeCamera(!mIsBackCamera);
			// After the switch, landing on the back camera resets the flash flag.
			if (mIsBackCamera) mIsFlashOn = false;
			if (recording && recorderLayout!=null) recorderLayout.setCameraRotation(applyRotation()==0?false:true);
		}

		@Override
		public boolean isZooming()
		{
			return mIsZooming;
		}

		@Override
		public boolean isMuted()
		{
			return mIsMuted;
		}

		// Only the flag changes; the audio thread reads it and sends silence while it is set.
		@Override
		public void SwitchSound()
		{
			YoutubeApplication.getAnalytics().eventMuteSwitched(!recording);
			mIsMuted = !mIsMuted;
		}

		@Override
		public boolean isFlashOn()
		{
			return mIsFlashOn;
		}

		// Turns the torch on or off by setting the opposite of the current flag.
		@Override
		public void SwitchFlash()
		{
			YoutubeApplication.getAnalytics().eventFlashSwitched(!recording);
		    if (cameraDevice != null)
			{
				try
				{
					final Camera.Parameters p = cameraDevice.getParameters();
					p.setFlashMode(mIsFlashOn ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
					cameraDevice.setParameters(p);
					// Turning off sets off, then torch, then off again in three separate parameter
					// writes before the flag flips.
					if (mIsFlashOn)
					{
						p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						cameraDevice.setParameters(p);
						p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						cameraDevice.setParameters(p);
					}
					mIsFlashOn = !mIsFlashOn;
			    }
				catch	(Throwable ex)
				{
					// On failure the flag is re-read from the camera's flash mode, with torch or
					// on counted as on.
					try
					{
						String s_mode = cameraDevice.getParameters().getFlashMode();
						mIsFlashOn = (s_mode!=null&&(s_mode.equals(Camera.Parameters.FLASH_MODE_TORCH)||s_mode.equals(Camera.Parameters.FLASH_MODE_ON)));
					}
					catch (Throwable ex1)
					{
						
					}
					Logger.e("CamParams", "flashLightOn", ex);
				}
			}
		}
	};
	
	/**
	 * Only private and unlisted get a toast; any other value shows nothing.
	 */
	private void changePrivacyToast(String newPrivacy)
	{
		try
		{
			if (newPrivacy.equalsIgnoreCase("private"))
			{
				AppUtils.showToast(YoutubeRecordActivity.this, R.string.private_toast, Toast.LENGTH_LONG, R.drawable.youtube_ic_lock_outline, Gravity.CENTER);
			}
			else if (newPrivacy.equalsIgnoreCase("unlisted"))
			{
				AppUtils.showToast(YoutubeRecordActivity.this, R.string.unlisted_toast, Toast.LENGTH_LONG, R.drawable.youtube_ic_lock_open, Gravity.CENTER);
			}
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * Replaces the status frame with the live controls when the broadcast goes live, and records
	 * how long going live took.
	 */
	private void showLiveControls()
	{
		if (recorderLayout == null)
		{
			statusLayout.hide();
			closeSystemUIDelayed();
			final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			recorderLayout = (YoutubeRecorderLiveFrame) inflater.inflate(R.layout.youtube_recorder_live, topLayout, false);
			// Shows the stream diagnostics immediately and starts their 10 second refresh.
			if (videoRecordRunnable!=null) videoRecordRunnable.sendStreamUpdate();
			recorderLayout.setListener(mActivityInterface);
			recorderLayout.initCtrls();
			recorderLayout.setStreamURL(mYoutube.getYoutubeLink());

			FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			layoutParam.gravity = Gravity.CENTER;
			try
			{
				topLayout.addView(recorderLayout, layoutParam);
			}
			catch (Throwable t)
			{
			}
			recorderLayout.setSoundChannels(m_Channels);
			recorderLayout.setCameraRotation(applyRotation()==0?false:true);
			addZoomGesture(recorderLayout);
			updateZoomLevel();
			// Start time minus BroadcastStart time is the going-live duration sent to analytics;
			// the init time is then cleared.
			mBroadcastStartTime = System.currentTimeMillis();
			++mBroadcastsCreated;
			YoutubeApplication.getAnalytics().eventBroadcastStarted(mBroadcastStartTime - mBroadcastInitTime);
			mBroadcastInitTime = 0;
		}
	}
	
	private void closeSetupControls()
	{
		if (preRecorderLayout != null)
		{
			SystemUtils.removeFromParent(preRecorderLayout);
			preRecorderLayout = null;
		}
	}

	/**
	 * Shows the pre-broadcast controls above the camera surface, with the user and link when
	 * known.
	 */
	private void showSetupControls()
	{
		if (preRecorderLayout == null)
		{
			statusLayout.hide();
			closeSystemUIDelayed();
			final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			preRecorderLayout = (YoutubeRecorderSetupFrame) inflater.inflate(R.layout.youtube_recorder_before_live, topLayout, false);
			preRecorderLayout.setListener(mActivityInterface);
			preRecorderLayout.initCtrls();
			if (!TextUtils.isEmpty(mUserName)) preRecorderLayout.setUserInfo(mUserName, mUserAvatar);
			preRecorderLayout.setStreamURL(mYoutube.getYoutubeLink());

			FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			layoutParam.gravity = Gravity.CENTER;
			try
			{
				topLayout.addView(preRecorderLayout, 1, layoutParam);
			}
			catch (Throwable t)
			{
			}
			addZoomGesture(preRecorderLayout);
			updateZoomLevel();
		}
	}
	
	/**
	 * Builds the root container and status frame, opens the camera, then either attaches the
	 * status frame right away or shows a splash first; initYoutube runs after the status frame is
	 * attached.
	 */
	private void initLayout()
	{
		topLayout = new TopContainer(this);
		// Keeps the screen on while this layout is shown, alongside the wake lock.
		topLayout.setKeepScreenOn(true);
		topLayout.setFitsSystemWindows(true);
		topLayout.setClipToPadding(false);
		setContentView(topLayout);
		closeSystemUIDelayed();

		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		statusLayout = (YoutubeRecorderStatusFrame) inflater.inflate(R.layout.youtube_recorder_status, topLayout, false);
		statusLayout.setListener(mActivityInterface);
		statusLayout.initCtrls();
		statusLayout.show(true, false, getString(R.string.youtube_connecting));

		final FrameLayout.LayoutParams statusLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		
		statusLayoutParam.gravity = Gravity.CENTER;
		
		try
		{
			initPreview();
		}
		catch (Throwable ex)
		{
			mUIHandler.postDelayed(mFatalErrorTask, 50);
			return;
		}
		
		boolean showSplash = true;
		
		// A missing extras bundle throws here, leaving the splash on.
		try
		{
			Bundle params = getIntent().getExtras();
			showSplash = params.getBoolean(SHOW_SPLASH_KEY,true);
		}
		catch (Throwable ex)
		{
			
		}
		
		if (!showSplash)
		{
		  mUIHandler.post(new Runnable()
		  {
			@Override
			public void run()
			{
				try
				{
					topLayout.addView(statusLayout, statusLayoutParam);
				}
				catch (Throwable t)
				{
				}
				initYoutube();
			}
		  });
		}
		else
		{
		  final ImageView splashImg = new ImageView(this);
		  splashImg.setImageResource(R.drawable.youtube_splash);
		  splashImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
		  FrameLayout.LayoutParams splashLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		  splashLayoutParam.gravity = Gravity.CENTER;
		  topLayout.addView(splashImg, splashLayoutParam);
		  
		  final RobotoTextView splashText = new RobotoTextView(this);
		  splashText.setText(getString(R.string.version_str,"1.2.11448"));
		  splashText.setTextColor(Color.WHITE);
		  splashText.setVisibility(View.GONE);
		  FrameLayout.LayoutParams splashTextLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		  splashTextLayoutParam.gravity = (Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
   		  splashTextLayoutParam.bottomMargin = SystemUtils.pxFromDp(this, 10);
   		  topLayout.addView(splashText, splashTextLayoutParam);
		  
   		  final ImageView splashTextImg = new ImageView(this);
   		  splashTextImg.setImageResource(R.drawable.youtube_splash_text);
   		  splashTextImg.setScaleX(0);
   		  splashTextImg.setScaleY(0);
   		  FrameLayout.LayoutParams splashTextImageLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
   		  splashTextImageLayoutParam.gravity = Gravity.CENTER;
   		  topLayout.addView(splashTextImg, splashTextImageLayoutParam);
		  // The splash logo grows from 0 to 1.5 times over 1500 ms, settles to 1.0 over 500 ms,
		  // and then the version text appears.
		  mUIHandler.postDelayed(new Runnable()
		  {
			@Override
			public void run()
			{
			  splashTextImg.animate().scaleX(1.5f).scaleY(1.5f).setDuration(1500).withEndAction(new Runnable()
              {
                @Override
                public void run()
                {
                  splashTextImg.animate().scaleX(1.0f).scaleY(1.0f).setDuration(500).withEndAction(new Runnable()
                  {
                    @Override
		  		    public void run()
		  		    {
	                   splashText.setVisibility(View.VISIBLE);
	                }
                  });
		  		}
            });
			}
          }, 500);
		  // After 7 seconds the splash checks billing every 500 ms; once started it removes the
		  // splash, attaches the status frame and starts the stream setup.
		  mUIHandler.postDelayed(new Runnable()
		  {
			@Override
			public void run()
			{
				if (mBillingStarted==false) mUIHandler.postDelayed(this, 500);
				else
				{
					SystemUtils.removeFromParent(splashImg);
					SystemUtils.removeFromParent(splashTextImg);
					SystemUtils.removeFromParent(splashText);
					try
					{
						topLayout.addView(statusLayout, statusLayoutParam);
					}
					catch (Throwable t)
					{
					}
					initYoutube();
				}
			}
		  }, TimeUnit.SECONDS.toMillis(7));
		}
	}

    /**
     * Opens each camera in turn to read its preview sizes and returns the sizes present in both of
     * the first two lists, or null if either list is missing or nothing matches.
     */
    public static ArrayList<Point> SetSharedRezolution(Context context, int[] ids) 
    {
        ArrayList<Point> supportedSharedPreviewSizes = null;
        Camera.Size[][] supportedPreviewSizes = new Camera.Size[][] { null,null };
        for (int i=0;i<ids.length;++i)
        {
        	Camera cam = null;
        	try
        	{
        		cam = Camera.open(ids[i]);
                Camera.Parameters p = cam.getParameters();
                if (p!=null)
                {
                	final List<Camera.Size> psizes = p.getSupportedPreviewSizes();
                	if (psizes!=null)
                    {
        			  supportedPreviewSizes[i] = new Camera.Size[psizes.size()];
        			  psizes.toArray(supportedPreviewSizes[i]);
                    }
                }
	        }
	        catch (Throwable ex)
	        {
	        	
	        }
            finally
            {
            	// Each camera is released before the next is opened, since the shown code never
            	// holds two open at once.
            	if (cam!=null) try { cam.release(); } catch (Throwable ex) {}
            }
        }
        if (supportedPreviewSizes[0]!=null && supportedPreviewSizes[1]!=null)
        {
        	final ArrayList<Point> sharedSizes = new ArrayList<Point>();
	        for (int i=0;i<supportedPreviewSizes[0].length;++i)
	        {
	        	final Camera.Size s1 = supportedPreviewSizes[0][i];
	        	for (int j=0;j<supportedPreviewSizes[1].length;++j)
	        	{
	        		// Camera.Size equality compares width and height, so a pair is kept when both
	        		// cameras list the same dimensions.
	        		if (supportedPreviewSizes[1][j].equals(s1)) sharedSizes.add(new Point(s1.width,s1.height));
	        	}
	        }
	        supportedSharedPreviewSizes = sharedSizes.isEmpty() ? null : sharedSizes;
        }
        return supportedSharedPreviewSizes;
	}
    
	/**
	 * Finds the back and front camera ids when there are at least two cameras and returns their
	 * shared preview sizes; with one camera or any failure it returns null.
	 */
	public static ArrayList<Point>	initResolution(Context context)
	{
        ArrayList<Point> sharedSizes = null;
		final int cameraCount = Camera.getNumberOfCameras();
		if (cameraCount > 1)
		{
			try
			{
	         	final int [] ids = new int[cameraCount];
	         	CameraInfo info = new CameraInfo();
				for (int cameraId = 0; cameraId < cameraCount; cameraId++)
				{
					Camera.getCameraInfo(cameraId, info);
					if (info.facing == CameraInfo.CAMERA_FACING_BACK)
					{
						ids[0] = cameraId;
					}
					else if (info.facing == CameraInfo.CAMERA_FACING_FRONT)
					{
						ids[1] = cameraId;
					}
				}
				sharedSizes =  SetSharedRezolution(context, ids);
			}
			catch (Throwable ex)
			{
				
			}
		}
		return sharedSizes;
	}
	
	//Filters
	private String mCurrentEffect = Camera.Parameters.EFFECT_NONE;

	/**
	 * Bounds in EV for the light toggle; setLight uses the maximum for off.
	 */
	private static final float MAX_EXPOSURE_COMPENSATION = 1.5f;
	private static final float MIN_EXPOSURE_COMPENSATION = 0.0f;

	/**
	 * Zoom state from the camera: mZoomRatios holds the ratio for each index in hundredths, so 100
	 * is 1x.
	 */
	private int							mZoomMax = 0;
	private int							mZoomCurrent = 0;
	private List<Integer>				mZoomRatios = null;
	private ScaleGestureDetector 		mScaleDetector = null;
	private boolean						mIsZooming = false;
	private boolean						mIsLightEnabled = false;
	private boolean						mIsLightMultiLevel = false;
	private boolean						mIsLightOn = false;
	private int							mLightLevel = 0;
	/**
	 * Which camera is in use; it picks the index into every per-camera array.
	 */
	private boolean						mIsBackCamera = true;
	private boolean						mIsMuted = false;
	private boolean						mIsFlashOn = false;
	
	
	/**
	 * Exposure step in EV and the index range the camera accepts; both indices zero means no
	 * compensation support.
	 */
	private float						mExposureStep;
	private int							mMinExposureIndex;
	private int							mMaxExposureIndex;
	
	/**
	 * Converts pinch gestures into zoom index steps that change the ratio by at least 0.1x.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		/**
		 * Running product of scale factors, compared with its previous value only to choose the
		 * zoom direction.
		 */
		float			saveScale = 1;

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector)
		{
			if (mZoomSupported) mIsZooming = true;
			return mZoomSupported;
		}
		@Override
		public void onScaleEnd(ScaleGestureDetector detector)
		{
			mIsZooming = false;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			if (!mZoomSupported) return false;
			final float origScale = saveScale;
			saveScale *= detector.getScaleFactor();
			final int oldZoom = mZoomCurrent;
			final int zoomStep = saveScale < origScale ? -1 : 1;
			final int oldZoomLevel = mZoomRatios.get(mZoomCurrent);
			// Step the zoom index until the ratio changes noticeably or the range ends
			for (;;)
			{
				if ((mZoomCurrent+zoomStep)<=mZoomMax && (mZoomCurrent+zoomStep)>=0)
				{
					mZoomCurrent += zoomStep;
					final int newZoomLevel = mZoomRatios.get(mZoomCurrent);
					// Example ratios 100, 102, 105, 110 starting at index 0 zooming in: 102 and
					// 105 differ by less than 10, so the index moves on to 3.
					if (Math.abs(newZoomLevel - oldZoomLevel) >=10 ) break;
				}
				else break;
			}
			// When the index could not move, the camera is left untouched.
			if (oldZoom==mZoomCurrent) return true;
			try
			{
				final Camera.Parameters p = cameraDevice.getParameters();
				p.setZoom(mZoomCurrent);
				cameraDevice.setParameters(p);
				updateZoomLevel();
			}
			catch (Throwable th)
			{
				Logger.e("ZOOM", "EXCEPTION " + th.toString());
			}
			return true;
		}
	}
	
	/**
	 * Sends the current ratio to whichever control frames are shown, defaulting to 100 when zoom
	 * is not available.
	 */
	private void updateZoomLevel()
	{
		int zoomLevel = 100;
		try
		{
			if (mZoomRatios!=null) zoomLevel = mZoomRatios.get(mZoomCurrent);
		}
		catch (Throwable th)
		{
		}
		try
		{
			if (recorderLayout != null) recorderLayout.setZoomLevel(zoomLevel);
			if (preRecorderLayout != null) preRecorderLayout.setZoomLevel(zoomLevel);
		}
		catch (Throwable th)
		{
		}
	}
	
	/**
	 * Routes touches to the pinch detector and turns a touch that did not zoom into a click, so
	 * the frame's tap handling still works.
	 */
	private void addZoomGesture(View v)
	{
		if (!mZoomSupported) return;
		v.setOnTouchListener(new View.OnTouchListener()
		{
			private boolean mWasZooming = false;
			@Override
			public boolean onTouch(View v, MotionEvent ev)
			{
				try
				{
					if (mScaleDetector!=null)
					{
						mScaleDetector.onTouchEvent(ev);
						boolean sendClick = false;
						final int action = ev.getActionMasked();
			            switch (action)
			            {
			                case MotionEvent.ACTION_DOWN:
			                	mWasZooming = false;
			                    break;
			                case MotionEvent.ACTION_UP:
			                	// A tap is sent as a click only when no zooming happened between
			                	// down and up.
			                	if (!mWasZooming) sendClick = true;
		                		mWasZooming = false;
			                    break;
			                case MotionEvent.ACTION_MOVE:
			                	if (mIsZooming) mWasZooming =true;
			                    break;
			                case MotionEvent.ACTION_CANCEL:
			                	mWasZooming = false;
			                    break;
			                case MotionEvent.ACTION_OUTSIDE:
			                	mWasZooming = false;
			                    break;
			                default:
			                    break;
			            }
			            if (sendClick) v.performClick();
			            // With a detector present every touch is consumed; without one, false lets
			            // normal handling run.
			            return true;
					
					}
				}
				catch (Throwable ex)
				{
				}
				return false;
			}
		});
	}
	
	/**
	 * Converts EV to a step index and clamps it: with step 0.5 and range -4..4, 0.75 gives
	 * round(1.5) = 2 and -0.75 gives round(-1.5) = -1.
	 */
	private int getExposureIndex(float targetCompensation)
	{
		final int compensationSteps = Math.round(targetCompensation / mExposureStep);
		return Math.max(Math.min(compensationSteps, mMaxExposureIndex), mMinExposureIndex);
	}
	/**
	 * Writes the nearest supported index into parameters without applying them; the caller calls
	 * setParameters.
	 */
	private void setBestExposure(Camera.Parameters parameters, float targetCompensation)
	{
		if (mMinExposureIndex == 0 && mMaxExposureIndex == 0)
		{
			Logger.i(TAG, "Camera does not support exposure compensation");
			return;
		}
		if (mExposureStep > 0.0f)
			
		{
			final int compensationSteps = getExposureIndex(targetCompensation);
			if (parameters.getExposureCompensation() == compensationSteps) Logger.i(TAG, "Exposure compensation already set to " + compensationSteps + " / " + targetCompensation);
			else
			{
				Logger.i(TAG, "Setting exposure compensation to " + compensationSteps + " / " + targetCompensation);
				parameters.setExposureCompensation(compensationSteps);
			}
		}
		else Logger.i(TAG, "Camera does not support exposure compensation");
	}
	
	/**
	 * Clamps the level to 0..4, maps it through gLightValues and applies it, storing the level
	 * only after the camera accepted it.
	 */
	private void setExposure(int newVal)
	{
		newVal = Math.min(gLightValues.length-1, Math.max(0, newVal));
		final int newIndex = getExposureIndex(gLightValues[newVal]);
		try
		{
			final Camera.Parameters p = cameraDevice.getParameters();
			p.setExposureCompensation(newIndex);
			cameraDevice.setParameters(p);
			mLightLevel = newVal;
		}
		catch (Throwable th)
		{
			Logger.e("setExposure", "EXCEPTION " + th.toString());
		}
	}
	
	/**
	 * Reads the camera's exposure range; light control is enabled only with a non-empty range and
	 * a positive step.
	 */
	private void setupLight(Camera.Parameters p)
	{
		try
		{
			mMinExposureIndex = p.getMinExposureCompensation();
			mMaxExposureIndex = p.getMaxExposureCompensation();
			
			mExposureStep = p.getExposureCompensationStep();
			if ((mMinExposureIndex != 0 || mMaxExposureIndex != 0) && mExposureStep > 0.0f)
			{
				mIsLightEnabled = true;
				// Multi-level when the index range is wider than five; range -4..4 is 8 and
				// qualifies.
				mIsLightMultiLevel = (mMaxExposureIndex - mMinExposureIndex) > gLightValues.length;
				final int currIndex = p.getExposureCompensation();
				// The toggle counts as on when the current index equals the zero-compensation
				// index.
				mIsLightOn = getExposureIndex(0f) != currIndex? false : true;
				// Level 2 (zero EV) is the default when no preset matches the camera's current
				// index.
				mLightLevel = 2;
				for (int i=0; i<gLightValues.length; ++i)
				{
					if (getExposureIndex(gLightValues[i]) == currIndex)
					{
						mLightLevel = i;
						break;
					}
				}
				Logger.i(TAG, "Light enabled, level " + mLightLevel);
				return;
			}
		}
		catch (Throwable ex)
		{
		}
		mIsLightEnabled = false;
		mIsLightMultiLevel = false;
	}
	
	private boolean					mZoomSupported = false;
	private boolean					mSmoothZoomSupported = false;
	/**
	 * Reads zoom support and range, creating the pinch detector only when the camera gives zoom
	 * ratios; otherwise all zoom state is reset.
	 */
	private void setupZoom(Camera.Parameters p)
	{
		mIsZooming = false;
		try
		{
			mZoomSupported = p.isZoomSupported();
			if (mZoomSupported)
			{
				mZoomRatios = p.getZoomRatios();
				if (mZoomRatios==null) mZoomSupported = false;
				else
				{
					mSmoothZoomSupported = p.isSmoothZoomSupported();
					mZoomMax = p.getMaxZoom();
					mZoomCurrent = p.getZoom();
					mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());
					updateZoomLevel();
					return;
				}
			}
		}
		catch (Throwable ex)
		{
		}
		// Reached on unsupported zoom, missing ratios or any failure.
		mZoomSupported = false;
		mSmoothZoomSupported = false;
		mZoomMax = 0;
		mZoomCurrent = 0;
		mScaleDetector = null;
		mZoomRatios = null;
		updateZoomLevel();
	}

	//youtube
	private String				mUserName = null;

	/**
	 * Callbacks from the stream object that walk a broadcast through its states and keep the UI in
	 * step.
	 */
	private final YoutubeLiveStreamBase.IYoutubeLiveStream mYoutubeInterface = new YoutubeLiveStreamBase.IYoutubeLiveStream()
	{
		// Consecutive inactive status answers while live; it resets on any other status.
		private int mInactiveCount = 0;

      	@Override
		public void broadcastAborted(String fatalError)
		{
      	  // A missing message falls back to the connection error text.
      	  if (!mClosing) fatalError(TextUtils.isEmpty(fatalError) ? getString(R.string.connection_error) : fatalError);
		}

		@Override
		public void broadcastRestart()
		{
			finishBroadcast();
		}
		
		// Closing a live broadcast restarts with a fresh one: flags are reset and a new broadcast
		// is created at the current frame rate, bitrate and size.
		@Override
		public void broadcastDone()
		{
			if (mClosing)
			{
				// If nothing went live, or the stream object is gone, closing means leaving the
				// activity.
				if (mYoutube == null || !mYoutubeBroadcastStarted)
				{
					finish();
					return;
				}
				mYoutube.setCanceled(false);
				YoutubeApplication.getAnalytics().eventBroadcastFinished(System.currentTimeMillis() - mBroadcastStartTime);
				LocationUtils.GetInstance(getApplicationContext()).Start();
				YoutubeCommentItem.clearComments();
				resetEffect();
				mYoutubeBroadcastStarted = false;
				mVideoFinished = false;
				mClosing = false;
				mErrorDisplayed = false;
				mBroadcastStartTime = 0;
				Logger.i(LOG_TAG, "Broadcast finished, restart");
				mYoutube.createBroadcast(null, YoutubeLiveStream.getCDNFormat(frameRate, videoBitrate, finalImageWidth, finalImageHeight), YoutubeRecorderSetupFrame.getPrivacyString());
				return;
			}
			// Not closing means switchUser deleted the broadcast, so the account is logged out and
			// picked again.
			statusLayout.show(true, false, getString(R.string.youtube_connecting));
			mYoutube.logout();
			mYoutube.selectAccount();
		}

		@Override
		public void rtmpError(YoutubeLiveStreamBase caller)
		{
			fatalError(R.string.youtube_rtmp_fail);
		}

		// Finishes the activity when login is cancelled, unless initYoutube already fell through
		// account selection.
		@Override
		public void loginCanceled()
		{
			if (!mIgnoreLoginCanceled) finish();
		}

		@Override
		public void activityForResult(Intent intent, int requestCode)
		{
			mLaunchedExternalActivity = true;
			if (requestCode>=0) startActivityForResult(intent, requestCode);
			else startActivity(intent);
			overridePendingTransition(0, 0);
		}

		@Override
		public void startActivityFailed()
		{
			mLaunchedExternalActivity = false;
		}

		// Creates the broadcast with a stream format derived from the current frame rate, bitrate
		// and streamed size.
		@Override
		public void readyToCreateBroadcast(YoutubeLiveStreamBase caller)
		{
			caller.createBroadcast(null, YoutubeLiveStream.getCDNFormat(frameRate, videoBitrate, finalImageWidth, finalImageHeight), YoutubeRecorderSetupFrame.getPrivacyString());
		}

		@Override
		public void needLogin(final YoutubeLiveStreamBase caller)
		{
			caller.selectAccount();
		}

		// Offers to open live streaming sign-up in a web view; both buttons finish this activity.
		@Override
		public void liveStreamingDisabled(final YoutubeLiveStreamBase caller)
		{
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(YoutubeRecordActivity.this);
			alertDialogBuilder.setCancelable(false).setTitle(R.string.youtube_app_name).setMessage(R.string.youtube_live_disabled).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
			{ 
				public void onClick(DialogInterface dialog, int id) 
				{ 
					finish();
					overridePendingTransition(0, 0);
				} 
			}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id)
			{
				finish();
				String url = "https://accounts.google.com/ServiceLoginAuth?continue=https%3A%2F%2Fwww.youtube.com%2Flive_streaming_signup&service=youtube"; 
				String email = null;
				try
				{
					email = caller.getAccount();
				}
				catch (Throwable ex)
				{
				}
				// The account email is added to the sign-up address unless it is empty or contains
				// the excluded domain string.
				if (!TextUtils.isEmpty(email) && !email.contains("@pages.plusgoogle.com")) url+="&Email="+SystemUtils.encodeParameter(email);
				Intent intent = new Intent(getApplicationContext(), YoutubeWebview.class);
				intent.putExtra("URL_KEY", url);
				intent.putExtra("USER_ID_KEY", caller.getUserID());
				intent.putExtra("USER_NAME_KEY", mUserName);
				if (!TextUtils.isEmpty(email))  intent.putExtra("USER_EMAIL", email);
				startActivity(intent);
				overridePendingTransition(0, 0);
			} });
			AlertDialog alertDialog = alertDialogBuilder.create();
			AppUtils.showDialog(YoutubeRecordActivity.this, alertDialog);
		}

		@Override
		public void videoCategories(List<YoutubeLiveStreamBase.YoutubeVideoCategory> categories)
		{
			if (recorderLayout!=null) recorderLayout.enableEdit();
		}

		@Override
		public void createBroadcastFailed(final YoutubeLiveStreamBase caller)
		{
			if (!isClosing()) fatalError(R.string.connection_error);
		}

		// Stores the new RTMP targets; unless updateOnly, it also hides the status frame and
		// refreshes the link and privacy in the visible frames.
		@Override
		public void streamUpdated(String serverURL, String streamName, String serverURL2, String streamName2, boolean updateOnly)
		{
			ffmpeg_link_rtmp[0] = serverURL + '/' + streamName;
			ffmpeg_link_rtmp[1] = serverURL2 + '/' + streamName2;
			if (!updateOnly)
			{
				statusLayout.hide();
				if (preRecorderLayout!=null)
				{
	  				preRecorderLayout.setStreamURL(mYoutube.getYoutubeLink());
	  				preRecorderLayout.updated();
	  			}
	  			if (recorderLayout!=null)
	  			{
	  				recorderLayout.setStreamURL(mYoutube.getYoutubeLink());
	  				recorderLayout.updatePrivacy();
	  			}
			}
		}

		// Prepares the new broadcast: camera and effect reset, RTMP targets stored, categories,
		// comments and statistics polling started, setup controls shown, and a silent picture
		// taken for the default image.
		@Override
		public void createBroadcastSuccess(final String broadcastID, String serverURL, String streamName, String serverURL2, String streamName2)
		{
			
			if (mYoutube==null || isClosing() || isFinishing()) return;
			if (cameraView==null) initPreview();
			resetEffect();
			// A preview frame can also supply the default image once recording starts, unless the
			// picture arrives first and clears this.
			mNeedPreviewFrame = true;
			ffmpeg_link_rtmp[0] = serverURL + '/' + streamName;
			ffmpeg_link_rtmp[1] = serverURL2 + '/' + streamName2;
			mYoutube.requestVideoCategories();
			mYoutube.requestComments();
			mYoutube.requestStatistics();
			showSetupControls();
			try
	  		{
	  			// Disables the shutter sound through the public call and also a hidden method
	  			// found by reflection; either may fail and is only logged.
	  			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
	  			{
					cameraDevice.enableShutterSound(false);
			  		final Class<?> c = Class.forName("android.hardware.Camera");
			  		final Method m = c.getMethod("disableShutterSound");
			  		m.setAccessible(true);
			  		m.invoke(cameraDevice);
	  			}
	  		}
	  		catch (Throwable ex)
	  		{
	  			Logger.e2(TAG,"enableShutterSound "+ex.toString());
	  		}
	  		try
	  		{
				// The JPEG arrives in mPictureCallback_JPG, which restarts the preview and uploads
				// the thumbnail.
				cameraDevice.takePicture(mShutterCallback, mPictureCallback_RAW, mPictureCallback_JPG);
	  		}
	  		catch (Throwable ex)
	  		{
	  			Logger.e2(TAG,"takePicture "+ex.toString());
	  		}
		}

		// Reschedules itself every 15 seconds and floats one heart per new like, dislike or
		// favourite.
		@Override
		public void statsReceived(final long newLikesCount, final BigInteger likesCount, final long newDislikesCount, final BigInteger dislikesCount, final long newFavoritesCount, final BigInteger favoritesCount, final long newViewsCount, final BigInteger viewsCount)
		{
			if (isClosing()) return;
			mUIHandler.postDelayed(mRequestStatsTask, TimeUnit.SECONDS.toMillis(15));
			if (newLikesCount>0)
			{
			    for (long like_id=0; like_id<newLikesCount; ++like_id)
			    {
			    	createHeart(false, R.drawable.youtube_like_icon);
			    }
			}
			if (newDislikesCount>0)
			{
			    for (long like_id=0; like_id<newDislikesCount; ++like_id)
			    {
			    	createHeart(true, R.drawable.youtube_like_icon);
			    }
			}
			if (newFavoritesCount>0)
			{
			    for (long like_id=0; like_id<newFavoritesCount; ++like_id)
			    {
			    	createHeart(false, R.drawable.youtube_favorite_icon);
			    }
			}
			if (preRecorderLayout!=null) preRecorderLayout.setViewsCount(newViewsCount, viewsCount);
			if (recorderLayout!=null) recorderLayout.setViewsCount(newViewsCount, viewsCount);
		}

		@Override
		public void commentsReceived(final long pollDelay, final List<YoutubeLiveStreamBase.YoutubeComment> comments)
		{
			if (isClosing()) return;
			// The next poll waits the delay the server sent with these comments.
			mUIHandler.postDelayed(mRequestCommentsTask, pollDelay);
			if (comments!=null && !comments.isEmpty())
			{
				YoutubeCommentItem.showComments(getApplicationContext(), topLayout, 1, comments);
			}
		}

		@Override
		public void streamHealth(int status)
		{
			// Health is shown only once live; the no-data state shows a warning and anything else
			// clears it.
			if (isClosing() || !mYoutubeBroadcastStarted) return;
			try
			{
				switch (status)
				{
					case YoutubeLiveStreamBase.STREAM_HEALTH_NODATA:
						recorderLayout.setHealth(getString(R.string.stream_health_nodata));
						break;
					default:
						recorderLayout.setHealth(null);
						break;
				}
			}
			catch (Throwable ex)
			{
				
			}
		}

		// Live: an error status ends the broadcast, inactive is rechecked every 5 seconds up to 5
		// times, anything else every 15 seconds. Not yet live: active leads to test or activation,
		// otherwise a recheck in 10 seconds until the 60 second limit.
		@Override
		public void streamStatus(final int status)
		{
			if (isClosing()) return;
			if (mYoutubeBroadcastStarted)
			{
				if (status==YoutubeLiveStreamBase.STREAM_ERROR) fatalError(R.string.connection_error);
				else if (status==YoutubeLiveStreamBase.STREAM_INACTIVE)
				{
					++mInactiveCount;
					// Counts 1 to 5 schedule another check; the sixth inactive answer in a row
					// shows the connection-lost error.
					if (mInactiveCount <= 5) mUIHandler.postDelayed(mCheckStreamStatusTask, TimeUnit.SECONDS.toMillis(5));
					else fatalError(R.string.connection_lost);
				}
				else
				{
					mInactiveCount = 0;
					mUIHandler.postDelayed(mCheckStreamStatusTask, TimeUnit.SECONDS.toMillis(15));
				}
			}
			else
			{
				if (status==YoutubeLiveStreamBase.STREAM_ACTIVE)
				{
					if (mYoutube.isNeedToTest())
					{
						statusLayout.show(true, true, getString(R.string.youtube_testing));
						mYoutube.testBroadcast();
					}
					else mYoutube.activateBroadcast();
				}
				else if (!testForLiveTimeout())
				{
					mUIHandler.postDelayed(mCheckStreamStatusTask, TimeUnit.SECONDS.toMillis(10));
				}
			}
		}
		// A failed test is retried at once; a successful one leads to activation 2 seconds later.
		@Override
		public void broadcastTestStarted(boolean success)
		{
			if (isClosing()) return;
			if (!success) mYoutube.testBroadcast();
			else mUIHandler.postDelayed(mActivateTask, TimeUnit.SECONDS.toMillis(2));
		}

		// Success marks the broadcast live, checks status again after 30 seconds and shows the
		// live controls; failure retries every 5 seconds until the 60 second limit.
		@Override
		public void broadcastActivated(boolean success)
		{
			if (isClosing()) return;
			if (success)
			{
				mYoutubeBroadcastStarted = true;
				mUIHandler.postDelayed(mCheckStreamStatusTask, TimeUnit.SECONDS.toMillis(30));
				showLiveControls();
			}
			else if (!testForLiveTimeout())
			{
				mUIHandler.postDelayed(mActivateTask, TimeUnit.SECONDS.toMillis(5));
			}
		}

		// Stored for the title overlay and setup frame; a setup frame shown later reads them in
		// showSetupControls.
		@Override
		public void userInfoReceived(String userName, String avatarURL)
		{
			if (isClosing()) return;
			mUserName = userName;
			mUserAvatar = avatarURL;
			if (preRecorderLayout!=null) preRecorderLayout.setUserInfo(userName, avatarURL);
		}
	};
}
