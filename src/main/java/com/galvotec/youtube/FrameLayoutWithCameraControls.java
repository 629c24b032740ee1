/*
 * Holds the on-screen camera control buttons for a live recording screen and keeps them in step
 * with an IYoutubeRecordActivity listener, which owns the real camera, microphone, flash, focus
 * and light state. setListener must come before initCtrls, which looks up the child views, wires
 * click handlers and draws the first state. After that, the set*State methods read the listener
 * and show one view of each on/off pair. The toggle handlers run in a fixed order: end editing,
 * close the light chooser, ask the listener to switch, redraw from the listener, then show
 * controls through the Autohider. The handlers and the Autohider callback also hide the system
 * bars and soft keyboard again.
 */
package com.galvotec.youtube;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.miravio.tildaLib.Utils.SystemUtils;
import com.brinotia.anim.Rotate3dAnimation;
import com.brinotia.utils.AppUtils;
import com.brinotia.utils.Autohider;
import com.brinotia.utils.WhiteButtonDrawable;

import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class FrameLayoutWithCameraControls extends FrameLayout {
	
	public FrameLayoutWithCameraControls(Context context) {
        super(context);
    }

    public FrameLayoutWithCameraControls(Context context, AttributeSet attrs) {
    	super(context, attrs);
    }

    public FrameLayoutWithCameraControls(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }

    /**
     * The four-argument FrameLayout constructor exists only from API 21, so this overload can only
     * be used there.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public FrameLayoutWithCameraControls(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

    /**
     * Length in milliseconds of each half of the views-count shrink and grow animation.
     */
    static final int ANIMATION_DURATION = 500;
    /**
     * Alpha given to flash, focus and light buttons that cannot be used in the current camera
     * state.
     */
    protected static final float DISABLED_ALPHA = 0.3f;
    /**
     * Source of all control state and target of every switch action; it must be set before
     * initCtrls or any set*State call, which use it without a null check.
     */
    protected IYoutubeRecordActivity mListener;

	/**
	 * Text put into share intents by goToShareApp; null until setStreamURL is called.
	 */
	protected String mStreamURL;

	/**
	 * Asks the Autohider, if there is one, to show the controls, then hides the system bars and
	 * keyboard.
	 */
	protected void hiderShowControls() {
		if (mHider != null)
			mHider.showControls();
		closeSystemUIDelayed();
	}
	
	/**
	 * Hides the light level chooser if it is showing and brings the controls back. Returns true
	 * only in that case, and false when there is no chooser or it is already gone. System UI is
	 * hidden first either way.
	 */
	protected boolean closeSelector() {
		closeSystemUIDelayed();
		if (mLightLevels != null)
		{
			if (mLightLevels.getVisibility() != View.GONE)
			{
				mLightLevels.setVisibility(View.GONE);
				if (mHider != null)
					mHider.showControls();
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends the stream URL as plain text through ACTION_SEND. A class name targets one activity
	 * and takes precedence over the package; with neither, the system resolves the intent. The
	 * analytics event and a true result follow only when activityForResult returns normally. Any
	 * Throwable, including one from the analytics call, shows the share_failed error, calls
	 * startActivityFailed and returns false.
	 */
	protected boolean goToShareApp(final String pAppLabel, final String pPackageName, final String pClassName, final boolean pIsYoutube){
		boolean success = false;
		stopEdit();
		closeSelector();
		try {
			Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
			targetedShareIntent.setType("text/plain");
			targetedShareIntent.putExtra(Intent.EXTRA_TEXT, mStreamURL);
			if (pClassName != null)
				targetedShareIntent.setClassName(pPackageName, pClassName);
			else if (pPackageName != null)
				targetedShareIntent.setPackage(pPackageName);
			mListener.activityForResult(targetedShareIntent, 0);

			YoutubeApplication.getAnalytics().eventShare(pAppLabel, pIsYoutube);
			success = true;
		} catch (Throwable ignore) {
			AppUtils.showError(getContext(), getContext().getString(
					R.string.share_failed));
			mListener.startActivityFailed();
		}
		return success;
	}

	/**
	 * Also passes the listener on to the light chooser if initCtrls has already created it;
	 * initCtrls does the same itself.
	 */
	public void setListener(IYoutubeRecordActivity listener) {
		mListener = listener;
		if (mLightLevels != null)
			mLightLevels.setListener(listener);
	}
    
    public void setStreamURL(String url)
    {
    	this.mStreamURL = url;
    }

    /**
     * Starts an endlessly repeating 3D rotation of v from start to end, 5000 ms per repetition
     * with an accelerating speed. The pivot comes from the view's current size, so the view must
     * already be laid out.
     */
    private void applyRotation(View v, float start, float end) {
		// Find the center of the view
		final float centerX = v.getWidth() / 2.0f;
		final float centerY = v.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		final Rotate3dAnimation rotation = new Rotate3dAnimation(start, end,
				centerX, centerY, 10.0f, true);
		rotation.setDuration(5000);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setRepeatCount(Animation.INFINITE);
		v.startAnimation(rotation);
	}

	/**
	 * Shows the privacy lock icon; initCtrls looks it up, and it stays null if the layout lacks
	 * it.
	 */
	protected TextView mLiveIndicator = null;

	/**
	 * Drives showing and hiding of the controls. initCtrls installs mHiderCallback so that each
	 * show or hide also hides the system UI again.
	 */
	protected Autohider mHider = new Autohider(false);
	private final Autohider.IHiderCallback mHiderCallback = new Autohider.IHiderCallback() {
		@Override
		public void controlsHidden() {
			closeSystemUIDelayed();
		}

		@Override
		public void controlsShown() {
			closeSystemUIDelayed();
		}
	};
	
	protected void stopEdit() {
		closeSystemUIDelayed();
	}

	protected View mSoundLevelContainer = null;
	protected TextView mSoundLevelTitle = null;
    protected YoutubeSoundMeter mSoundLevel = null;
	/**
	 * Bound to the main looper so that setSoundChannels can be called from any thread.
	 */
	protected final Handler mUIHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Reads the privacy choice kept by YoutubeRecorderSetupFrame. Private gets a closed lock, any
	 * other non-public value gets an open lock, and public gets no icon.
	 */
	public void updatePrivacy() {
		if (mLiveIndicator != null) {
			int currPrivacy = YoutubeRecorderSetupFrame.getPrivacy();
			if (currPrivacy != R.id.privacy_public) {
				mLiveIndicator
						.setCompoundDrawablesWithIntrinsicBounds(
								currPrivacy == R.id.privacy_private ? R.drawable.youtube_ic_lock_outline
										: R.drawable.youtube_ic_lock_open, 0, 0, 0);
			} else {
				mLiveIndicator.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,
						0);
			}
		}
	}

    /**
     * Flash is usable only on the back camera; on the front camera both buttons are made
     * unclickable and dimmed to DISABLED_ALPHA. Separately, index 1 shows when flash is on and
     * index 0 when it is off, so exactly one of the pair is visible.
     */
    public void setFlashState() {
		if (mListener.isBackCamera()) {
			mFlashSwitch[0].setClickable(true);
			mFlashSwitch[1].setClickable(true);
			mFlashSwitch[0].setAlpha(1.0f);
			mFlashSwitch[1].setAlpha(1.0f);
		} else {
			mFlashSwitch[0].setClickable(false);
			mFlashSwitch[1].setClickable(false);
			mFlashSwitch[0].setAlpha(DISABLED_ALPHA);
			mFlashSwitch[1].setAlpha(DISABLED_ALPHA);
		}
		if (mListener.isFlashOn()) {
			mFlashSwitch[0].setVisibility(View.GONE);
			mFlashSwitch[1].setVisibility(View.VISIBLE);
		} else {
			mFlashSwitch[0].setVisibility(View.VISIBLE);
			mFlashSwitch[1].setVisibility(View.GONE);
		}
    }
	/**
	 * Shows the rear button (index 1) on the back camera and the front button otherwise, or
	 * neither when switching is disabled. It then redraws flash, focus and light, since flash
	 * availability depends on the active camera.
	 */
	public void setCameraState() {
		if (mListener.cameraSwitchEnabled()) {
				if (mListener.isBackCamera()) {
					mCameraSwitch[0].setVisibility(View.GONE);
					mCameraSwitch[1].setVisibility(View.VISIBLE);
				} else {
					mCameraSwitch[0].setVisibility(View.VISIBLE);
					mCameraSwitch[1].setVisibility(View.GONE);
				}
		} else {
			mCameraSwitch[0].setVisibility(View.GONE);
			mCameraSwitch[1].setVisibility(View.GONE);
		}

		setFlashState();
		setFocusState();
		setLightState();
	}

	/**
	 * When muted, the mic-off button replaces the mic-on one and the sound level container is
	 * hidden; unmuting reverses both.
	 */
	public void setMicState() {
		if (mListener.isMuted()) {
			mSoundSwitch[0].setVisibility(View.GONE);
			mSoundSwitch[1].setVisibility(View.VISIBLE);
			if (mSoundLevelContainer != null )
				mSoundLevelContainer.setVisibility(View.GONE);
		} else {
			mSoundSwitch[0].setVisibility(View.VISIBLE);
			mSoundSwitch[1].setVisibility(View.GONE);
			if (mSoundLevelContainer != null )
				mSoundLevelContainer.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Posts to the main thread, so any thread may call it. 2 shows "stereo"; any other value, such
	 * as 1 or 0, shows "mono".
	 */
	public void setSoundChannels(final int newVal) {
		if (mSoundLevelTitle != null)
		{
			mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					mSoundLevelTitle.setText(newVal == 2 ? "stereo" : "mono");
				}
			});
		}
	}
	
	/**
	 * Unlike setSoundChannels, this updates the meter directly, so like other view updates it has
	 * to be called on the main thread.
	 */
	public void setSoundLevel(final int newVal) {
		if (mSoundLevel != null)
			mSoundLevel.setProgress(newVal);
	}
	
	/**
	 * When focus control is unavailable, the off-state button (index 0) is left visible but dimmed
	 * and unclickable.
	 */
	public void setFocusState() {
		if (mListener.isFocusEnabled()) {
			if (mListener.isFocusOn()) {
				mFocusSwitch[0].setVisibility(View.GONE);
				mFocusSwitch[1].setVisibility(View.VISIBLE);
			} else {
				mFocusSwitch[0].setVisibility(View.VISIBLE);
				mFocusSwitch[1].setVisibility(View.GONE);
			}
			mFocusSwitch[0].setClickable(true);
			mFocusSwitch[1].setClickable(true);
			mFocusSwitch[0].setAlpha(1.0f);
			mFocusSwitch[1].setAlpha(1.0f);
		} else {
			mFocusSwitch[0].setVisibility(View.VISIBLE);
			mFocusSwitch[1].setVisibility(View.GONE);
			mFocusSwitch[0].setClickable(false);
			mFocusSwitch[1].setClickable(false);
			mFocusSwitch[0].setAlpha(DISABLED_ALPHA);
			mFocusSwitch[1].setAlpha(DISABLED_ALPHA);
		}
	}

	protected View mLightGroupDiv = null;
	protected View mLightGroup = null;
	protected View mLightSwitch = null;
	/**
	 * On/off light buttons used when the light is single-level. They stay null in multi-level
	 * mode, which uses mLightSwitch and mLightLevels instead.
	 */
	protected View[] mLightSwitchArr = new View[2];
	protected YoutubeLightChooser mLightLevels = null;

	/**
	 * Needs initCtrls to have set the light group and its divider. The on/off pair is touched only
	 * in single-level mode, where index 1 shows while the light is on; in multi-level mode only
	 * mLightSwitch is shown.
	 */
	public void setLightState() {
		if (mListener.isLightEnabled()) {
			mLightGroupDiv.setVisibility(View.VISIBLE);
			mLightGroup.setVisibility(View.VISIBLE);
			if (mLightSwitch != null)
				mLightSwitch.setVisibility(View.VISIBLE);
			
			if (mLightSwitchArr[0] != null) {
				if (mListener.isLightOn()) {
					mLightSwitchArr[0].setVisibility(View.GONE);
					mLightSwitchArr[1].setVisibility(View.VISIBLE);
				} else {
					mLightSwitchArr[0].setVisibility(View.VISIBLE);
					mLightSwitchArr[1].setVisibility(View.GONE);
				}
				mLightSwitchArr[0].setClickable(true);
				mLightSwitchArr[1].setClickable(true);
				mLightSwitchArr[0].setAlpha(1.0f);
				mLightSwitchArr[1].setAlpha(1.0f);
			}
		} else {
			mLightGroupDiv.setVisibility(View.GONE);
			mLightGroup.setVisibility(View.GONE);
		}

	}
	
	public void setCameraRotation(boolean rotated) {
	}
	
	protected ViewGroup mViewsCountGroup = null;
	protected TextView mViewsCountText = null;
	protected TextView mZoomLevel = null;

	/**
	 * End action of the shrink animation in setViewsCount. INVISIBLE keeps the group's layout
	 * space, and setViewsCount checks for this state to skip a repeat hide.
	 */
	private final Runnable mHideTask = new Runnable() {
		@Override
		public void run() {
			mViewsCountGroup.setVisibility(View.INVISIBLE);
		}
	};

	protected View[] mFlashSwitch = new View[2];
	/**
	 * Shared by both flash buttons. It switches flash in the listener and redraws from the
	 * listener's new state rather than flipping the views locally.
	 */
	final View.OnClickListener mFlashListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			stopEdit();
			closeSelector();
			mListener.SwitchFlash();
			setFlashState();
			hiderShowControls();
			closeSystemUIDelayed();
		}
	};

	protected View[] mCameraSwitch = new View[2];
	/**
	 * Redraws through setCameraState, which also refreshes flash, focus and light for the newly
	 * active camera.
	 */
	final View.OnClickListener mCameraListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			stopEdit();
			closeSelector();
			mListener.SwitchCamera();
			setCameraState();
			hiderShowControls();
			closeSystemUIDelayed();
		}
	};

	protected View[] mSoundSwitch = new View[2];
	/**
	 * Muted state is checked after the switch, so the toast appears only when this click turned
	 * the microphone off.
	 */
	final View.OnClickListener mMicListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			stopEdit();
			closeSelector();
			mListener.SwitchSound();
			setMicState();
            if (mListener.isMuted())
                AppUtils.showToast(getContext(), R.string.microphone_muted,
                        Toast.LENGTH_SHORT, R.drawable.youtube_pre_live_mute,
                        Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			hiderShowControls();
			closeSystemUIDelayed();
		}
	};

	protected View mFocusGroupDiv = null;
	protected View mFocusGroup = null;
	protected View[] mFocusSwitch = new View[2];
	/**
	 * The toast appears only when this click turned auto focus on.
	 */
	final View.OnClickListener mFocusListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			stopEdit();
			closeSelector();
			mListener.SwitchFocus();
			setFocusState();
            if (mListener.isFocusOn())
                AppUtils.showToast(getContext(), R.string.auto_focus_on,
                        Toast.LENGTH_SHORT, R.drawable.youtube_pre_live_focus_on,
                        Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			hiderShowControls();
			closeSystemUIDelayed();
		}
	};

	/**
	 * Toggles the multi-level light chooser. If it is open, it is hidden and the hider shows the
	 * controls; closeSelector then finds it gone and only hides system UI. If it is closed, it is
	 * opened and the hider's controlsOn is called instead.
	 */
	final View.OnClickListener mLightListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			stopEdit();
			closeSystemUIDelayed();
			if (mLightLevels.getVisibility() != View.GONE) {
				mLightLevels.setVisibility(View.GONE);
				closeSelector();
				if (mHider != null)
					mHider.showControls();
			} else {
				closeSelector();
				mLightLevels.setVisibility(View.VISIBLE);
				if (mHider != null)
					mHider.controlsOn();
			}
		}
	};

	/**
	 * For a single-level light, sets the light to the opposite of the listener's current state (on
	 * becomes setLight(false)), then redraws the pair.
	 */
	final View.OnClickListener mLightListenerArr = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			stopEdit();
			closeSelector();
			mListener.setLight(!mListener.isLightOn());
			setLightState();
			hiderShowControls();
			closeSystemUIDelayed();
		}
	};

	/**
	 * Runs after setListener, once the layout is inflated. It expects the focus, camera, mic and
	 * flash button ids to exist, plus either the light chooser ids or the light on/off ids,
	 * depending on isLightMultiLevel. The first state is drawn before the white button styling is
	 * applied, and the views count starts INVISIBLE until setViewsCount reveals it.
	 */
	public void initCtrls() {
		mHider.setCallback(mHiderCallback);
		
		mLiveIndicator = (TextView) findViewById(R.id.rec_live);
	    mZoomLevel = (TextView) findViewById(R.id.zoom_level);

		updatePrivacy();

		mLightGroupDiv = findViewById(R.id.rec_light_group_div);
		mLightGroup = findViewById(R.id.rec_light_group);
		
		if (mListener.isLightMultiLevel()) {
			mLightSwitch = findViewById(R.id.rec_light);
			mLightSwitch.setOnClickListener(mLightListener);
			// Setting the levels
			mLightLevels = (YoutubeLightChooser) findViewById(R.id.rec_light_switch);
			mLightLevels.initCtrls();
			mLightLevels.setListener(mListener);
			// A level change in the chooser shows the controls again, as a button click does.
			mLightLevels.setLightChangedListener(new YoutubeLightChooser.ILightChanged() {
				
				@Override
				public void lightChanged() {
					hiderShowControls();
				}
			});
		} else {
			mLightSwitchArr[0] = findViewById(R.id.rec_light_on);
			mLightSwitchArr[1] = findViewById(R.id.rec_light_off);
			mLightSwitchArr[0].setOnClickListener(mLightListenerArr);
			mLightSwitchArr[1].setOnClickListener(mLightListenerArr);
		}

		mFocusGroupDiv = findViewById(R.id.rec_focus_group_div);
		mFocusGroup = findViewById(R.id.rec_focus_group);
		mFocusSwitch[0] = findViewById(R.id.rec_focus_on);
		mFocusSwitch[1] = findViewById(R.id.rec_focus_off);
		mFocusSwitch[0].setOnClickListener(mFocusListener);
		mFocusSwitch[1].setOnClickListener(mFocusListener);

		mCameraSwitch[0] = findViewById(R.id.rec_cam_front);
		mCameraSwitch[1] = findViewById(R.id.rec_cam_rear);
		mCameraSwitch[0].setOnClickListener(mCameraListener);
		mCameraSwitch[1].setOnClickListener(mCameraListener);

		mSoundSwitch[0] = findViewById(R.id.rec_mic_on);
		mSoundSwitch[1] = findViewById(R.id.rec_mic_off);
		mSoundSwitch[0].setOnClickListener(mMicListener);
		mSoundSwitch[1].setOnClickListener(mMicListener);

		mFlashSwitch[0] = findViewById(R.id.rec_flash_on);
		mFlashSwitch[1] = findViewById(R.id.rec_flash_off);
		mFlashSwitch[0].setOnClickListener(mFlashListener);
		mFlashSwitch[1].setOnClickListener(mFlashListener);

		mSoundLevelContainer = findViewById(R.id.sound_level_container);
		mSoundLevelTitle = (TextView) findViewById(R.id.sound_level_title);
		mSoundLevel = (YoutubeSoundMeter) findViewById(R.id.sound_level);

		setCameraState();
		setMicState();
		setFlashState();
		setFocusState();
		setLightState();
		
		WhiteButtonDrawable.changeDrawable(mFocusSwitch[0]);
		WhiteButtonDrawable.changeDrawable(mFocusSwitch[1]);
		if (mLightSwitch != null)
			WhiteButtonDrawable.changeDrawable(mLightSwitch);
		else {
			WhiteButtonDrawable.changeDrawable(mLightSwitchArr[0]);
			WhiteButtonDrawable.changeDrawable(mLightSwitchArr[1]);
		}
		WhiteButtonDrawable.changeDrawable(mCameraSwitch[0]);
		WhiteButtonDrawable.changeDrawable(mCameraSwitch[1]);
		WhiteButtonDrawable.changeDrawable(mSoundSwitch[0]);
		WhiteButtonDrawable.changeDrawable(mSoundSwitch[1]);
		WhiteButtonDrawable.changeDrawable(mFlashSwitch[0]);
		WhiteButtonDrawable.changeDrawable(mFlashSwitch[1]);
		
		// The views counter is optional; mViewsCountText is looked up only when its group exists.
		mViewsCountGroup = (ViewGroup) findViewById(R.id.views_count);
		if (mViewsCountGroup != null)
		{
			mViewsCountText = (TextView) findViewById(R.id.views_count_text);
			mViewsCountGroup.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * zoomVal is a percentage and is unboxed, so it must not be null. 100 hides the label; other
	 * values use float division, so 150 shows "1.5x" and 250 shows "2.5x".
	 */
	public void setZoomLevel(Integer zoomVal) {
		if (mZoomLevel != null) {
			if (zoomVal == 100)
				mZoomLevel.setVisibility(View.INVISIBLE);
			else {
				mZoomLevel.setText(1.0f * zoomVal / 100 + "x");
				mZoomLevel.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Formats counts with the default locale's grouping, e.g. 12345 as "12,345" in an English
	 * locale.
	 */
	private final NumberFormat mNumberFormatter = DecimalFormat.getInstance(Locale.getDefault());

	/**
	 * viewsCount is the total to show and must not be null; newViewsCount decides whether to
	 * animate. A zero total shrinks the group vertically over ANIMATION_DURATION, then hides it,
	 * unless it is already INVISIBLE. A non-zero total with newViewsCount > 0 shrinks, swaps the
	 * text, makes the group visible and grows it back. Otherwise only the text changes, so a
	 * hidden group stays hidden.
	 */
	public void setViewsCount(long newViewsCount, BigInteger viewsCount) {
		if (mViewsCountGroup != null) {
			if (viewsCount.compareTo(BigInteger.ZERO) == 0) {
				if (mViewsCountGroup.getVisibility() != View.INVISIBLE) {
					mViewsCountGroup
							.animate()
							.scaleY(0)
							.setDuration(ANIMATION_DURATION)
							.withEndAction(mHideTask);
				}
			} else {
				final String counterText = mNumberFormatter.format(viewsCount);
				
				if (newViewsCount > 0) {
					mViewsCountGroup
							.animate()
							.scaleY(0)
							.setDuration(ANIMATION_DURATION)
							.withEndAction(
									new Runnable() {
										@Override
										public void run() {
											mViewsCountText.setText(counterText);
											mViewsCountGroup.setVisibility(View.VISIBLE);
											mViewsCountGroup.animate().scaleY(1).setDuration(ANIMATION_DURATION);
										}
									});
				} else {
						mViewsCountText.setText(counterText);
				}
			}
		}
	}
	
	/**
	 * Runs at once on the activity window. It hides the system bars through SystemUtils, hides the
	 * soft keyboard for this view's window and asks the window to keep it hidden. Every Throwable
	 * is swallowed, such as the ClassCastException when the context is not an Activity.
	 */
	protected void closeSystemUIDelayed() {
		try {
			Window win = ((Activity) getContext()).getWindow();
			View focusedView = win.getCurrentFocus();
			if (focusedView instanceof EditText) {
			}
			SystemUtils.hideSystemUI(win);
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
			if (win != null)
			{
				win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		} catch (Throwable th) {
			
		}
	}
	
	/**
	 * Same steps applied to the window of dlg. The keyboard is still dismissed with this layout's
	 * window token, and any Throwable is ignored.
	 */
	protected void closeSystemUIDialog(AlertDialog dlg) {
		try {
			Window win = dlg.getWindow();
			SystemUtils.hideSystemUI(win);
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
			if (win != null)
			{
				win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		} catch (Throwable th) {
			
		}
	}

}
