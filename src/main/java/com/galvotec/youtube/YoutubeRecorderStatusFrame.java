/*
 * A status strip with a text line, a progress spinner tinted to the text color, and an optional
 * stop button that forwards clicks to the listener. initCtrls must run after the layout is
 * inflated and before show, because show uses the views it looks up. setListener must be called
 * before the stop button can be clicked.
 */
package com.galvotec.youtube;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brinotia.utils.WhiteButtonDrawable;

public class YoutubeRecorderStatusFrame extends FrameLayout
	{
		private TextView txtConnectionStatus;
		private ProgressBar viewProgress;
		private View stopButton;
		private IYoutubeRecordActivity mListener;
		
		public void setListener(IYoutubeRecordActivity listener)
			{
				mListener = listener;
			}
		
		public void initCtrls()
			{
				txtConnectionStatus = (TextView) findViewById(R.id.rec_status);
				viewProgress = (ProgressBar) findViewById(R.id.live_progress);
				
				int textColor = txtConnectionStatus.getCurrentTextColor();
				// mutate gives this view its own drawable state, so the color filter does not tint
				// other progress bars that share the same drawable.
				viewProgress.getIndeterminateDrawable().mutate().setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
				
				// The stop button is optional in the layout. When present, it starts hidden and
				// only show can reveal it.
				stopButton = findViewById(R.id.cancel_record);
				if(stopButton != null)
					{
						WhiteButtonDrawable.changeDrawable(stopButton);
						
						stopButton.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View v)
									{
										mListener.BroadcastCancel();
									}
							});
						
						stopButton.setVisibility(View.GONE);
					}
			}
		
		public void hide()
			{
				setVisibility(View.GONE);
			}
		
		public void show(boolean showProgress, boolean showStopBtn, String statusText)
			{
				viewProgress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
				if(stopButton != null)
					stopButton.setVisibility(showStopBtn ? View.VISIBLE : View.GONE);
				
				txtConnectionStatus.setText(statusText);
				// TextUtils.isEmpty treats null and empty alike and hides the text view in both
				// cases. The frame itself becomes visible regardless.
				txtConnectionStatus.setVisibility(!TextUtils.isEmpty(statusText) ? View.VISIBLE : View.GONE);
				
				setVisibility(View.VISIBLE);
			}
		
		public YoutubeRecorderStatusFrame(Context context)
			{
				super(context);
			}
		
		public YoutubeRecorderStatusFrame(Context context, AttributeSet attrs)
			{
				super(context, attrs);
			}
		
		public YoutubeRecorderStatusFrame(Context context, AttributeSet attrs, int defStyleAttr)
			{
				super(context, attrs, defStyleAttr);
			}
		
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public YoutubeRecorderStatusFrame(Context context, AttributeSet attrs, int defStyleAttr,
		      int defStyleRes)
			{
				super(context, attrs, defStyleAttr, defStyleRes);
			}
   }
