/*
 * Shows live-chat comments as cards stacked at the lower left of a shared container, revealing one
 * card at a time. showComments queues comment data in a static list. When no animation is running,
 * showNextComment takes the head of the queue via getNewComment, which inflates a card, fills it
 * through initCtrls and measures its frame width and height. Cards already on screen slide up by
 * the new card's height and fade, and those reaching the upper limit are removed. revealAnimation
 * then scales the new card in and calls showNextComment again, so the queue drains as a chain of
 * animation callbacks.
 */
package com.galvotec.youtube;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.miravio.tildaLib.Utils.Logger.Logger;
import com.miravio.tildaLib.Utils.SystemUtils;
import com.brinotia.anim.Animation;
import com.brinotia.anim.AnimationListener;
import com.brinotia.anim.FadeOutAnimation;
import com.brinotia.anim.ParallelAnimator;
import com.brinotia.anim.ParallelAnimatorListener;
import com.brinotia.anim.PathAnimation;
import com.brinotia.anim.ScaleInAnimation;
import com.brinotia.utils.AppUtils;
import com.google.api.client.util.Lists;

import java.util.ArrayList;
import java.util.List;

public class YoutubeCommentItem extends LinearLayout {
    private static final String TAG = YoutubeCommentItem.class.getSimpleName();
    /**
     * Created on the first getLetterTile call; these paints, the one-char buffer and the bounds
     * rect are shared and overwritten on every call.
     */
    private static TextPaint gTextPaint = null;
    private static Paint gPaint = null;
    private static final char [] gFirstChar = new char[1];
    private static final Rect gBounds = new Rect();
    /**
     * Tile background palette; pickColor indexes it by character code modulo its length.
     */
    private static final int [] gColors = {-957596, -686759, -416706,
                                           -1784274, -9977996, -10902850,
                                           -14642227, -5414233};
    private ImageView mAvatar;
    private TextView mAuthorName;
    private TextView mComment;
    /**
     * Cards currently in the container, in reveal order; showNextComment moves each of them up
     * before a new one appears.
     */
    private static final List<YoutubeCommentItem> mCommentsOnScreen = Lists.newArrayList();
    /**
     * Comment data not yet shown, consumed from index 0 by getNewComment.
     */
    private static final List<YoutubeLiveStreamBase.YoutubeComment> mCommentsWaiting = Lists.newArrayList();
    /**
     * Container, child index and context are taken from the first showComments call only and kept
     * for every later call.
     */
    private static ViewGroup mCommentsContainer = null;
    private static Context mAppContext = null;
    private static int mContainerIndex = 0;
    /**
     * True while a move-up or scale-in animation runs; showNextComment does nothing while it is
     * set, and the end callbacks clear it.
     */
    private static volatile boolean mAnimating = false;
    /**
     * Card tints applied in turn by getNewComment; gCommentsBGIndex cycles 0, 1, 2, 0.
     */
    private static final int [] gCommentsBG = {Color.argb(0xFF, 0x15, 0x68, 0xC5),
                                           Color.argb(0xFF, 0x09, 0x74, 0x28),
                                           Color.argb(0xFF, 0xA0, 0x1E, 0x1C)};
    private static final float gCommentsTransparencyDec = .3f;
    private static int gCommentsBGIndex = 0;
    /**
     * Frame width (WRAP_CONTENT or a measured pixel width) and full card height including a 2dp
     * gap, both set by getNewComment.
     */
    private int mFrameW;
    private int mItemH;

    public YoutubeCommentItem(Context context) {
        super(context);
    }

    public YoutubeCommentItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YoutubeCommentItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public YoutubeCommentItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The character code is the index: 'A' is 65, and 65 % 8 = 1 picks the second entry, so a
     * given first letter always gets the same color.
     */
    private static int pickColor(int index) {
        return gColors[index % gColors.length];
    }

