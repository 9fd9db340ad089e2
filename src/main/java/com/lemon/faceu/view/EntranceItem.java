/*
 * Builds a settings-style row from an inflated layout, with an icon, a title and sub-title, a
 * small badge ("tip") and a secondary label ("sub tip"). The icon comes from a resource id or from
 * a url loaded through ImageDownloader. The badge is switched on the main looper between hidden,
 * text pill, numbered circle and dot by reshaping one shared LayoutParams object. After any change
 * to the badge or the sub tip, updateSubTipLayout re-anchors the sub tip to the badge when it
 * shows, or to the arrow when it does not.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceuoversea.R;

public class EntranceItem extends RelativeLayout {

    public EntranceItem(Context context) {
        super(context);
        init(context);
    }

    public EntranceItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EntranceItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    Context mContext;
    Handler mainHandler;

    ImageView iconView;
    TextView titleView;
    TextView subTitleView;
    TextView tipView;
    TextView subTipView;
    RelativeLayout.LayoutParams tipLayoutParams;

    /**
     * Every constructor calls this, and it must run before any setter, because it inflates the
     * children into this view and caches them; tipLayoutParams is captured here once.
     */
    public void init(Context context) {
        mContext = context;
        mainHandler = new Handler(Looper.getMainLooper());

        LayoutInflater.from(mContext).inflate(R.layout.layout_entrance_item, this);

        iconView = (ImageView) findViewById(R.id.iv_layout_entrance_item_icon);
        titleView = (TextView) findViewById(R.id.tv_layout_entrance_item_title);
        subTitleView = (TextView) findViewById(R.id.tv_layout_entrance_item_sub_title);
        tipView = (TextView) findViewById(R.id.tv_layout_entrance_item_tip);
        subTipView = (TextView) findViewById(R.id.tv_layout_entrance_item_sub_tip);

        // The tip setters edit this single object in place and then pass it back through
        // setLayoutParams so the new width and height take effect.
        tipLayoutParams = (RelativeLayout.LayoutParams) tipView.getLayoutParams();
    }

    public void setTitleAndSubTitle(String title, String subTitle) {
        titleView.setText(title);
        subTitleView.setText(subTitle);
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    /**
     * 设置通过url获取到的icon
     */
    public void setIcon(String url) {
        // When StringUtils.isEmpty reports the url as empty, no load starts and the current icon
        // stays; otherwise the result arrives in iconLoadCallback.
        if (!StringUtils.isEmpty(url)) {
            ImageDownloader.getInstance().loadBitmap(url, ImageOptions.getDefault(), iconLoadCallback);
        }
    }

    /**
     * Unlike setTipState, this runs on the caller's thread; it hides the label for empty text and
     * then re-anchors it.
     */
    public void setSubTip(String subTip) {
        subTipView.setVisibility(StringUtils.isEmpty(subTip) ? GONE : VISIBLE);
        subTipView.setText(subTip);
        updateSubTipLayout();
    }

    /**
     * addRule with LEFT_OF replaces the earlier LEFT_OF anchor, so this can switch between the tip
     * (10dp gap) and the arrow (no gap) any number of times.
     */
    void updateSubTipLayout() {
        RelativeLayout.LayoutParams subTipLP = (RelativeLayout.LayoutParams) subTipView.getLayoutParams();
        if (tipView.getVisibility() == VISIBLE) {
            subTipLP.addRule(RelativeLayout.LEFT_OF, R.id.tv_layout_entrance_item_tip);
            subTipLP.rightMargin = CommonUtils.dpToPx(10.0F);
        } else {
            subTipLP.addRule(RelativeLayout.LEFT_OF, R.id.iv_layout_entrance_item_arrow);
            subTipLP.rightMargin = 0;
        }
        subTipView.setLayoutParams(subTipLP);
    }

    // state: -1 hidden, 0 hot, 1 new, 2 count, 3 dot
    public void setTipState(final int state, final int redPointCount) {
        // Posting to the main looper lets callers on any thread set the badge; state and count are
        // final so the Runnable can capture them.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                tipView.setVisibility(state == -1 ? GONE : VISIBLE);
                // -1 and any value other than 0 to 3 match no case, so the badge keeps its last
                // size, text and background; -1 only hides it.
                switch (state) {
                    case 0:
                        setToSpecialPoint(mContext.getString(R.string.str_tip_hot));
                        break;
                    case 1:
                        setToSpecialPoint(mContext.getString(R.string.str_tip_new));
                        break;
                    case 2:
                        setToRedPointCount(redPointCount);
                        break;
                    case 3:
                        setTipAsDot();
                        break;
                }
                // Must follow the visibility change, because the anchor is chosen from tipView's
                // current visibility.
                updateSubTipLayout();
            }
        });
    }

    /**
     * An 8dp square with no text and no padding, so only the background drawable shows.
     */
    void setTipAsDot() {
        tipLayoutParams.width = CommonUtils.dpToPx(8.0F);
        tipLayoutParams.height = CommonUtils.dpToPx(8.0F);
        tipView.setText("");
        tipView.setPadding(0, 0, 0, 0);
        tipView.setLayoutParams(tipLayoutParams);

        tipView.setBackgroundResource(R.drawable.ic_prompt);
    }

    /**
     * For example, 7 gives "7" in a fixed 16dp red circle, while 150 goes through formatCount to
     * "99+" and is drawn as the wrap-width pill instead.
     */
    void setToRedPointCount(int count) {
        if (count > 99) {
            setToSpecialPoint(formatCount(count));
        } else {
            tipView.setText(formatCount(count));
            tipView.setPadding(0, 0, 0, 0);
            tipLayoutParams.width = CommonUtils.dpToPx(16.0F);
            tipLayoutParams.height = CommonUtils.dpToPx(16.0F);
            tipView.setLayoutParams(tipLayoutParams);

            tipView.setBackgroundResource(R.drawable.bg_unread_red_point);
        }
    }

    /**
     * Wrap-content width with 7dp side padding lets the pill grow with the label; only the height
     * is fixed at 16dp.
     */
    void setToSpecialPoint(String text) {
        tipLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        tipLayoutParams.height = CommonUtils.dpToPx(16.0F);
        tipView.setPadding(CommonUtils.dpToPx(7.0F), 0, CommonUtils.dpToPx(7.0F), 0);
        tipView.setLayoutParams(tipLayoutParams);

        tipView.setBackgroundResource(R.drawable.bg_special_tip);
        tipView.setText(text);
    }

    /**
     * Caps at "99+": 100 gives "99+" and 42 gives "42"; there is no lower bound, so a negative
     * count prints as it is.
     */
    String formatCount(int count) {
        return count > 99 ? "99+" : String.valueOf(count);
    }

    /**
     * The bitmap is applied through mainHandler, so it reaches the view on the main thread
     * whatever thread the loader calls back on; a null bitmap keeps the current icon.
     */
    ImageLoader.BitmapListener iconLoadCallback = new ImageLoader.BitmapListener() {
        @Override
        public void onBitmapLoaded(String key, final Bitmap bitmap) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (bitmap != null) {
                        iconView.setImageBitmap(bitmap);
                    }
                }
            });
        }
    };
}
