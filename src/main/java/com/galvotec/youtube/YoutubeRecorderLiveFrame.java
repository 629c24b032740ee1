/*
 * Live-broadcast recording overlay: a frame of camera controls that shows elapsed time, stream
 * health and stream info, and hosts one shared selector strip used either for camera colour
 * effects or for share targets. initCtrls must run before the other instance methods, because it
 * looks up every view, wires the buttons and starts the elapsed-time timer. Its layout listeners
 * record the top and bottom bar heights from which the selector and stop button are placed.
 * mSelectorState tracks which panel the selector shows, and closeSelector undoes what openSelector
 * and moveStopButtonUp changed. The effect list is static, rebuilt off the UI thread by
 * setFiltersList from the camera parameters, and read by showFilters.
 */
package com.galvotec.youtube;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.miravio.tildaLib.Utils.Logger.Logger;
import com.miravio.tildaLib.Utils.SystemUtils;
import com.brinotia.utils.AppUtils;
import com.brinotia.utils.RecorderSelector;
import com.galvotec.youtube.YoutubeLiveStreamBase.YoutubeVideoCategory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class YoutubeRecorderLiveFrame extends FrameLayoutWithCameraControls {
	/**
	 * Key looked up in Camera.Parameters whose value, when present, is a comma-separated list of
	 * device-specific effect names that replaces the standard colour-effect list.
	 */
	public final static String HUAWEI_SUPPORTED_EFFECTS = "hw-effect-supported";

	/**
	 * One share target: the icon, label and component names of an activity that resolved the share
	 * intent; the instance itself is the selector's callback data, and its fields feed
	 * goToShareApp.
	 */
	public static class AppInfo {
		public AppInfo(Drawable icon, String label, String packageName, String className) {
			this.icon = icon;
			this.label = label;
			this.packageName = packageName;
			this.className = className;
		}

		public Drawable icon;
		public String label;
		public String packageName;
		public String className;
	}

	/**
	 * internal_name is the camera's own effect value, passed to setCurrentEffect and compared with
	 * the current effect; name is the cleaned, capitalised label shown in the selector.
	 */
	private static class EffectInfo {
		public String name;
		public String internal_name;
		Drawable icon;

		public EffectInfo() {
			name = null;
			internal_name = null;
			icon = null;
		}
	}

	/**
	 * Length of the countdown, long enough that it is used purely as a count-up clock for the
	 * broadcast.
	 */
	private static final long mCountTime = TimeUnit.DAYS.toMillis(5);
	/**
	 * Static, so shared by every frame; shareCurrentBroadcast lists its entries each time the
	 * share panel opens.
	 */
	public static List<AppInfo> mListPackages = new ArrayList<YoutubeRecorderLiveFrame.AppInfo>();
	/**
	 * Static and shared across frames; the background task in setFiltersList rebuilds it while
	 * holding the lock on the list itself.
	 */
	private static final List<EffectInfo> mListEffects = new ArrayList<YoutubeRecorderLiveFrame.EffectInfo>();

	RecorderBottomBackground mBottomContainer;
	private View mButtonStopRecord;
	private TextView mRecorderCounter;
	private RecordingCountDownTimer mCountdownTimer;
	private View mButtonEdit;
	/**
	 * Hole radius measured in the bottom layout listener; it is both the stop button's resting
	 * bottom margin and half its size, and the margin is restored to it whenever the filter panel
	 * closes.
	 */
	private int mButtonStopRecordBottomOffset;

	public class RecordingCountDownTimer extends CountDownTimer {
		public RecordingCountDownTimer() {
			// Counts down 5 days with a tick every 500 ms, so each new whole second reaches the
			// display within half a second.
			super(mCountTime, 500);
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long millisUntilFinished) {
			try {
				// Elapsed time is the total minus what remains; with 65,000 ms gone, 65 seconds
				// are formatted as 01:05.
				long timeElapsed = mCountTime - millisUntilFinished;
				mRecorderCounter.setText(DateUtils
						.formatElapsedTime(timeElapsed / 1000));
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Fallback heights used until the layout listeners measure the real bars, for instance if a
	 * selector is created before the first layout pass.
	 */
	private int mBottomContainerHeight = 100;
	private int mTopContainerHeight = 100;

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The frame leaves for good when its broadcast ends, and its timer with it.
		if (mCountdownTimer != null)
			mCountdownTimer.cancel();
	}

	public YoutubeRecorderLiveFrame(final Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public YoutubeRecorderLiveFrame(final Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public YoutubeRecorderLiveFrame(final Context context) {
		super(context);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public YoutubeRecorderLiveFrame(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	private TextView mStreamInfo = null;

	public enum SelectorState {
		NONE, SHOWING_FILTERS, SHOWING_SHARE
	}

	private SelectorState mSelectorState = SelectorState.NONE;
	private RecorderSelector mSelector = null;

	private View mShareButton = null;
	private View mFiltersButton = null;

	/**
	 * Needs initCtrls to have run, since mStreamInfo is only looked up there.
	 */
	public void setStreamInfo(String streamInfo) {
		mStreamInfo.setText(streamInfo);
	}

	protected TextView mLiveIndicatorInfo = null;

	@Override
	public void updatePrivacy() {
		if (mLiveIndicatorInfo != null) {
			// Privacy is stored as a radio-button id: private shows a closed lock, any other
			// non-public id an open lock, and public no icon.
			final int currPrivacy = YoutubeRecorderSetupFrame.getPrivacy();
			if (currPrivacy != R.id.privacy_public)
				mLiveIndicatorInfo.setCompoundDrawablesWithIntrinsicBounds(
						currPrivacy == R.id.privacy_private ? R.drawable.youtube_ic_lock_outline
								: R.drawable.youtube_ic_lock_open, 0, 0, 0);
			else
				mLiveIndicatorInfo.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

			// The indicator text is the quality string from the setup frame, refreshed on every
			// privacy update.
			mLiveIndicatorInfo.setText(YoutubeRecorderSetupFrame
					.getQuality(getContext()));
		}
	}

	private View mStreamHealthContainer = null;
	private TextView mStreamHealthStatus = null;

	/**
	 * Null or empty text hides the whole health container; any other value is shown and makes it
	 * visible. Needs initCtrls first.
	 */
	public void setHealth(String newVal) {
		if (TextUtils.isEmpty(newVal))
			mStreamHealthContainer.setVisibility(GONE);
		else {
			mStreamHealthStatus.setText(newVal);
			mStreamHealthContainer.setVisibility(VISIBLE);
		}
	}

	@Override
	public void initCtrls() {
		super.initCtrls();

		// Colour 0 is fully transparent, so only the controls draw over whatever lies beneath the
		// frame.
		setBackgroundColor(0);

		mLiveIndicatorInfo = null;

		mStreamHealthContainer = findViewById(R.id.rec_stream_health);
		mStreamHealthStatus = (TextView) findViewById(R.id.rec_stream_health_status);
		mStreamHealthContainer.setVisibility(GONE);

		mStreamInfo = (TextView) findViewById(R.id.rec_stream_info);
		// A long press on the info area toggles the stream info, and a tap on the info hides it;
		// INVISIBLE keeps its layout space so nothing shifts.
		findViewById(R.id.record_info_layout).setOnLongClickListener(
				new OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {
						if (mStreamInfo.getVisibility() == View.VISIBLE)
							mStreamInfo.setVisibility(View.INVISIBLE);
						else
							mStreamInfo.setVisibility(View.VISIBLE);
						return true;
					}
				});

		mStreamInfo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mStreamInfo.setVisibility(View.INVISIBLE);
			}
		});

		// stop-record button
		mButtonStopRecord = findViewById(R.id.rec_button);
		mButtonStopRecord.setVisibility(View.GONE);
		// Any open selector is closed before the listener is told to cancel the broadcast.
		mButtonStopRecord.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				closeSelector();
				mListener.BroadcastCancel();
			}
		});

		mButtonEdit = findViewById(R.id.rec_edit);
		mButtonEdit.setOnClickListener(new OnClickListener() {

			// These fields belong to the listener object, so they persist between dialog openings;
			// mCategories is fetched once, when initCtrls creates this listener.
			private TextView mEditTitle;
			private Spinner mEditCategory;
			private YoutubeVideoCategory mCurrentCategory = null;
			private YoutubeVideoCategory mSelectedCategory = null;
			private final List<YoutubeVideoCategory> mCategories = mListener
					.getVideoCategories();

			@Override
			public void onClick(View v) {
				YoutubeApplication.getAnalytics().eventBroadcastEditPressed();

				closeSelector();
				final View dialogView = LayoutInflater.from(getContext())
						.inflate(R.layout.youtube_stream_edit, null);
				final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						getContext());
				alertDialogBuilder.setCancelable(true).setView(dialogView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										RadioGroup privSetting = (RadioGroup) dialogView
												.findViewById(R.id.privacy_setting);
										int newPrivacy = privSetting
												.getCheckedRadioButtonId();
										// Privacy is written back only when the chosen radio id
										// differs from the stored one, and the flag tells the
										// listener whether it changed.
										final boolean privacyDirty = (newPrivacy != YoutubeRecorderSetupFrame
												.getPrivacy());
										if (privacyDirty)
											YoutubeRecorderSetupFrame
													.setPrivacy(getContext(),
															newPrivacy);

										// When the picked category has the same id as the current
										// one, ignoring case, null is passed instead, so
										// BroadcastRename only gets a category that differs.
										if (mCurrentCategory != null
												&& mSelectedCategory != null
												&& mCurrentCategory.mCategoryID
														.equalsIgnoreCase(mSelectedCategory.mCategoryID))
											mSelectedCategory = null;

										mListener
												.BroadcastRename(
														mEditTitle.getText()
																.toString(),
														mSelectedCategory,
														privacyDirty,
														YoutubeRecorderSetupFrame
																.getPrivacyString());
										closeSystemUIDelayed();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										closeSystemUIDelayed();
									}
								});

				final AlertDialog alertDialog = alertDialogBuilder.create();

				// Pre-checks the radio button whose id equals the stored privacy; a stored id
				// absent from this layout leaves nothing checked.
				RadioButton privSetting = (RadioButton) dialogView
						.findViewById(YoutubeRecorderSetupFrame.getPrivacy());
				if (privSetting != null)
					privSetting.setChecked(true);

				mEditTitle = (TextView) dialogView
						.findViewById(R.id.stream_title_editor);
				ViewGroup.LayoutParams lp = mEditTitle.getLayoutParams();

				Point pt = SystemUtils.getScreenSize(getContext());
				// The title editor is two thirds of the longer screen side, so on a 1920x1080
				// screen it is 1280 px wide in either orientation.
				lp.width = Math.max(pt.x, pt.y) * 2 / 3;
				mEditTitle.setLayoutParams(lp);

				if (mEditTitle != null)
					mEditTitle.setText(mListener.getVideoTitle());
				// Titles are capped at 50 characters as they are typed.
				mEditTitle.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
						50) });
				mEditTitle
						.setOnEditorActionListener(new TextView.OnEditorActionListener() {
							@Override
							public boolean onEditorAction(TextView v,
									int actionId, KeyEvent event) {
								boolean handled = false;
								// Only the Done action is consumed: it hides the keyboard and
								// drops focus; other actions fall through to the default handling.
								if (actionId == EditorInfo.IME_ACTION_DONE) {
									AppUtils.hideKeyboard(mEditTitle);
									mEditTitle.clearFocus();
									handled = true;
								}
								return handled;
							}
						});

				mEditCategory = (Spinner) dialogView
						.findViewById(R.id.stream_category_editor);

				if (mEditCategory != null) {
					// Rows are added in the same order as mCategories, so a spinner position
					// indexes mCategories directly in onItemSelected.
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(
							getContext(),
							R.layout.youtube_stream_edit_spinner_item);
					adapter.setDropDownViewResource(R.layout.youtube_stream_edit_spinner_list_item);
					for (YoutubeVideoCategory item : mCategories)
						adapter.add(item.mCategoryTitle);
					mEditCategory.setAdapter(adapter);

					mEditCategory
							.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

								@Override
								public void onItemSelected(
										AdapterView<?> parent, View view,
										int position, long id) {
									closeSystemUIDialog(alertDialog);
									mSelectedCategory = mCategories.get(position);
								}

								@Override
								public void onNothingSelected(
										AdapterView<?> parent) {
									closeSystemUIDialog(alertDialog);
									mSelectedCategory = null;
								}
							});

					// Both start as the broadcast's current category; they only differ once the
					// user picks another row.
					mCurrentCategory = mListener.getVideoCategory();
					mSelectedCategory = mListener.getVideoCategory();
					// Preselects the row whose category id matches the current one, ignoring case;
					// with no match the spinner keeps its first row.
					for (int i = 0; i < mCategories.size(); i++) {
						final YoutubeVideoCategory item = mCategories.get(i);
						if (item.mCategoryID
								.equalsIgnoreCase(mSelectedCategory.mCategoryID)) {
							mEditCategory.setSelection(i);
							break;
						}
					}
				}

				// The context is cast to Activity, so the frame must be inflated with an Activity
				// context.
				AppUtils.showDialog((Activity) getContext(), alertDialog);
				// Clearing these two flags lets the dialog window take focus and bring up the soft
				// keyboard for the title editor.
				alertDialog.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
								| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

			}
		});
		// With no categories the edit button is dimmed and made unclickable; enableEdit undoes
		// both.
		if (mListener.getVideoCategories().isEmpty()) {
			mButtonEdit.setClickable(false);
			mButtonEdit.setAlpha(DISABLED_ALPHA);
		}

		mFiltersButton = findViewById(R.id.rec_filters);
		mFiltersButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showFilters();
			}
		});

		// INVISIBLE rather than GONE keeps the button's space; setFiltersList sets this again once
		// the effect list is rebuilt.
		mFiltersButton
				.setVisibility(mListEffects.isEmpty() ? View.INVISIBLE : View.VISIBLE);

		mShareButton = findViewById(R.id.rec_share);
		mShareButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				shareCurrentBroadcast();
			}
		});
		mRecorderCounter = (TextView) findViewById(R.id.rec_timer);
		mRecorderCounter.setText(DateUtils.formatElapsedTime(0));

		// The counter gets a fixed width from the text width of 0:00:00 plus padding and 5 dp, so
		// it does not resize as the time grows up to hours.
		int timerW = SystemUtils.pxFromDp(getContext(), 5)
				+ AppUtils.getTextWidth(
						mRecorderCounter, "0:00:00")
				+ mRecorderCounter.getPaddingLeft()
				+ mRecorderCounter.getPaddingRight();
		ViewGroup.LayoutParams lp = mRecorderCounter.getLayoutParams();
		if (lp != null)
			lp.width = timerW;

		// The elapsed clock starts from zero when the controls are initialised.
		mCountdownTimer = new RecordingCountDownTimer();
		mCountdownTimer.start();

		final ViewGroup topContainer = (ViewGroup) findViewById(R.id.recorder_controls_top);
		ViewTreeObserver viewTreeObserver = topContainer.getViewTreeObserver();
		if (viewTreeObserver.isAlive()) {
			viewTreeObserver
					.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// Layout passes can report a zero height before the bar is measured;
							// the listener waits for a real height, then removes itself so the
							// adjustments run only once.
							if (topContainer.getHeight() != 0) {
								if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
									topContainer.getViewTreeObserver()
											.removeGlobalOnLayoutListener(this);
								else
									topContainer.getViewTreeObserver()
											.removeOnGlobalLayoutListener(this);

								mTopContainerHeight = topContainer.getHeight();

								try {
									final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mStreamHealthContainer
											.getLayoutParams();
									if (lp != null) {
										// The health view sits 5 dp below the top bar; the zoom
										// and sound-level views below get the same offset.
										lp.topMargin = mTopContainerHeight
												+ SystemUtils.pxFromDp(
														getContext(), 5);
										mStreamHealthContainer.setLayoutParams(lp);
									}
								} catch (final Throwable e) {
								}

								if (mZoomLevel != null)
									try {
										final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mZoomLevel
												.getLayoutParams();
										if (lp != null) {
											lp.topMargin = mTopContainerHeight
													+ SystemUtils.pxFromDp(
															getContext(), 5);
											mZoomLevel.setLayoutParams(lp);
										}
									} catch (final Throwable e) {
									}
								if (mSoundLevelContainer != null)
									try {
										final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mSoundLevelContainer
												.getLayoutParams();
										if (lp != null) {
											lp.topMargin = mTopContainerHeight
													+ SystemUtils.pxFromDp(
															getContext(), 5);
											mSoundLevelContainer
													.setLayoutParams(lp);
										}
									} catch (final Throwable e) {
									}

								try {
									final View v = findViewById(R.id.record_info_layout);
									if (v != null) {
										final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v
												.getLayoutParams();
										if (lp != null) {
											// The info area is inset from each side by twice the
											// top bar height, so a 120 px bar gives 240 px
											// margins.
											lp.leftMargin = mTopContainerHeight * 2;
											lp.rightMargin = mTopContainerHeight * 2;
											v.setLayoutParams(lp);
										}
									}
								} catch (final Throwable e) {
								}

							}
						}
					});
		}

		mBottomContainer = (RecorderBottomBackground) findViewById(R.id.recorder_controls_bottom);
		viewTreeObserver = mBottomContainer.getViewTreeObserver();
		if (viewTreeObserver.isAlive()) {
			viewTreeObserver
					.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// This listener removes itself on its first callback whatever the
							// height, so the bottom bar is measured only once.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
								mBottomContainer.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
							else
								mBottomContainer.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);

							mBottomContainerHeight = mBottomContainer
									.getHeight();

							// The stop button is centred in the hole of the bottom background:
							// with a radius of 60 px it is 120x120 px and sits 60 px above the
							// bottom.
							mButtonStopRecordBottomOffset = (int) RecorderBottomBackground
									.getHoleRadius(getContext(),
											mBottomContainerHeight);
							FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mButtonStopRecord
									.getLayoutParams();
							if (lp == null) {
								lp = new FrameLayout.LayoutParams(
										ViewGroup.LayoutParams.MATCH_PARENT,
										ViewGroup.LayoutParams.WRAP_CONTENT);
							}
							lp.gravity = Gravity.CENTER_HORIZONTAL
									| Gravity.BOTTOM;
							lp.bottomMargin = mButtonStopRecordBottomOffset;
							lp.width = mButtonStopRecordBottomOffset * 2;
							lp.height = mButtonStopRecordBottomOffset * 2;
							mButtonStopRecord.setLayoutParams(lp);
							// The button stays GONE from initCtrls until now, so it never appears
							// before it has been placed.
							mButtonStopRecord.setVisibility(View.VISIBLE);

							if (mLightLevels != null) {
								try {
									FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) mLightLevels
											.getLayoutParams();
									if (lp1 != null) {
										// When the light-level view moves horizontally, its right
										// margin lines it up with mLightGroup: on a 1920 px wide
										// screen with the group at x 1500 and a 200 px bar, the
										// margin is 220 px.
										if (mLightLevels.moveByX()) {
											final Point scrSize = SystemUtils
													.getScreenSize(getContext());
											int[] pos = new int[2];
											mLightGroup.getLocationInWindow(pos);
											lp1.rightMargin = scrSize.x
													- pos[0]
													- mBottomContainerHeight;
										}
										// It rests 2 dp above the bottom bar, anchored to the
										// bottom right.
										lp1.bottomMargin = mBottomContainerHeight
												+ SystemUtils.pxFromDp(
														getContext(), 2);
										lp1.gravity = Gravity.RIGHT
												| Gravity.BOTTOM;

										mLightLevels
												.setLayoutParams(lp1);
									}
								} catch (final Throwable e) {
								}
							}
							if (mSoundLevelContainer != null)
								try {
									final ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) mSoundLevelContainer
											.getLayoutParams();
									if (lp2 != null) {
										lp2.bottomMargin = mBottomContainerHeight
												+ SystemUtils.pxFromDp(
														getContext(), 5);
										mSoundLevelContainer
												.setLayoutParams(lp2);
									}
								} catch (final Throwable e) {
								}

						}
					});
		}
		// mHider shows and hides the two bars together; they start shown.
		mHider.add(topContainer);
		mHider.add(mBottomContainer);
		mHider.showControls();

		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A tap on the frame first closes whatever selector is open, and only when nothing
				// was open does it toggle the bars.
				if (!closeSelector())
					mHider.switchControls();
			}
		});

		updatePrivacy();
	}

	public void enableEdit() {
		mButtonEdit.setClickable(true);
		mButtonEdit.setAlpha(1.0f);
	}

	@Override
	protected void hiderShowControls() {
		// The system UI is closed with a delay before the bars are shown.
		closeSystemUIDelayed();
		mHider.showControls();
	}

	@Override
	protected boolean closeSelector() {
		closeSystemUIDelayed();
		boolean retVal = true;
		// An open mLightLevels view takes priority: only it is hidden and true returned, leaving
		// any selector as it is until the next call.
		if (mLightLevels != null && mLightLevels.getVisibility() != View.GONE) {
			mLightLevels.setVisibility(View.GONE);
			if (mHider != null)
				mHider.showControls();
			return retVal;
		}

		if (mSelectorState == SelectorState.NONE)
			retVal = false;
		else {
			// Only the filter panel lifts the stop button, so only that state puts it back at the
			// hole radius.
			if (mSelectorState == SelectorState.SHOWING_FILTERS) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mButtonStopRecord
						.getLayoutParams();
				lp.bottomMargin = mButtonStopRecordBottomOffset;
				mButtonStopRecord.setLayoutParams(lp);
			}
			// The hole is shown again and the selector emptied, so the next panel starts from a
			// clean item list.
			mBottomContainer.showHole(true);
			mSelector.setVisibility(View.GONE);
			mSelector.clear();
			mSelectorState = SelectorState.NONE;
			mHider.showControls();
		}
		return retVal;
	}

	private void moveStopButtonUp() {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mButtonStopRecord
				.getLayoutParams();
		// The button is lifted above the bar and the selector scroller plus 5 dp: a 200 px bar and
		// a 150 px scroller give 350 px plus 5 dp.
		lp.bottomMargin = mBottomContainerHeight + mSelector.mScrollerH
				+ SystemUtils.pxFromDp(getContext(), 5);
		mButtonStopRecord.setLayoutParams(lp);
		mBottomContainer.showHole(false);
	}

	private void openSelector() {
		// The lift is skipped while the scroller height is still 0; gotHeight performs it once the
		// height is known.
		if (mSelectorState == SelectorState.SHOWING_FILTERS
				&& mSelector.mScrollerH > 0) {
			moveStopButtonUp();
		}
		mSelector.setVisibility(View.VISIBLE);
		// 10000 is passed to the selector's auto-hide; when it hides, selectorHidden runs
		// closeSelector.
		mSelector.startHiding(10000);
		mHider.controlsOn();
	}

	/**
	 * One selector instance is reused: share places it against the top bar and filters against the
	 * bottom bar, so each call re-lays it out for the requested side.
	 */
	private void createSelector(boolean top) {
		if (mSelector != null)
			mSelector.setLayout(top ? mTopContainerHeight
					: mBottomContainerHeight, top);
		else {
			mSelector = new RecorderSelector(this,
					top ? mTopContainerHeight : mBottomContainerHeight, top);
			mSelector
					.setSelectorListener(new com.brinotia.utils.RecorderSelector.OnClickListener() {
						@Override
						public void gotHeight(int h) {
							// Handles the case where openSelector ran before the scroller height
							// was known.
							if (mSelectorState == SelectorState.SHOWING_FILTERS)
								moveStopButtonUp();
						}

						@Override
						public void onClickSelector(Object callbackData) {
							if (mSelectorState == SelectorState.SHOWING_FILTERS) {
								// In filter mode the callback data is the list index set by
								// showFilters, and the matching effect's internal name goes to the
								// listener.
								if (callbackData instanceof Integer) {
									int index = (Integer) callbackData;
									String selectedEffect = mListEffects
											.get(index).internal_name;

									YoutubeApplication.getAnalytics()
											.eventEffectSelected(selectedEffect);

									mListener.setCurrentEffect(selectedEffect);
								}
							} else if (mSelectorState == SelectorState.SHOWING_SHARE) {
								// A share choice closes the panel before launching the app,
								// whereas an effect choice leaves it open for trying more.
								closeSelector();

								if (callbackData != null
										&& callbackData instanceof AppInfo) {
									final AppInfo item = (AppInfo) callbackData;
									goToShareApp(item.label, item.packageName,
											item.className, false);
								}
							}
						}

						@Override
						public void selectorHidden() {
							closeSelector();
						}
					});
		}
	}

	public boolean handleBack() {
		return closeSelector();
	}

	private void showFilters() {
		createSelector(false);
		// Pressing the button again while filters show closes the panel, so the button acts as a
		// toggle.
		if (SelectorState.SHOWING_FILTERS == mSelectorState) {
			closeSelector();
		} else {
			YoutubeApplication.getAnalytics().eventEffectsPanelOpened();

			mSelectorState = SelectorState.SHOWING_FILTERS;

			mSelector.clear();

			final String currentEffect = mListener.getCurrentEffect();
			final int count = mListEffects.size();
			for (int i = 0; i < count; i++) {
				EffectInfo ei = mListEffects.get(i);
				// The item whose internal name equals the current effect, ignoring case, is marked
				// selected; its index is the callback data.
				mSelector.addItem(
						currentEffect.equalsIgnoreCase(ei.internal_name),
						ei.icon, true, ei.name, Integer.valueOf(i), 0);
			}
			if (mSelector.getVisibility() != View.VISIBLE) {
				openSelector();
			}
		}
	}

	private void shareCurrentBroadcast() {
		createSelector(true);

		if (SelectorState.SHOWING_SHARE == mSelectorState) {
			closeSelector();
		} else {
			// Switching straight from filters to share puts the stop button back in its hole and
			// reshows the hole, as the share panel does not lift it.
			if (mSelectorState == SelectorState.SHOWING_FILTERS) {
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mButtonStopRecord
						.getLayoutParams();
				lp.bottomMargin = mButtonStopRecordBottomOffset;
				mButtonStopRecord.setLayoutParams(lp);
				mBottomContainer.showHole(true);
			}

			YoutubeApplication.getAnalytics().eventSharePanelOpened();
			mSelectorState = SelectorState.SHOWING_SHARE;
			mSelector.clear();
			for (AppInfo item : mListPackages)
				mSelector.addItem(false, item.icon, false, item.label, item, 0);

			if (mSelector.getVisibility() != View.VISIBLE) {
				openSelector();
			}
		}
	}

	/**
	 * Builds one AppInfo for each activity that accepts a plain-text ACTION_SEND, in the order the
	 * package manager returns them; the list is empty when none do.
	 */
	public static List<AppInfo> getShareActivities(Context c) {
		final PackageManager pm = c.getPackageManager();
		List<AppInfo> retVal = new ArrayList<YoutubeRecorderLiveFrame.AppInfo>();

		final String mimeType = "text/plain";

		final Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType(mimeType);

		final List<ResolveInfo> resInfo = pm.queryIntentActivities(
				shareIntent, 0);
		if (!resInfo.isEmpty()) {
			for (ResolveInfo resolveInfo : resInfo) {
				String packageName = resolveInfo.activityInfo.packageName;
				Drawable d = resolveInfo.loadIcon(pm);
				String label = String.valueOf(resolveInfo.loadLabel(pm));
				retVal.add(new AppInfo(d, label, packageName,
						resolveInfo.activityInfo.name));
			}
		}
		return retVal;
	}

	/**
	 * Returns null and logs a warning when the asset cannot be opened; otherwise returns whatever
	 * BitmapFactory decodes, and the stream is closed in every case.
	 */
	private static Bitmap getBitmapFromAsset(final AssetManager assetManager,
			final String strName) {
		InputStream stream;
		try {
			stream = assetManager.open(strName);
		} catch (Throwable e) {
			Logger.w("EFFECTS", "not found " + strName);
			return null;
		}
		try {
			return BitmapFactory.decodeStream(stream);
		} finally {
			try {
				stream.close();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Clears the shared list at once, then rebuilds it in a background task; a null frame just
	 * skips the button update afterwards.
	 */
	public static void setFiltersList(final Context c,
			final Camera camera, final boolean isFrontCamera,
			final YoutubeRecorderLiveFrame frame) {
		mListEffects.clear();

		final AssetManager assetManager = c.getAssets();
		SystemUtils.startTask(new AsyncTask<Void, Void, Void>() {

			private String[] m_SupportedColorEffects = null;

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the UI thread after the rebuild and shows the filter button only when at
				// least one effect was found.
				try {
					if (frame != null)
						frame.mFiltersButton
								.setVisibility(mListEffects.isEmpty() ? View.INVISIBLE
										: View.VISIBLE);
				} catch (Throwable e) {
				}
			}

			@Override
			protected Void doInBackground(Void... params) {
				// The whole rebuild happens under the list's own lock.
				synchronized (mListEffects) {
					Camera.Parameters p = null;
					try {
						// If reading the parameters fails, p stays null and the list stays empty.
						p = camera.getParameters();
					} catch (Throwable e) {
					}

					mListEffects.clear();

					try {
						boolean huaweiEffects = false;

						if (p != null) {
							List<String> coloreffects = null;

							final String hwEffects = p
									.get(HUAWEI_SUPPORTED_EFFECTS);
							try {
								// A non-empty vendor value is split on commas and marks the names
								// as vendor effects, which enables the prefix stripping below.
								if (!TextUtils.isEmpty(hwEffects)) {
									final TextUtils.SimpleStringSplitter split = new TextUtils.SimpleStringSplitter(
											',');
									split.setString(hwEffects);
									coloreffects = new ArrayList<String>();
									for (String str : split)
										coloreffects.add(str);
									huaweiEffects = true;
								}
							} catch (final Throwable e) {
							}

							// Falls back to the standard supported colour effects when the vendor
							// key is missing or lists nothing.
							if (coloreffects == null || coloreffects.isEmpty())
								coloreffects = p.getSupportedColorEffects();

							// let's make sure "none" is the first item
							if (coloreffects != null && !coloreffects.isEmpty()) {
								final int count = coloreffects.size();
								// The first entry matching none, ignoring case, is moved to index
								// 0 so the plain effect opens the selector.
								if (!coloreffects.get(0).equalsIgnoreCase(
										"none"))
									for (int i = 0; i < count; i++)
										if (coloreffects.get(i)
												.equalsIgnoreCase("none")) {
											String s = coloreffects.remove(i);
											coloreffects.add(0, s);
											break;
										}

								// On the matched model the whiteboard and blackboard effects are
								// removed; i-- makes the loop re-check the entry that shifts into
								// slot i.
								if (Build.MODEL.equalsIgnoreCase("Nexus 4"))
									for (int i = 0; i < coloreffects.size(); i++)
										if (coloreffects.get(i).equalsIgnoreCase("whiteboard") ||
												coloreffects.get(i).equalsIgnoreCase("blackboard")) {
											coloreffects.remove(i);
											i--;
										}

								// On models whose name contains this string the solarize effect is
								// removed, with the same index step-back.
								if (Build.MODEL.toUpperCase().contains("SM-G900"))
									for (int i = 0; i < coloreffects.size(); i++)
										if (coloreffects.get(i).equalsIgnoreCase("solarize")) {
											coloreffects.remove(i);
											i--;
										}

								// on these models the front camera keeps only the basic effects
								if (isFrontCamera)
									if (Build.MODEL.toUpperCase().contains("GT-I930") ||
											Build.MODEL.toUpperCase().contains("N7100"))
										for (int i = 0; i < coloreffects.size(); i++) {
											final String effect = coloreffects
													.get(i);
											if (!effect.equalsIgnoreCase("none")
													&& !effect.equalsIgnoreCase("mono")
													&& !effect.equalsIgnoreCase("negative")
													&& !effect.equalsIgnoreCase("Sepia"))
											{
												coloreffects.remove(i);
												i--;
											}
										}

								// Copies the filtered names into the array that drives the
								// EffectInfo loop; when no list was found the array stays null and
								// nothing is added.
								m_SupportedColorEffects = new String[coloreffects
										.size()];
								coloreffects
										.toArray(m_SupportedColorEffects);
							}
						}

						if (m_SupportedColorEffects != null)
							for (int i = 0; i < m_SupportedColorEffects.length; i++) {
								EffectInfo ei = new EffectInfo();
								ei.internal_name = m_SupportedColorEffects[i];
								ei.name = ei.internal_name;
								// For vendor effects a known prefix is stripped from the label,
								// the substring index being the prefix length.
								if (huaweiEffects)
									if (ei.name.startsWith("zy-"))
										ei.name = ei.name.substring(3);
									else if (ei.name.startsWith("mph-huawei_"))
										ei.name = ei.name.substring(11);
								// Capitalises the first letter, so sepia becomes Sepia; an empty
								// name would throw here, and the outer catch then ends the rebuild
								// with the effects added so far.
								ei.name = ei.name.substring(0, 1).toUpperCase()
										+ ei.name.substring(1);

								// The icon asset is looked up by the lower-cased internal name,
								// then by the lower-cased label: an internal name zy-foo tries
								// effectsIcons/zy-foo.jpg, then effectsIcons/foo.jpg.
								Bitmap bmp = getBitmapFromAsset(assetManager,
										"effectsIcons/"
												+ ei.internal_name
														.toLowerCase() + ".jpg");
								if (bmp == null)
									bmp = getBitmapFromAsset(assetManager,
											"effectsIcons/"
													+ ei.name.toLowerCase()
													+ ".jpg");

								// An effect without an icon asset gets the app's own drawable, so
								// every entry has an icon.
								if (bmp != null)
									ei.icon = new BitmapDrawable(bmp);
								else
									ei.icon = c.getResources().getDrawable(
											R.drawable.youtube_icon);

								mListEffects.add(ei);
							}
					} catch (Throwable e) {
					}
				}
				return null;
			}
		});
	}
}