    /**
     * Draws an RGB_565 avatar showing the upper-cased first letter of displayName; an empty name
     * falls back to 'A', and displayName must not be null.
     */
    public static Bitmap getLetterTile(Context context, String displayName, int width, int height, int fontSize) {
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        if (displayName.length() > 0)
            gFirstChar[0] = displayName.toUpperCase().charAt(0);
        else
            gFirstChar[0] = 'A';
        final Canvas c = new Canvas(bitmap);
        if (gPaint == null)
            gPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The whole tile is filled white first, then the letter color is drawn inset by 1dp,
        // leaving a 1dp white border.
        int offset = SystemUtils.pxFromDp(context, 1);
        gPaint.setStrokeWidth(0f);
        gPaint.setColor(Color.WHITE);
        c.drawRect(0, 0, width, height, gPaint);
        gPaint.setColor(pickColor(gFirstChar[0]));
        c.drawRect(offset, offset, width - offset, height - offset, gPaint);

        if (gTextPaint == null) {
            gTextPaint = new TextPaint();
            gTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            gTextPaint.setColor(Color.WHITE);
            gTextPaint.setTextAlign(Paint.Align.CENTER);
            gTextPaint.setAntiAlias(true);
        }
        gTextPaint.setTextSize(fontSize);
        gTextPaint.getTextBounds(gFirstChar, 0, 1, gBounds);
        // Align.CENTER centers the letter horizontally; the baseline sits half the glyph's bound
        // height below the middle, so the letter looks vertically centered.
        c.drawText(gFirstChar, 0, 1, width / 2, height / 2 + (gBounds.bottom - gBounds.top) / 2, gTextPaint);
        return bitmap;
    }


