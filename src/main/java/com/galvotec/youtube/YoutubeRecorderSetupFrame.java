/*
 * Pre-recording setup overlay for a live stream. It wires up the title editor, the start and
 * cancel buttons, the share buttons, the account row and a pop-up settings menu for privacy and
 * quality, and passes the user's choices to mListener. Privacy and quality are static settings
 * held as button layout ids; loadSettings loads them and each change saves them to the default
 * SharedPreferences, so every instance sees the same values. A privacy or quality tap saves the
 * choice, disables the menu, shows a spinner and calls BroadcastSettings, and updated() then
 * re-enables everything. initCtrls looks up the views that the other instance methods use, so it
 * must run before them.
 */
package com.galvotec.youtube;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.miravio.tildaLib.Utils.Logger.ELogger;
import com.miravio.tildaLib.Utils.Logger.Logger;
import com.miravio.tildaLib.Utils.SystemUtils;
import com.brinotia.utils.AppUtils;
import com.brinotia.utils.WhiteButtonDrawable;
import com.google.api.client.util.Lists;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class YoutubeRecorderSetupFrame extends FrameLayoutWithCameraControls {
	private static final String TAG = YoutubeRecorderSetupFrame.class.getSimpleName();

	/**
	 * Message code for the delayed auto-close. hideMenu and hideMenuCancel only queue or remove
	 * messages with this code.
	 */
	private static final int	HIDE_MENU = 2;

	public final static String PRIVACY_PUBLIC = "public";
	public final static String PRIVACY_UNLISTED = "unlisted";
	public final static String PRIVACY_PRIVATE = "private";

	/**
	 * Settings are stored as the layout ids of their buttons, so findViewById(mPrivacySetting)
	 * finds the button to mark. Being static, they hold one value for the whole process and stay
	 * at public and 360 until loadSettings reads the saved values.
	 */
	private static int mPrivacySetting = R.id.privacy_public;
	private static int mQualitySetting = R.id.quality_360;

	private static String QUALITY_SETTING_KEY = "QUALITY_SETTING_KEY";
	private static String PRIVACY_SETTING_KEY = "PRIVACY_SETTING_KEY";
	/**
	 * Boolean preference that the long press on the settings button flips; the new value is also
	 * passed to ELogger.SetEnable.
	 */
	public  static String DEBUG_SETTING_KEY = "DEBUG_SETTING_KEY";

	private ImageView	mUserInfoAvatar;
	private TextView	mUserInfoName;
	private EditText mStreamTitleEditor;
	private Button mStartRecording;
	private ProgressBar mSettingsProgress;
	private ViewGroup	mSettingsMenu;
	private ScrollView mSettingsMenuScroll;

	/**
	 * Runs when the timer fires. It first removes any other queued HIDE_MENU message, so nothing
	 * fires again after this close.
	 */
	private final Runnable mSettingsMenuHider = new Runnable() {
		@Override
		public void run() {
			hideMenuCancel();
			if (mSettingsMenu != null) {
				animateMenuClose(mSettingsMenu);
			}
		}
	};

	/**
	 * Receives HIDE_MENU after the delay and hands the close to mUIHandler instead of running it
	 * here. It is built with the no-argument Handler constructor, so it uses the looper of the
	 * thread that constructs the view.
	 */
	private final Handler mSettingsMenuHideHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch(msg.what) {
				case HIDE_MENU:
					mUIHandler.post(mSettingsMenuHider);
					break;
			}
		}
	};
	/**
	 * Restarts the auto-close timer. The pending message is removed before a new one is queued, so
	 * at most one waits, and each call moves the close to 10 000 ms from now. Menu activity calls
	 * it: the end of the open animation, scrolling, dialog dismissals and updated().
	 */
	private synchronized void hideMenu() {
		hideMenuCancel();
		Message msg = mSettingsMenuHideHandler.obtainMessage(HIDE_MENU);
		mSettingsMenuHideHandler.sendMessageDelayed(msg, 10000);
	}

	private synchronized void hideMenuCancel() {
		mSettingsMenuHideHandler.removeMessages(HIDE_MENU);
	}

	/**
	 * Pairs a quality button id with the encoder info fetched for its label when the entry is
	 * built. This lets the Wi-Fi check look up a target bitrate without another call.
	 */
	private static final class QualityInfo {
		public QualityInfo(int quality) {
			this.quality = quality;
			encoderInfo = YoutubeLiveStream.getEncoderInfoFromCDN(quality2String(quality));
		}
		public int quality;
		public YoutubeLiveStreamBase.EncoderInfo encoderInfo;
	}
	/**
	 * loadSettings fills this list with one entry per quality. While it is empty, getEncoderInfo
	 * returns null.
	 */
	private static final List<QualityInfo> mQualitiesToCheck = Lists.newArrayList();

	/**
	 * Saved values are layout ids. Any saved int that matches none of the current buttons falls
	 * back to public or 360. Any exception is swallowed, so the settings keep what was assigned
	 * before the throw and the table may be partly filled.
	 */
	public static void loadSettings(Context c) {
		try {
			SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(c);

			mPrivacySetting = prf.getInt(PRIVACY_SETTING_KEY, R.id.privacy_public);
			if (mPrivacySetting != R.id.privacy_public &&
					mPrivacySetting != R.id.privacy_private &&
					mPrivacySetting != R.id.privacy_unlisted)
				mPrivacySetting = R.id.privacy_public;

			mQualitySetting = prf.getInt(QUALITY_SETTING_KEY, R.id.quality_360);
			if (mQualitySetting != R.id.quality_240 &&
					mQualitySetting != R.id.quality_360 &&
					mQualitySetting != R.id.quality_480 &&
					mQualitySetting != R.id.quality_720 &&
					mQualitySetting != R.id.quality_1080)
				mQualitySetting = R.id.quality_360;

			mQualitiesToCheck.add(new QualityInfo(R.id.quality_240));
			mQualitiesToCheck.add(new QualityInfo(R.id.quality_360));
			mQualitiesToCheck.add(new QualityInfo(R.id.quality_480));
			mQualitiesToCheck.add(new QualityInfo(R.id.quality_720));
			mQualitiesToCheck.add(new QualityInfo(R.id.quality_1080));
		} catch(Throwable e) {}
	}

	public static int getPrivacy() {
		return mPrivacySetting;
	}
	/**
	 * Stores and saves newPrivacy without checking it. An unknown id reads as "public" through
	 * privacy2String, and loadSettings resets it on the next load.
	 */
	public static void setPrivacy(Context c, int newPrivacy) {
		mPrivacySetting = newPrivacy;

		SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor ed = prf.edit();
		ed.putInt(PRIVACY_SETTING_KEY, newPrivacy);
		ed.apply();
		ed.commit();
	}

	public static String getPrivacyString() {
		return privacy2String(mPrivacySetting);
	}
	/**
	 * Any id other than unlisted or private, the public id included, yields "public".
	 */
	private static String privacy2String(int newPrivacy) {
		String privacyVal = PRIVACY_PUBLIC;
		switch (newPrivacy) {
			case R.id.privacy_unlisted:
				privacyVal = PRIVACY_UNLISTED;
				break;
			case R.id.privacy_private:
				privacyVal = PRIVACY_PRIVATE;
				break;
			default:
				break;
		}
		return privacyVal;
	}

	/**
	 * Linear search for the first entry with this id. It returns null for an unknown id or an
	 * empty table, and the Wi-Fi check is then skipped.
	 */
	private static YoutubeLiveStreamBase.EncoderInfo getEncoderInfo(int Quality) {
		for (QualityInfo qi : mQualitiesToCheck) {
			if (qi.quality == Quality) {
				return qi.encoderInfo;
			}
		}
		return null;
	}

	public static String getQuality(Context c) {
		return quality2String(mQualitySetting);
	}
	/**
	 * 1080 has no case of its own. Both it and any unknown id fall through to the "1080p" default,
	 * so an unknown id is labelled 1080p.
	 */
	private static String quality2String(int newQuality) {
		String qualityVal = "1080p";
		switch (newQuality) {
			case R.id.quality_720:
				qualityVal = "720p";
				break;
			case R.id.quality_480:
				qualityVal = "480p";
				break;
			case R.id.quality_360:
				qualityVal = "360p";
				break;
			case R.id.quality_240:
				qualityVal = "240p";
				break;
			default:
				break;
		}
		return qualityVal;
	}

	@Override
	protected boolean closeSelector() {
		closeSystemUIDelayed();

		if (mLightLevels != null && mLightLevels.getVisibility() != GONE) {
			mLightLevels.setVisibility(GONE);
		}
		hideMenuCancel();
		animateMenuClose(mSettingsMenu);
		if (mHider != null) {
			mHider.showControls();
		}
		return true;
	}
	@Override
	protected void stopEdit() {
		closeSystemUIDelayed();
		SystemUtils.hideSystemUI(((Activity)getContext()).getWindow());
		AppUtils.hideKeyboard(mStreamTitleEditor);
		try {
			mStreamTitleEditor.clearFocus();
		} catch(Throwable e) {
		}
	}

	public YoutubeRecorderSetupFrame(Context context) {
		super(context);
	}
	public YoutubeRecorderSetupFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public YoutubeRecorderSetupFrame(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public YoutubeRecorderSetupFrame(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

		@Override
	public void initCtrls() {
		super.initCtrls();

		setBackgroundColor(Color.TRANSPARENT);


		TextView appVer = (TextView)findViewById(R.id.pre_rec_app_version);
		if (appVer != null) {
			appVer.setText(getContext().getString(R.string.youtube_app_name) + " 1.2.11448");
			// A long press on the version label closes the menu, then asks the listener to show
			// its info screen.
			appVer.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					animateMenuClose(mSettingsMenu);
					mListener.showInfo();
					return true;
				}
			});
		}
		if (mLiveIndicator != null) {
			mLiveIndicator.setText(quality2String(mQualitySetting));
		}

		View btnCancel = findViewById(R.id.cancel_record);
		WhiteButtonDrawable.changeDrawable(btnCancel);
		// Closes the menu and the keyboard and cancels the timer before reporting the cancel, so
		// no close fires later on a screen that is going away.
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenuCancel();
				animateMenuClose(mSettingsMenu);

				AppUtils.hideKeyboard(mStreamTitleEditor);
				mListener.BroadcastCancel();
			}
		});

		mStreamTitleEditor = (EditText) findViewById(R.id.stream_title_editor);
		// The filter caps the title at 50 characters, and longer pasted text is cut to fit.
		mStreamTitleEditor.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});

		mStreamTitleEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					stopEdit();
					handled = true;
				}
				return handled;
			}
		});

		int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		mStreamTitleEditor.setSystemUiVisibility(flags);
		mStreamTitleEditor.setOnFocusChangeListener(new OnFocusChangeListener() {
			// Re-entry guard. If closeSelector causes another focus change on the editor while it
			// runs, that nested call returns at once.
			private boolean reenter = false;
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (v != mStreamTitleEditor || reenter)
					return;
				reenter = true;
				if (hasFocus) {
					closeSelector();
				}
				reenter = false;
			}
		});

		mStartRecording = (Button)findViewById(R.id.recorder_start);
		if (mStartRecording != null) {
			mStartRecording.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					closeSystemUIDelayed();
					SystemUtils.hideSystemUI(((Activity)getContext()).getWindow());
					AppUtils.hideKeyboard(mStreamTitleEditor);

					// An empty title is not sent, so the stream keeps its current name. A
					// non-empty title goes out with the current privacy string before the start
					// request.
					String newName = mStreamTitleEditor.getText().toString();
					if (!TextUtils.isEmpty(newName)) {
						mListener.BroadcastRename(newName, null, false, getPrivacyString());
					}

					mListener.BroadcastStart();
				}
			});
			animateRecordButton();
		}

		View emailShare = findViewById(R.id.rec_share_email);
		WhiteButtonDrawable.changeDrawable(emailShare);
		emailShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenuCancel();
				animateMenuClose(mSettingsMenu);
				try {
					// A mailto: URI with no address opens an email composer with the stream URL as
					// body text. Any Throwable while building or launching it shows the no-email
					// error and tells the listener.
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
							Uri.parse("mailto:"));
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mStreamURL);
					mListener.activityForResult(emailIntent, 0);
					YoutubeApplication.getAnalytics().eventShare("Email", true);
				}
				catch (Throwable t) {
					AppUtils.showError(getContext(), getContext().getString(R.string.no_email_error));
					mListener.startActivityFailed();
				}
			}
		});
		View smsShare = findViewById(R.id.rec_share_sms);
		WhiteButtonDrawable.changeDrawable(smsShare);
		smsShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideMenuCancel();
				animateMenuClose(mSettingsMenu);
				try {
					// Same pattern for SMS, with the URL in the sms_body extra, but a failure only
					// tells the listener and shows no message.
					Intent sendIntent = new Intent(Intent.ACTION_VIEW);
					sendIntent.setData(Uri.parse("sms:"));
					sendIntent.putExtra("sms_body", mStreamURL);
					mListener.activityForResult(sendIntent, 0);
					YoutubeApplication.getAnalytics().eventShare("Messaging", true);
				}
				catch (Throwable t) {
					mListener.startActivityFailed();
				}
			}
		});
		// Each button is hidden unless its package is installed. The first two also need a device
		// account whose type contains the last argument.
		setupAppShareButton(R.id.rec_share_whatsapp, "WhatsApp", "com.whatsapp", "whatsapp");
		setupAppShareButton(R.id.rec_share_viber, "Viber", "com.viber.voip", "viber");
		setupAppShareButton(R.id.rec_share_facebook, "Facebook", "com.facebook.katana", null);
		setupAppShareButton(R.id.rec_share_gplus, "Google+", "com.google.android.apps.plus", null);
		setupAppShareButton(R.id.rec_share_twitter, "Twitter", "com.twitter.android", null);

		mUserInfoName = (TextView)findViewById(R.id.pre_rec_user_name);
		mUserInfoAvatar = (ImageView)findViewById(R.id.pre_rec_user_avatar);

		final ImageView btnSettings = (ImageView) findViewById(R.id.pre_rec_settings);

		mSettingsMenu = (ViewGroup) findViewById(R.id.pre_rec_settings_list);
		// The scrollable part is the menu itself if it is a ScrollView, otherwise its first direct
		// ScrollView child; deeper views are not searched. If none is found, scroll handling and
		// scroll-to-top are skipped.
		if (mSettingsMenu instanceof ScrollView) {
			mSettingsMenuScroll = (ScrollView) mSettingsMenu;
		}
		else {
			int count = mSettingsMenu.getChildCount();
			for ( int index = 0; index < count; ++index ) {
				final View child = mSettingsMenu.getChildAt( index );
				if( child instanceof ScrollView ) {
					mSettingsMenuScroll = (ScrollView) child;
					break;
				}
			}
		}
		if (mSettingsMenuScroll != null) {
			mSettingsMenuScroll.setVerticalScrollBarEnabled(false);
			mSettingsMenuScroll.setHorizontalScrollBarEnabled(false);
			mSettingsMenuScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
			// Any scroll inside the menu counts as activity and restarts the 10-second auto-close.
			mSettingsMenuScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
				@Override
				public void onScrollChanged() {
					hideMenu();
				}
			});
		}


		ViewTreeObserver viewTreeObserver2 = btnSettings.getViewTreeObserver();
		if (viewTreeObserver2.isAlive()) {
			// Waits for the first layout pass. The listener removes itself so it runs only once,
			// then waits another 100 ms before sizing. The SDK check picks the older name of the
			// same removal method.
			viewTreeObserver2.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
						btnSettings.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					else
						btnSettings.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					mUIHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							resizeSettingsMenu(btnSettings);
						}
					}, 100);
				}
			});
		}

		mSettingsProgress = (ProgressBar)findViewById(R.id.settings_progress);
		// mutate() gives this spinner its own drawable state, so the white tint does not change
		// other views that share the drawable.
		mSettingsProgress.getIndeterminateDrawable().mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

		setSettingsButtonColor((TextView) findViewById(R.id.quality_240));
		setSettingsButtonColor((TextView) findViewById(R.id.quality_360));
		setSettingsButtonColor((TextView) findViewById(R.id.quality_480));
		setSettingsButtonColor((TextView) findViewById(R.id.quality_720));
		setSettingsButtonColor((TextView) findViewById(R.id.quality_1080));

		setSettingsButtonColor((TextView) findViewById(R.id.privacy_public));
		setSettingsButtonColor((TextView) findViewById(R.id.privacy_unlisted));
		setSettingsButtonColor((TextView) findViewById(R.id.privacy_private));

		setupQualityButtons();

		// The saved choices start selected and disabled, so a tap on the current option sends no
		// click.
		View privacy = findViewById(mPrivacySetting);
		if (privacy != null) {
			privacy.setEnabled(false);
			privacy.setSelected(true);
			setButtonColor(privacy, true);
		}

		View quality = findViewById(mQualitySetting);
		if (quality != null) {
			quality.setEnabled(false);
			quality.setSelected(true);
			setButtonColor(quality, true);
		}

		View.OnClickListener privacyClick = new View.OnClickListener() {
			public void onClick(View v) {
				// Taps are ignored while an earlier change is still waiting for updated() to
				// re-enable the menu.
				if (mSettingsMenu.isEnabled()) {
					hideMenuCancel();
					// The tapped button's id becomes the setting and is saved before the request
					// goes out.
					mPrivacySetting = v.getId();
					String privacyVal = privacy2String(mPrivacySetting);
					SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(getContext());
					SharedPreferences.Editor ed = prf.edit();
					ed.putInt(PRIVACY_SETTING_KEY, mPrivacySetting);
					ed.apply();
					ed.commit();

					mSettingsProgress.setVisibility(View.VISIBLE);
					// The menu and the start button stay disabled and the spinner stays visible
					// until updated() runs. Only the privacy part of BroadcastSettings is filled
					// for this change.
					mSettingsMenu.setEnabled(false);
					mStartRecording.setEnabled(false);
					mListener.BroadcastSettings(true, privacyVal, false, null, false);
					// All three privacy buttons are reset to enabled and white, then the tapped
					// one is marked selected and disabled.
					setSettingsButtonEnable(findViewById(R.id.privacy_public));
					setSettingsButtonEnable(findViewById(R.id.privacy_unlisted));
					setSettingsButtonEnable(findViewById(R.id.privacy_private));
					v.setEnabled(false);
					v.setSelected(true);
					setButtonColor(v, true);
				}
			}
		};
		setSettingsButtonClickListener(findViewById(R.id.privacy_public), privacyClick);
		setSettingsButtonClickListener(findViewById(R.id.privacy_unlisted), privacyClick);
		setSettingsButtonClickListener(findViewById(R.id.privacy_private), privacyClick);

		View.OnClickListener qualityClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mSettingsMenu.isEnabled()) {
					hideMenuCancel();
					final Context c = getContext();
					final int newQuality = view.getId();

					// The 1080, 720 and 480 options need the full version. Without it the dialog
					// is shown and nothing changes; "later" only restarts the timer. If mListener
					// is null, this gate is skipped.
					if ((newQuality == R.id.quality_1080 || newQuality == R.id.quality_720 || newQuality == R.id.quality_480) &&
							mListener != null && !mListener.isFullVersion()) {
						final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
						// set title
						alertDialogBuilder.setCancelable(false).setTitle(R.string.youtube_app_name)
								.setMessage(R.string.full_version_only)
								.setPositiveButton(R.string.later, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										hideMenu();
									}
								})
								.setNegativeButton(R.string.purchase, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								});
						// create alert dialog
						final AlertDialog alertDialog = alertDialogBuilder.create();
						// show it
						AppUtils.showDialog((Activity) getContext(), alertDialog);
						return;
					}

					// Confirmation is needed for 1080 every time. For 720 and 480 it is needed
					// when the device is on neither Wi-Fi nor LTE, or when the Wi-Fi link looks
					// too slow. 360 and 240 never need it. Accepting calls changeQuality;
					// declining restarts the timer.
					boolean needConfirmation = false;
					if (newQuality == R.id.quality_1080) {
						needConfirmation = true;
					} else if (newQuality == R.id.quality_720 || newQuality == R.id.quality_480) {
						boolean isWifi = false;
						boolean isLTEConnected = false;
						// If the network lookup throws, the flags keep the values set so far. With
						// both false, the change then asks for confirmation.
						try {
							ConnectivityManager connManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
							NetworkInfo msgNetworkInfo = connManager.getActiveNetworkInfo();
							if (msgNetworkInfo != null && msgNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
								isWifi = true;
							} else {
								isWifi = false;
							}
							if (!isWifi) {
								TelephonyManager telMan = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
								// LTE is checked only when the active network is not Wi-Fi, and it
								// comes from the telephony network type.
								if (telMan.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
									isLTEConnected = true;
								} else {
									isLTEConnected = false;
								}
							}
						} catch (Throwable th) {
							Logger.e2(TAG, "get connection state EXCEPTION " + th.toString());
						}
						if (!isWifi && !isLTEConnected) {
							needConfirmation = true;
						} else if (isWifi) {
							WifiManager wifiMan = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
							WifiInfo wifiInfo = wifiMan.getConnectionInfo();
							if (wifiInfo != null) {
								// getLinkSpeed reports Mbps. The value is multiplied by 8 * 1024
								// and a 20% margin is added before comparing with videoBitrate.
								// For a link of 54: 54 * 8 * 1024 = 442368, plus 442368 / 5 =
								// 88473, gives 530841. Confirmation is needed only if videoBitrate
								// exceeds 530841.
								long bitrate = wifiInfo.getLinkSpeed();
								bitrate = bitrate * 8 * 1024;
								YoutubeLiveStreamBase.EncoderInfo encoderInfo = getEncoderInfo(newQuality);
								if (encoderInfo != null && encoderInfo.videoBitrate > (bitrate + bitrate / 5)) {
									Logger.w(TAG, "WIFI bitrate " + bitrate + " < requested bitrate " + encoderInfo.videoBitrate);
									needConfirmation = true;
								}
							}
						}
					}
					if (!needConfirmation) {
						changeQuality(newQuality);
					} else {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
						// set title
						alertDialogBuilder.setCancelable(false).setTitle(R.string.youtube_app_name)
								.setMessage(R.string.hd_dialog_message)
								.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										hideMenu();
									}
								})
								.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										changeQuality(newQuality);
									}
								});
						// create alert dialog
						AlertDialog alertDialog = alertDialogBuilder.create();
						// show it
						AppUtils.showDialog((Activity) getContext(), alertDialog);
					}
				}
			}
		};
		setSettingsButtonClickListener(findViewById(R.id.quality_1080), qualityClick);
		setSettingsButtonClickListener(findViewById(R.id.quality_720), qualityClick);
		setSettingsButtonClickListener(findViewById(R.id.quality_480), qualityClick);
		setSettingsButtonClickListener(findViewById(R.id.quality_360), qualityClick);
		setSettingsButtonClickListener(findViewById(R.id.quality_240), qualityClick);

		WhiteButtonDrawable.changeDrawable(btnSettings);

		// Toggles the menu. Opening first ends editing and closes other selectors, rebuilds the
		// quality options against the current camera resolutions and scrolls the list back to the
		// top.
		View.OnClickListener settingsOpener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSettingsMenu.getVisibility() == VISIBLE) {
					animateMenuClose(mSettingsMenu);
				} else {
					stopEdit();
					closeSelector();
					setupQualityButtons();
					if (mSettingsMenuScroll != null) {
						mSettingsMenuScroll.smoothScrollTo(0, 0);
					}
					animateMenuOpen(mSettingsMenu);
				}
			}
		};
		btnSettings.setOnClickListener(settingsOpener);
		if(mLiveIndicator != null) {
			mLiveIndicator.setOnClickListener(settingsOpener);
		}

		btnSettings.setLongClickable(true);
		// A long press toggles debug logging, and the dialog title shows the current state. "Yes"
		// saves the opposite flag, deletes the existing native log file if there is one and
		// switches ELogger to match. Errors while deleting are ignored so the switch still
		// applies.
		btnSettings.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
				final boolean dbg_enable = sp.getBoolean(DEBUG_SETTING_KEY, false);
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
				alertDialogBuilder.
						setCancelable(false).
						setTitle(dbg_enable ? R.string.log_desable : R.string.log_enable).
						setNegativeButton(R.string.log_no, null).
						setPositiveButton(R.string.log_yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										SharedPreferences.Editor ed = sp.edit();
										ed.putBoolean(DEBUG_SETTING_KEY, !dbg_enable);
										ed.apply();
										ed.commit();
										try {
											File f = new File(CameraRTMPJni.SDCARD_LOCATION + '/' + CameraRTMPJni.TEMP_ROOT_DIRRECTORY + "/youtube_jni.log");
											if (f.exists())
												f.delete();
										} catch(Throwable e) {}
										ELogger.SetEnable(!dbg_enable);
									}
								});
				AlertDialog alertDialog = alertDialogBuilder.create();
				AppUtils.showDialog((Activity)getContext(), alertDialog);
				return true;
			}
		});

		boolean logoutAllowed = true;
		View logout = findViewById(R.id.pre_rec_user_container);
		if (logout != null && logoutAllowed) {
			// Tapping the user row asks for confirmation, then asks the listener to switch the
			// user.
			logout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					animateMenuClose(mSettingsMenu);
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
					alertDialogBuilder.setCancelable(false).setTitle(R.string.youtube_app_name)
							.setMessage(R.string.user_switch)
							.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							})
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									mListener.switchUser();
								}
							});
					AlertDialog alertDialog = alertDialogBuilder.create();
					AppUtils.showDialog((Activity) getContext(), alertDialog);
				}
			});
		}

		final ViewGroup topContainer = (ViewGroup) findViewById(R.id.pre_recorder_controls_top);
		ViewTreeObserver viewTreeObserver = topContainer.getViewTreeObserver();
		if(viewTreeObserver.isAlive()) {
			// Places the light-level panel and the zoom indicator under the top bar once the bar
			// has a real height. A call with height 0 leaves the listener attached for a later
			// layout; the first non-zero height removes it.
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					if(topContainer.getHeight() != 0) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
							topContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						else
							topContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

						if (mLightLevels != null) {
							try {
								FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) mLightLevels.getLayoutParams();
								if (lp1 != null) {
									// The left margin follows the light group's window x only when
									// moveByX() is true. The top margin sits 6 dp above the bar's
									// bottom edge.
									if (mLightLevels.moveByX()) {
										int[] pos = new int[2];
										mLightGroup.getLocationInWindow(pos);
										lp1.leftMargin = pos[0];
									}
									lp1.topMargin = topContainer.getHeight() - SystemUtils.pxFromDp(getContext(), 6.0f);
									lp1.gravity = Gravity.TOP | Gravity.LEFT;
									mLightLevels.setLayoutParams(lp1);
								}
							} catch (Throwable e) {
							}
						}

						if (mZoomLevel != null) {
							try {
								ViewGroup.MarginLayoutParams lp1 = (ViewGroup.MarginLayoutParams) mZoomLevel.getLayoutParams();
								if (lp1 != null) {
									// The zoom indicator sits 5 dp below the bar. If the
									// layout-params cast fails, the error is swallowed and the
									// view stays where the layout put it.
									lp1.topMargin = topContainer.getHeight() + SystemUtils.pxFromDp(getContext(), 5.0f);
									mZoomLevel.setLayoutParams(lp1);
								}
							} catch (Throwable e) {
							}
						}
					}
				}
			});
		}

		// Registers the containers that mHider shows and hides together. The menu animations call
		// controlsOn and showControls on the same object.
		mHider.add(topContainer);
		mHider.add(findViewById(R.id.pre_rec_shares));
		mHider.add(findViewById(R.id.pre_recorder_controls_settings));
		mHider.showControls();

		// A tap on the bare frame ends editing and closes the selectors. switchControls runs only
		// when closeSelector returns false, and the version in this class never does.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				stopEdit();
				if (!closeSelector()) {
					mHider.switchControls();
				}
			}
		});
	}
	/**
	 * Uses the current image, the letter tile from setUserInfo, as both placeholder and error
	 * image, so a failed load leaves the tile in place. If the Glide call itself throws, it
	 * retries after 100 ms, for as long as the frame's parent is a ViewGroup.
	 */
	private void loadAvatar(final String avatarURL) {
		try {
			Drawable img = mUserInfoAvatar.getDrawable();
			Glide.
					with(getContext()).
					load(avatarURL).
					placeholder(img).
					error(img).
					dontAnimate().
					dontTransform().
					diskCacheStrategy(DiskCacheStrategy.ALL).
					into(mUserInfoAvatar);
		}
		catch (Throwable th) {
			Logger.e2(TAG, "loadAvatar Throwable " + th.toString());
			ViewParent p = getParent();
			if (p != null && (p instanceof ViewGroup)) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
						loadAvatar(avatarURL);
					}
				}, 100);
			}
		}
	}
	/**
	 * Shows the name and a 100 x 100 letter tile first, and swaps in the downloaded avatar only
	 * when a URL is given. mUserInfoName is used without a null check.
	 */
	public void setUserInfo(String userName, final String avatarURL) {
		mUserInfoName.setText(userName);
		if (mUserInfoAvatar != null) {
			mUserInfoAvatar.setImageBitmap(YoutubeCommentItem.getLetterTile(getContext(), userName, 100, 100, 80));
			if (!TextUtils.isEmpty(avatarURL)) {
				loadAvatar(avatarURL);
			}
		}
	}

	private void setSettingsButtonClickListener(View t, View.OnClickListener click) {
		if (t != null) {
			t.setOnClickListener(click);
		}
	}
	private void setSettingsButtonColor(TextView t) {
	}
	/**
	 * Resets one option to enabled, not selected and white text. A null view from a missing id is
	 * skipped.
	 */
	private void setSettingsButtonEnable(View t) {
		if (t != null) {
			t.setEnabled(true);
			t.setSelected(false);
			setButtonColor(t, false);
		}
	}

	/**
	 * A RadioButton is also a TextView, so it passes both checks and gets the same color. Any
	 * other View is left unchanged.
	 */
	private void setButtonColor(View radioButton, boolean selected) {
		int gSelectionColor = Color.argb( 255, 45, 159, 201);
		if (radioButton instanceof RadioButton) {
			((RadioButton)radioButton).setTextColor(selected ? gSelectionColor : Color.WHITE);
		}
		if (radioButton instanceof TextView) {
			((TextView)radioButton).setTextColor(selected ? gSelectionColor : Color.WHITE);
		}
	}
	/**
	 * Re-enables every quality button, then checkResolution hides the options the camera cannot
	 * deliver and marks the current one. Privacy gets the same reset and selection. The 240 row
	 * passes its own id as its divider id, so its "divider" is the button itself.
	 */
	private void setupQualityButtons() {
		setSettingsButtonEnable(findViewById(R.id.quality_240));
		setSettingsButtonEnable(findViewById(R.id.quality_360));
		setSettingsButtonEnable(findViewById(R.id.quality_480));
		setSettingsButtonEnable(findViewById(R.id.quality_720));
		setSettingsButtonEnable(findViewById(R.id.quality_1080));
		checkResolution(this, "240p", R.id.quality_240, R.id.quality_240, false);
		checkResolution(this, "360p", R.id.quality_360, R.id.quality_360_div, false);
		checkResolution(this, "480p", R.id.quality_480, R.id.quality_480_div, false);
		checkResolution(this, "720p", R.id.quality_720, R.id.quality_720_div, false);
		checkResolution(this, "1080p", R.id.quality_1080, R.id.quality_1080_div, false);

		setSettingsButtonEnable(findViewById(R.id.privacy_public));
		setSettingsButtonEnable(findViewById(R.id.privacy_unlisted));
		setSettingsButtonEnable(findViewById(R.id.privacy_private));

		View privacy = findViewById(mPrivacySetting);
		if (privacy != null) {
			setButtonColor(privacy, true);
			privacy.setEnabled(false);
			privacy.setSelected(true);
		}
	}
	private void enableResolution(View radioButton, View radioDiv, boolean enable) {
		radioButton.setVisibility(enable ? View.VISIBLE : View.GONE);
		if (radioDiv != null)
			radioDiv.setVisibility(enable ? View.VISIBLE : View.GONE);
	}
	/**
	 * A quality stays visible only if its encoder frame fits at least one resolution from the
	 * listener. For example, an encoder size of 1280 x 720 fits a 1920 x 1080 camera but not 640 x
	 * 480 alone. The first fit also sets selected and disabled state for the current quality. A
	 * null encoder result, the VPN flag for 720 or 1080, or any Throwable hides the option and its
	 * divider.
	 */
	private void checkResolution(View container, String res, int radioID, int divID, boolean VPNConnection) {
		View radioButton = container.findViewById(radioID);
		if (radioButton != null) {
			View radioDiv = container.findViewById(divID);
			try {
				if ((radioID == R.id.quality_1080 || radioID == R.id.quality_720) && VPNConnection) {
					enableResolution(radioButton, radioDiv, false);
				} else {
					final YoutubeLiveStreamBase.EncoderInfo encParams = YoutubeLiveStream.getEncoderInfoFromCDN(res);
					if (encParams != null) {
						final ArrayList<Point> resolutions = mListener.getCurrentResolutions();
						for (Point resolution : resolutions) {
							if (encParams.videoWidth <= resolution.x && encParams.videoHeight <= resolution.y) {
								enableResolution(radioButton, radioDiv, true);
								boolean currentQuality = mQualitySetting == radioID;
								radioButton.setSelected(currentQuality);
								radioButton.setEnabled(!currentQuality);
								setButtonColor(radioButton, currentQuality);
								return;
							}
						}
						enableResolution(radioButton, radioDiv, false);
					} else {
						enableResolution(radioButton, radioDiv, false);
					}
				}
			}
			catch (Throwable e) {
				enableResolution(radioButton, radioDiv, false);
			}
		}
	}
	/**
	 * Reads the settings button's on-screen y and retries every 100 ms while it is 0, because the
	 * button is not placed yet. The formula reduces to y minus 30 dp. For y = 1200, where 30 dp is
	 * 90 px, that gives 1110 px, and the smaller of that and settings_max_size is used.
	 */
	private void resizeSettingsMenu(final ImageView btnSettings) {
		if (mSettingsMenu != null) {
			ViewGroup.LayoutParams lp = mSettingsMenu.getLayoutParams();
			if (lp != null) {
				final int[] locationView = new int[2];
				btnSettings.getLocationOnScreen(locationView);
				if (locationView[1] == 0) {
					mUIHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							resizeSettingsMenu(btnSettings);
						}
					}, 100);
				} else {
					DisplayMetrics dm = getResources().getDisplayMetrics();
					final int screenH = dm.heightPixels;
					lp.height = Math.min((int) getResources().getDimension(R.dimen.settings_max_size), screenH - (screenH - locationView[1]) - SystemUtils.pxFromDp(getContext(), 30));
					mSettingsMenu.setLayoutParams(lp);
				}
			}
		}
	}
	/**
	 * Sets the view visible before animating so the animation is drawn. It grows from zero out of
	 * the bottom-right corner over 100 ms, and the auto-close timer starts when the animation
	 * ends.
	 */
	private void animateMenuOpen(final View view) {
		view.setVisibility(VISIBLE);
		mHider.controlsOn();

		ScaleAnimation grow =  new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f );

		grow.setDuration(100);
		grow.setFillAfter(true);
		grow.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				view.clearAnimation();
				hideMenu();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});

		view.startAnimation(grow);
	}
	/**
	 * Does nothing for a null or hidden view. It shrinks into the bottom-right corner over 100 ms,
	 * and fillAfter keeps it at zero scale until the end. Only then is it set to GONE, the
	 * controls shown again and the timer cancelled.
	 */
	private void animateMenuClose(final View view) {
		if (view != null && view.getVisibility() == VISIBLE) {
			ScaleAnimation shrink =  new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 1.0f );

			shrink.setDuration(100);
			shrink.setFillAfter(true);
			shrink.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					view.clearAnimation();
					view.setVisibility(GONE);
					mHider.showControls();
					hideMenuCancel();
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});

			view.startAnimation(shrink);
		}
	}
	/**
	 * Saves the quality, shows the spinner, disables the menu and sends only the quality part of
	 * the settings. setupQualityButtons rebuilds the options from the new static value, and the
	 * chosen button is then marked again. Unlike a privacy change, the start button stays enabled.
	 */
	private void changeQuality(final int newQuality) {
		mQualitySetting = newQuality;
		String qualityVal = quality2String(mQualitySetting);
		SharedPreferences prf = PreferenceManager.getDefaultSharedPreferences(getContext());
		SharedPreferences.Editor ed = prf.edit();
		ed.putInt(QUALITY_SETTING_KEY, mQualitySetting);
		ed.apply();
		ed.commit();

		mSettingsProgress.setVisibility(View.VISIBLE);
		mSettingsMenu.setEnabled(false);
		mListener.BroadcastSettings(false, null, true, qualityVal, false);
		setupQualityButtons();
		View v = findViewById(newQuality);
		v.setEnabled(false);
		v.setSelected(true);
		setButtonColor(v, true);

	}
	/**
	 * For a state-list background, the drawable for the current state is the one checked. An
	 * AnimationDrawable is started 100 ms later through mUIHandler.
	 */
	private void animateRecordButton() {
		Drawable bg = mStartRecording.getBackground();
		Drawable current = bg;
		if (bg instanceof StateListDrawable) {
			StateListDrawable background = (StateListDrawable) bg;
			current = background.getCurrent();
		}

		if (current instanceof AnimationDrawable) {
			final AnimationDrawable btnAnimation = (AnimationDrawable)current;
			mUIHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					btnAnimation.start();
					btnAnimation.setVisible(true, true);
				}
			}, 100);
		}
	}
	/**
	 * Ends a settings change: it re-enables the menu, hides the spinner and restarts the
	 * auto-close. Then it refreshes privacy, the quality label and the start button. If the menu
	 * view was never found, the frame is made visible instead.
	 */
	public void updated() {
		if (mSettingsMenu != null) {
			mSettingsMenu.setEnabled(true);
			mSettingsProgress.setVisibility(View.GONE);
			hideMenu();
		}
		else
			setVisibility(View.VISIBLE);
		updatePrivacy();
		if (mLiveIndicator != null) {
			mLiveIndicator.setText(quality2String(mQualitySetting));
		}
		mStartRecording.setEnabled(true);
	}

	/**
	 * Hides the button when the package is missing, or when appAccount is set and no account type
	 * contains it. The match is a substring match, so any type that includes the word counts.
	 * Otherwise the button gets the white style and calls goToShareApp with the app name and
	 * package.
	 */
	private void setupAppShareButton(int ViewID, final String appName, final String appPackage, final String appAccount) {
		View shareButton = findViewById(ViewID);
		if (shareButton != null) {
			if (!SystemUtils.isAppInstalled(getContext(), appPackage)) {
				shareButton.setVisibility(View.GONE);
			} else {
				if (!TextUtils.isEmpty(appAccount)) {
					boolean haveAccount = false;
					AccountManager acMng = AccountManager.get(getContext());
					Account[] accounts = acMng.getAccounts();
					if (accounts != null) {
						for (Account account : accounts) {
							if (account.type.indexOf(appAccount) != -1) {
								haveAccount = true;
								break;
							}
						}
					}
					if (!haveAccount) {
						shareButton.setVisibility(View.GONE);
						return;
					}
				}
				WhiteButtonDrawable.changeDrawable(shareButton);
				shareButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						goToShareApp(appName, appPackage, null, true);
					}
				});
			}
		}
	}
}
