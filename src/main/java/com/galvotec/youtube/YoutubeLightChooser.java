/*
 * Lets the user pick one of five light levels from a panel. initCtrls binds the five buttons, at
 * indices 0 to 4, to one shared click listener. A tap passes the button's index to setLightLevel,
 * calls the ILightChanged callback and hides the panel. Showing the panel with a listener set
 * disables and darkens the button for the level returned by getLightLevel, so initCtrls must run
 * first.
 */
package com.galvotec.youtube;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.brinotia.utils.WhiteButtonDrawable;

//TODO: fix icons
public class YoutubeLightChooser extends LinearLayout {
    protected View [] mSwitch = new View[5];
    protected IYoutubeRecordActivity mListener; //TODO: complete co-relation!!!!
    protected ILightChanged mLightChangedListener; //TODO: complete co-relation!!!!

    public interface ILightChanged {
        void lightChanged();
    }

    public YoutubeLightChooser(Context context) {
        super(context);
    }

    public YoutubeLightChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YoutubeLightChooser(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public YoutubeLightChooser(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Reports the tapped button's index, notifies mLightChangedListener, and always hides the chooser.
     */
    final OnClickListener mLightListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                for(int i=0; i < mSwitch.length; i++) {
                    if (v == mSwitch[i]) {
                        mListener.setLightLevel(i);
                        break;
                    }
                }
            }
            if (mLightChangedListener != null)
                mLightChangedListener.lightChanged();
            setVisibility(GONE);
        }
    };

    public void setListener(IYoutubeRecordActivity listener) {
        mListener = listener;
    }

    public void setLightChangedListener(ILightChanged listener) {
        mLightChangedListener = listener;
    }

    /**
     * A button's position in mSwitch is the value later passed to setLightLevel.
     */
    public void initCtrls() {
        mSwitch[0] = findViewById(R.id.rec_exp_neg2);
        mSwitch[1] = findViewById(R.id.rec_exp_neg1);
        mSwitch[2] = findViewById(R.id.rec_exp_zero);
        mSwitch[3] = findViewById(R.id.rec_exp_plus1);
        mSwitch[4] = findViewById(R.id.rec_exp_plus2);
        for(int i=0; i < mSwitch.length; i++) {
            mSwitch[i].setOnClickListener(mLightListener);
            WhiteButtonDrawable.changeDrawable(mSwitch[i]);
        }
    }

    /**
     * Returns true if any of the five buttons is not VISIBLE.
     */
    public boolean moveByX() {
        for(int i=0; i < mSwitch.length; i++)
            if (mSwitch[i].getVisibility() != VISIBLE)
                return true;
        return false;
    }

    @Override
    public void setVisibility(int visibility) {
        // The current level's button is disabled and gets a semi-transparent black background
        // (alpha 0xAF), while the others get a transparent one; a level outside 0 to 4 leaves
        // every button enabled.
        if (visibility == VISIBLE && mListener != null) {
            int level = mListener.getLightLevel();
            for(int i=0; i < mSwitch.length; i++) {
                mSwitch[i].setEnabled(i != level);
                mSwitch[i].setBackgroundColor(i != level ? 0 : 0xAF000000);
            }
        }
        super.setVisibility(visibility);
    }
}