    private void loadAvatar(final String avatarURL) {
        try {
            Drawable img = mAvatar.getDrawable();
            // The letter tile already shown serves as both placeholder and error image, so a
            // failed load keeps it.
            Glide.with(getContext()).load(avatarURL)
                    .placeholder(img).error(img).dontAnimate().dontTransform().diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(mAvatar);
        } catch (Throwable th) {
            Logger.e2(TAG, "loadAvatar Throwable " + th.toString());
            // If the load throws while the card is attached to a ViewGroup, it retries after 100
            // ms; once the card is detached, the retries stop.
            ViewParent p = getParent();
            if (null != p && p instanceof ViewGroup) {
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
     * Must run before mAuthorName, mComment and mAvatar are used. textW fixes the comment text
     * width both in its layout params and via setWidth.
     */
    public void initCtrls(String authorName, String commentText, String avatarURL, int textW) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            this.setClipToOutline(true);
        mAuthorName = (TextView)findViewById(R.id.authorName);
        mAuthorName.setText(authorName);
        mComment = (TextView)findViewById(R.id.commentText);
        ViewGroup.LayoutParams lp = mComment.getLayoutParams();
        if (lp != null)
            lp.width = textW;
        mComment.setWidth(textW);

        mComment.setText(commentText);
        mAvatar = (ImageView)findViewById(R.id.authorAvatar);
        final int avatarSize = (int)getResources().getDimension(R.dimen.commentAvatarSize);
        final Context c = getContext();
        // The letter tile appears at once and stays as the fallback; its letter size is the avatar
        // size minus 5dp.
        mAvatar.setImageBitmap(getLetterTile(c, authorName, avatarSize, avatarSize,
                avatarSize - SystemUtils.pxFromDp(c, 5)));
        if (!TextUtils.isEmpty(avatarURL)) {
            loadAvatar(avatarURL);
        }
    }

    /**
     * Empties the queue and detaches every card on screen; an animation already in progress is not
     * stopped.
     */
    public static void clearComments() {
        mCommentsWaiting.clear(); //TODO: sync!!!!
        for (YoutubeCommentItem commScr : mCommentsOnScreen) {
            SystemUtils.removeFromParent(commScr);
        }
        mCommentsOnScreen.clear();
    }

    /**
     * Index is the child position at which cards are inserted into topLayout.
     */
    public static void showComments(Context appContext, ViewGroup topLayout, int Index, List<YoutubeLiveStreamBase.YoutubeComment> comments) {
        if (mCommentsContainer == null) {
            mCommentsContainer = topLayout;
            mContainerIndex = Index;
            mAppContext = appContext;
        }
        mCommentsWaiting.addAll(comments); //TODO: sync
        if (!mAnimating)
            showNextComment();
    }

    /**
     * Inserts the card at mContainerIndex and scales it in over 200 ms; only then is it added to
     * mCommentsOnScreen and the next queued comment started.
     */
    private static void revealAnimation(final YoutubeCommentItem comm, final FrameLayout.LayoutParams layoutParam) {
        mAnimating = true;
        mCommentsContainer.addView(comm, mContainerIndex, layoutParam);
        comm.setVisibility(VISIBLE);
        (new ScaleInAnimation(comm)).setListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mAnimating = false;
                mCommentsOnScreen.add(comm);
                mCommentsContainer.requestLayout();
                mCommentsContainer.invalidate();
                showNextComment();
            }
        }).setDuration(200).animate();
    }

    /**
     * Returns at once while animating or when the queue is empty, so calls made during an
     * animation are absorbed and the end callbacks continue the chain.
     */
    private static void showNextComment() {
        if (!mAnimating && !mCommentsWaiting.isEmpty()) {
            final Context c = mCommentsContainer.getContext();
            final YoutubeCommentItem comm = getNewComment();
            final FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(comm.mFrameW,
                    comm.mItemH - SystemUtils.pxFromDp(c, 2));
            final float top = SystemUtils.pxFromDp(c, 10);
            // Cards stay between 10dp below the top and 60dp above the bottom of the display; the
            // new card's top is placed mItemH above the lower limit.
            final float bottom = c.getResources().getDisplayMetrics().heightPixels - SystemUtils.pxFromDp(c, 60);
            comm.setY(bottom - comm.mItemH);
            if (mCommentsOnScreen.isEmpty()) {
                revealAnimation(comm, layoutParam);
            }
            else {
                // Move the visible comments up to make room, fading out the ones pushed past the top
                ParallelAnimator moveUp = new ParallelAnimator();
                for (final YoutubeCommentItem commScr : mCommentsOnScreen){
                    float newTop = commScr.getY() - comm.mItemH;
                    ArrayList<Point> path = new ArrayList<Point>();
                    path.add(new Point((int)Math.ceil(commScr.getX()), (int)Math.ceil(newTop)));
                    moveUp.add((new PathAnimation(commScr)).setPoints(path).setAnchorPoint(1));
                    if (newTop <= top) {
                        moveUp.add((new FadeOutAnimation(commScr)).setListener(new AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mCommentsOnScreen.remove(commScr);
                                SystemUtils.removeFromParent(commScr);
                            }
                        }));
                    } else {
                        // Remaining cards fade to an alpha proportional to their new top; with
                        // bottom - top = 1000 px, a card moving to newTop = 500 ends at alpha 0.5,
                        // so higher cards are more transparent.
                        float destAlpha = 1.f * newTop / (bottom - top);
                        moveUp.add((new FadeOutAnimation(commScr)).setDestAlpha(destAlpha));
                    }
                }
                moveUp.setListener(new ParallelAnimatorListener() {
                    @Override
                    public void onAnimationEnd(ParallelAnimator parallelAnimator) {
                        mAnimating = false;
                        revealAnimation(comm, layoutParam);
                    }
                });
                // Set before the animator starts so that a showComments call during the move does
                // not begin another card; the end listener clears it and revealAnimation sets it
                // again at once.
                mAnimating = true;
                moveUp.setDuration(500).animate();
            }
        }
    }

    private static YoutubeCommentItem getNewComment() {
        final Context c = mCommentsContainer.getContext();
        int left = SystemUtils.pxFromDp(c, 10);
        LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        YoutubeCommentItem comment = (YoutubeCommentItem)inflater.inflate(R.layout.youtube_comment_item, mCommentsContainer, false);
        YoutubeLiveStreamBase.YoutubeComment data = mCommentsWaiting.get(0);
        mCommentsWaiting.remove(0); //TODO: sync!!!!!!!
        final int avatarSize = (int)c.getResources().getDimension(R.dimen.commentAvatarSize);
        final int avatarMargin = (int)c.getResources().getDimension(R.dimen.commentMargin);
        // Text width budget is half the screen width minus 60dp, the avatar and three margins; at
        // density 3 with a 120 px avatar and 24 px margin on a 1080 px screen, this is 540 - (180
        // + 120 + 72) = 168 px.
        int textW = c.getResources().getDisplayMetrics().widthPixels / 2 -
                (SystemUtils.pxFromDp(c, 60) + avatarSize + avatarMargin * 3);
        // Space taken by the avatar, margins and 2dp, added to the longer of the two measured text
        // widths to give realTextW.
        final int decorationW = SystemUtils.pxFromDp(c, 2) +avatarSize + avatarMargin * 3;

        comment.initCtrls(data.mAuthorName, data.mCommentText, data.mAuthorAvatar, textW);
        comment.setX(left);
        Drawable drawable = comment.getBackground();
        boolean needSetBackground = false;
        // An inflated card without a background gets the frame drawable, which is set only after
        // tinting.
        if (drawable == null) {
            drawable = c.getResources().getDrawable(R.drawable.youtube_comment_frame);
            needSetBackground = true;
        }
        try {
            // A failing tint is ignored, and the index still advances, so the next card gets the
            // next color.
            drawable.setColorFilter(gCommentsBG[gCommentsBGIndex], PorterDuff.Mode.SRC_ATOP);
        } catch (Throwable th) {
        }
        gCommentsBGIndex = (gCommentsBGIndex + 1) % gCommentsBG.length;
        if (needSetBackground) {
            comment.setBackground(drawable);
        }

        comment.mFrameW = LayoutParams.WRAP_CONTENT;
        int textWidthA = AppUtils.getTextWidth(comment.mAuthorName, data.mAuthorName);
        int textWidthC = AppUtils.getTextWidth(comment.mComment, data.mCommentText);

        int realTextW = decorationW + Math.max(textWidthA, textWidthC);
        // If the budget exceeds the needed width, both text width and frame shrink to realTextW;
        // otherwise the frame stays WRAP_CONTENT and the text wraps within textW.
        if (textW > realTextW) {
            textW = realTextW;
            comment.mFrameW = realTextW;
        }
        comment.setMinimumWidth(textW);
        // Each text view gets a fixed height, measured at textW, plus 1.5dp.
        int HeaderH = AppUtils.getTextHeight(comment.mAuthorName, data.mAuthorName, textW) +
                SystemUtils.pxFromDp(c, 1.5f);
        ViewGroup.LayoutParams lp = comment.mAuthorName.getLayoutParams();
        if (lp != null) {
            lp.height = HeaderH;
            comment.mAuthorName.setLayoutParams(lp);
        }
        int TextH = AppUtils.getTextHeight(comment.mComment, data.mCommentText, textW)
                + SystemUtils.pxFromDp(c, 1.5f);
        lp = comment.mComment.getLayoutParams();
        if (lp != null) {
            lp.height = TextH;
            comment.mComment.setLayoutParams(lp);
        }
        // Height is both text blocks plus top and bottom margins and 1dp, but never less than the
        // avatar with its margins; 2dp are then added as the gap between stacked cards.
        comment.mItemH = HeaderH + TextH + avatarMargin * 2 + SystemUtils.pxFromDp(c, 1);
        if (comment.mItemH < avatarMargin * 2 + avatarSize)
            comment.mItemH = avatarMargin * 2 + avatarSize;
        comment.mItemH += SystemUtils.pxFromDp(c, 2);

        // The final X is 5dp, replacing the earlier setX(left).
        comment.setX(SystemUtils.pxFromDp(c, 5));

        return comment;
    }
}
