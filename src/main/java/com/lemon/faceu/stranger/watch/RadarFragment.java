/*
 * Runs the searching animation for the nearby-strangers feature: a rotating radar image, a status
 * text taken from account settings, and four hidden avatar views pinned to points on two circles
 * around the screen centre. onContentCreated computes those points before it builds the views. The
 * showAvatarTick timer listener then reveals the avatars one per tick, in showOrder order. When
 * the reveal ends, or two seconds after onStrangersLoaded, finishRunnable is posted on the
 * inherited handler to tell a listening host that the animation is over. onDestroyView cancels
 * both the timer and that pending post.
 */
package com.lemon.faceu.stranger.watch;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.CountdownTimer;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.view.CircleImageView;
import com.lemon.faceuoversea.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RadarFragment extends FullScreenFragment {

    interface RadarFragmentListener {
        void onAnimationFinished();
    }

    RadarFragmentListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Only a host that implements RadarFragmentListener (MeetMrsRightActivity) is told when
        // the radar finishes; RadarActivity does not, and finishRunnable then does nothing.
        if (activity instanceof RadarFragmentListener) {
            listener = (RadarFragmentListener) activity;
        }
    }

    ImageView radarImage;
    RelativeLayout avatarContainer;
    CircleImageView avatarViews[];
    TextView descText;

    Animation rotateAnimation;

    CountdownTimer ticker;

    /**
     * Kept as a single instance so that onDestroyView can cancel it with removeCallbacks,
     * whichever path posted it.
     */
    Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            if( listener !=  null ) {
                listener.onAnimationFinished();
            }
        }
    };

    Random random;

    PointF center;

    List<PointF> positions;

    /**
     * Each avatar is a square twice this radius (62 dp). Stored positions are top-left corners, so
     * each circle point is shifted up and left by this amount.
     */
    final float avatarRadius = CommonUtils.dpToPx(31);
    /**
     * Set in onContentCreated to 100 dp and 162.5 dp, the same values as RadarWaveView's inner and
     * middle circles.
     */
    float innerRadius, outerRadius;

    List<Stranger> strangers = new ArrayList<>();
    List<Integer> showOrder;
    int showIndex = 0;

    @Override
    protected int getContentLayoutId() {
        return R.layout.frag_radar;
    }

    @Override
    protected void onContentCreated(View contentView, Bundle savedInstanceState) {
        // 1. 获取 view handles

        radarImage = (ImageView) contentView.findViewById(R.id.iv_frag_radar);
        avatarContainer = (RelativeLayout) contentView.findViewById(R.id.rl_frag_radar_avatar);
        descText = (TextView) contentView.findViewById(R.id.tv_frag_radar_desc);
        String desc = AppContext.getInstance().getAccount().getSettings().getString(73);
        // Falls back to built-in text when the account setting has no value.
        if (desc == null) {
            desc = "正在查找附近的人";
        }
        descText.setText(desc);

        // 2. 初始化状态
        int x = CommonUtils.getScreenWidth() / 2;
        int y = CommonUtils.getScreenHeight() / 2;
        center = new PointF(x, y);

        innerRadius = CommonUtils.dpToPx(100);
        outerRadius = CommonUtils.dpToPx(162.5f);

        rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.anim_radar_rotate);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        // 3. 运行
        radarImage.startAnimation(rotateAnimation);
        random = new Random(System.currentTimeMillis());
        showOrder = new ArrayList<>();

        // computePositions must run first, because createAvatarViews sizes the avatar array from
        // positions.
        computePositions();
        createAvatarViews();
    }

    /**
     * Each point fixes an x offset from the centre and solves for y on a circle. signY 1 gives the
     * point below the centre (screen y grows downward) and -1 the point above. Example: left uses
     * offset -80 dp on the 100 dp circle, so y = centre.y + sqrt(100² − 80²) = centre.y + 60 dp,
     * and its top-left corner is (centre.x − 111 dp, centre.y + 29 dp).
     */
    void computePositions() {
        positions = new ArrayList<>();

        PointF left = computePoint(center.x - CommonUtils.dpToPx(80), innerRadius, 1);
        PointF posLeft = new PointF(left.x - avatarRadius, left.y - avatarRadius);
        positions.add(posLeft);

        PointF bottomLeft = computePoint(center.x - CommonUtils.dpToPx(100), outerRadius, -1);
        PointF posBottomLeft = new PointF(bottomLeft.x - avatarRadius, bottomLeft.y - avatarRadius);
        positions.add(posBottomLeft);

        PointF bottomRight = computePoint(center.x + CommonUtils.dpToPx(75), outerRadius, -1);
        PointF posBottomRight = new PointF(bottomRight.x - avatarRadius, bottomRight.y - avatarRadius);
        positions.add(posBottomRight);

        PointF right = computePoint(center.x + CommonUtils.dpToPx(30), outerRadius, 1);
        PointF posRight = new PointF(right.x - avatarRadius, right.y - avatarRadius);
        positions.add(posRight);
    }

    void createAvatarViews() {
        avatarViews = new CircleImageView[positions.size()];

        for (int index = 0; index < avatarViews.length; index++) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    (int) (avatarRadius*2), (int) (avatarRadius*2));
            avatarViews[index] = new CircleImageView(getContext());

            params.leftMargin = (int) positions.get(index).x;
            params.topMargin = (int) positions.get(index).y;
            // The right and bottom margins are the gaps from the avatar's far edges to the screen
            // width and to twice centre.y. For example, leftMargin 100 px with a 93 px avatar on a
            // 1080 px screen gives rightMargin 887.
            params.rightMargin = -(int)(params.leftMargin + avatarRadius*2 - CommonUtils.getScreenWidth());
            params.bottomMargin = -(int)(params.topMargin + avatarRadius*2 - center.y*2);
            avatarViews[index].setLayoutParams(params);
            avatarViews[index].setImageResource(R.drawable.ic_stranger);
            // Hidden until showAvatarTick reveals it.
            avatarViews[index].setVisibility(View.GONE);
            avatarViews[index].setBorderColor(R.color.white);
            avatarViews[index].setBorderWidth(CommonUtils.dpToPx(0));

            avatarContainer.addView(avatarViews[index]);
        }
    }

    /**
     * Posts finishRunnable 2000 ms later, so the host is notified then and not at the moment the
     * list arrives.
     */
    public void onStrangersLoaded(List<Stranger> strangers) {
        handler.postDelayed(finishRunnable, 2000);
    }

    CountdownTimer.TimerListener showAvatarTick = new CountdownTimer.TimerListener() {
        @Override
        public void onTick() {
            // Each tick reveals the next avatar in showOrder. The first tick after the last one
            // stops the ticker and posts finishRunnable 2300 ms later; with an empty showOrder
            // that happens on the very first tick. Every entry must be an index below
            // avatarViews.length (4).
            if (showIndex < showOrder.size()) {
                Animation animation = AnimationUtils.loadAnimation(AppContext.getInstance().getContext(), R.anim.anim_radar_stranger_show);
                avatarViews[showOrder.get(showIndex)].setVisibility(View.VISIBLE);
                // Clearing first makes the show animation start from its beginning even if an
                // earlier animation is still attached.
                avatarViews[showOrder.get(showIndex)].clearAnimation();
                avatarViews[showOrder.get(showIndex)].startAnimation(animation);
                showIndex++;
            } else {
                ticker.stop();
                handler.postDelayed(finishRunnable, 2300);
            }
        }
    };

    @Override
    public void onDestroyView() {
        // ticker may still be null here. Stopping it and removing the pending runnable keeps
        // callbacks from reaching the views or the host after the view is gone.
        if( ticker != null ) {
            ticker.stop();
        }
        handler.removeCallbacks(finishRunnable);
        super.onDestroyView();
    }

    /**
     * Returns the point at the given x on the circle of radius r about center: y = center.y +
     * signY·sqrt(r² − (x − center.x)²). |x − center.x| must not exceed r, or sqrt yields NaN.
     */
    PointF computePoint(float x, float r, int signY) {
        float y = ((float) signY) * ((float) Math.sqrt(r*r - (x - center.x) * (x - center.x))) + center.y;
        return new PointF(x, y);
    }
}
