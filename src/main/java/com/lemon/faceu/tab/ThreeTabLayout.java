/*
 * A bottom navigation bar with three tabs: chat on the left (index 0), camera as the CenterTabView
 * in the middle (index 1) and contacts on the right (index 2). setCurrentTab receives the pager
 * position and scroll offset. It moves the side tabs between the camera layout and the side-tab
 * layout, cross-fades their icons, and enables taps only when the pager has settled. Tab clicks
 * record the target in pendingTab, report statistics and hand the switch to the TabActionListener.
 * Badge state arrives from CompositeBadge callbacks and EventPool events, which init registers and
 * onDetachedFromWindow removes.
 */
package com.lemon.faceu.tab;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lemon.faceu.common.events.CameraRatioChangeEvent;
import com.lemon.faceu.common.storage.OfficialAccountHelper;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.redpoint.CompositeBadge;
import com.lemon.faceu.redpoint.RedPointObserver;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.statistics2.ReportType;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;

public class ThreeTabLayout extends RelativeLayout {
    Context mContext;
    /**
     * Static, so every instance shares it; reportTabClick sets it to true on each click that
     * changes tabs, and setClkTab is the only way to clear it.
     */
    public static boolean clickedTab = false;

    //main layout
    CenterTabView centerTab;
    RelativeLayout leftTab;
    RelativeLayout rightTab;
    /**
     * Cached once in init and changed in place by updateTabLayout, which reapplies them so the new
     * margins take effect.
     */
    RelativeLayout.LayoutParams leftTabParams;
    RelativeLayout.LayoutParams rightTabParams;
    ImageView leftIconBg;
    ImageView leftIcon;
    ImageView rightIconBg;
    ImageView rightIcon;
    TextView leftTip;
    TextView rightTip;
    RelativeLayout.LayoutParams leftTipParams;
    RelativeLayout.LayoutParams rightTipParams;
    /**
     * sizes converted from dp to px
     */
    int baseBottomMargin = CommonUtils.dpToPx(67.0f);
    int baseSideMargin = CommonUtils.dpToPx(3.0f);
    /**
     * These already hold px despite the names. Settled on a side tab, the bottom margin is 67dp -
     * 42dp = 25dp and the side margin is 3dp + 28dp = 31dp.
     */
    int bottomShiftDp = CommonUtils.dpToPx(42.0f);
    int sideShiftDp = CommonUtils.dpToPx(28.0f);

    int colorAppTheme;//app theme color
    int colorBlack;//black color
    int colorBlackFortyPercent;
    int colorBlackThirtyPercent;
    int colorWhite;
    int colorTransparent;
    /**
     * The icons shown on the camera tab, also used as the fading background icons on the side
     * tabs; cameraRatioListener switches them between the default and black variants.
     */
    int chatIconRes;
    int friendIconRes;

    //tab navigation state
    int currentTab = 1; //default cameratab
    /**
     * True when a click crosses two tabs (chat to contacts or back). While it is set,
     * setCurrentTab skips layout updates until the pager settles on pendingTab.
     */
    boolean tabJump = false;
    /**
     * Target of the most recent tab click; it starts on camera, matching currentTab.
     */
    int pendingTab = 1;
    /**
     * Each flag ensures the icon swap for a slide toward that side happens once; both are cleared
     * only when the bar settles on the camera tab.
     */
    boolean chatIconSwapped = false;
    boolean friendIconSwapped = false;

    TabActionListener actionListener;

    /**
     * Last nonzero count shown on the left tip. It decides whether hiding should fade out, and it
     * stops setLeftTipToDot from covering a count.
     */
    int leftTipCount = 0;
    /**
     * Last type given to setRightTip, where -1 means hidden; the fade-out runs only on a change
     * from shown to hidden.
     */
    int rightTipType = -1;

    Animation fadeOutAnimation;
    CompositeBadge redPointManager;

    public interface TabActionListener {

        void onChatTabSelected();

        void onContactsTabSelected();

        void onCameraTabSelected();
    }

    EventListener cameraRatioListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent baseEvent) {
            // Only the camera tab shows the "on" icons directly, so the side tabs keep their icons
            // on other tabs; the black variants are used when the preview is not full screen.
            if (currentTab == 1) {
                boolean fullScreen = (((CameraRatioChangeEvent) baseEvent).fullScreen);
                centerTab.setUpArcPaintColor(fullScreen);

                chatIconRes = fullScreen ? R.drawable.ic_tab_chat_on : R.drawable.ic_tab_chat_on_black;
                friendIconRes = fullScreen ? R.drawable.ic_tab_friend_on : R.drawable.ic_tab_friend_on_black;

                leftIcon.setImageResource(chatIconRes);
                rightIcon.setImageResource(friendIconRes);
            }
            return false;
        }
    };

    /**
     * click listeners, choose tab according to pendingTab
     */
    View.OnClickListener chatClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);

            final HashMap<String, String> map = new HashMap<>();
            // The source tab is read from pendingTab before it is overwritten below.
            if (pendingTab == 1) {
                map.put("enter_from", "click_into_chat_tab_from_carema_tab");
            } else if (pendingTab == 2) {
                map.put("enter_from", "click_into_chat_tab_from_find_friend_tab");
            }

            if (map.size() >= 0) {
                StatisticsManager.peekInstance().reportTo("enter_chat_tab", map,
                        new ReportType[] { ReportType.TOUTIAO, ReportType.FACEU });
            }

            // pendingTab is updated even when the chat tab is already current, so a later click
            // reports its source as chat.
            pendingTab = 0;

            if (currentTab == pendingTab) {
                NBSEventTraceEngine.onClickEventExit();
                return;
            }

            reportTabClick("three_tab_click_chat");
            // Distance between the current and target tab: from contacts (2) to chat (0) it is 2,
            // so tabJump is true; from camera (1) it is 1, so it stays false.
            tabJump = (Math.abs(currentTab - pendingTab) == 1 ? false : true);

            if (actionListener != null) {
                actionListener.onChatTabSelected();
            }

            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener friendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            NBSEventTraceEngine.onClickEventEnter(view, this);

            HashMap<String, String> map = new HashMap<>();
            if (pendingTab == 1) {
                map.put("enter_from", "click_into_find_friend_tab_from_carema_tab");
            } else if (pendingTab == 0) {
                map.put("enter_from", "click_into_find_friend_tab_from_chat_tab");
            }

            // Reported only when the source is known, that is, from camera or chat.
            if (map.size() > 0) {
                StatisticsManager.peekInstance().reportTo("enter_find_friend_tab", map, new ReportType[]{ReportType.TOUTIAO, ReportType.FACEU});
            }

            // As in the chat listener, the target is stored before the check for a click on the
            // tab that is already showing.
            pendingTab = 2;

            if (currentTab == pendingTab) {
                NBSEventTraceEngine.onClickEventExit();
                return;
            }

            reportTabClick("three_tab_click_contacts");
            tabJump = (Math.abs(currentTab - pendingTab) == 1 ? false : true);

            if (actionListener != null) {
                actionListener.onContactsTabSelected();
            }

            NBSEventTraceEngine.onClickEventExit();
        }
    };

    CenterTabView.OnCenterTabClickListener centerTabListener = new CenterTabView.OnCenterTabClickListener() {
        @Override
        public void onTabClick() {
            // tabJump is left alone because camera is next to both other tabs, so the distance is
            // always 1.
            pendingTab = 1;
            if (currentTab == pendingTab) {
                return;
            }

            reportTabClick("three_tab_click_camera");
            if (actionListener != null) {
                actionListener.onCameraTabSelected();
            }
        }
    };

    /**
     * Rebuilds the right tip from the badge manager's current type and count each time the badge
     * state changes.
     */
    RedPointObserver.Callback redPointListener = new RedPointObserver.Callback() {
        @Override
        public void onChanged() {
            if (redPointManager != null) {
                setRightTip(redPointManager.getType(), redPointManager.getBadgeCount());
            }
        }
    };

    EventListener customerMsgListener = new EventListener() {
        @Override
        public boolean onEvent(BaseEvent baseEvent) {
            //customer message arrived and contacts tab not shown, set point
            if (!OfficialAccountHelper.getInstance().isPending() && currentTab != 2) {
                setRightTip(3, 0);
            }
            return false;
        }
    };

    public ThreeTabLayout(Context context) {
        super(context);
        init(context);
    }

    public ThreeTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ThreeTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public static boolean isClickedTab() {
        return clickedTab;
    }

    public static void setClkTab(boolean clk) {
        clickedTab = clk;
    }

    View rootView;
    /**
     * The constructor calls this after field initializers have run, so the listeners and px sizes
     * used here are already set.
     */
    void init(Context context) {
        // rootView is assigned first because setRightTip does nothing while it is null.
        rootView = LayoutInflater.from(context).inflate(R.layout.layout_three_tab, this);
        mContext = context;

        centerTab = (CenterTabView) findViewById(R.id.view_layout_three_tab_center);
        leftTab = (RelativeLayout) findViewById(R.id.rl_layout_three_tab_left);
        rightTab = (RelativeLayout) findViewById(R.id.rl_layout_three_tab_right);

        // Both side tabs start hidden; this method never makes them visible.
        leftTab.setVisibility(View.GONE);
        rightTab.setVisibility(View.GONE);

        leftIconBg = (ImageView) findViewById(R.id.iv_layout_three_tab_left_icon_bg);
        leftIcon = (ImageView) findViewById(R.id.iv_layout_three_tab_left_icon);
        rightIconBg = (ImageView) findViewById(R.id.iv_layout_three_tab_right_icon_bg);
        rightIcon = (ImageView) findViewById(R.id.iv_layout_three_tab_right_icon);

        leftTip = (TextView) findViewById(R.id.tv_layout_three_tab_left_tip);
        rightTip = (TextView) findViewById(R.id.tv_layout_three_tab_right_tip);

        // These must be fetched before updateTabLayout runs below, since it writes margins into
        // them.
        leftTabParams = (RelativeLayout.LayoutParams) leftTab.getLayoutParams();
        rightTabParams = (RelativeLayout.LayoutParams) rightTab.getLayoutParams();

        // The same listeners are removed and restored by updateClickListeners during scrolls.
        leftTab.setOnClickListener(chatClickListener);
        rightTab.setOnClickListener(friendClickListener);
        centerTab.setClkCenterTabLsn(centerTabListener);

        colorAppTheme = ContextCompat.getColor(mContext, R.color.app_color);
        colorBlackFortyPercent = ContextCompat.getColor(mContext, R.color.black_forty_percent);
        colorWhite = ContextCompat.getColor(mContext, R.color.white);
        colorBlack = ContextCompat.getColor(mContext, R.color.black);
        colorBlackThirtyPercent = ContextCompat.getColor(mContext, R.color.black_thirty_percent);
        colorTransparent = ContextCompat.getColor(mContext, R.color.transparent);

        chatIconRes = R.drawable.ic_tab_chat_on;
        friendIconRes = R.drawable.ic_tab_friend_on;

        fadeOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fadeout);

        redPointManager = new CompositeBadge(redPointListener);

        // Fetched before the first setRightTip, because the right-tip styling methods write into
        // rightTipParams.
        rightTipParams = (RelativeLayout.LayoutParams) rightTip.getLayoutParams();
        // Shows whatever badge state the new manager already holds.
        setRightTip(redPointManager.getType(), redPointManager.getBadgeCount());

        // Applies the settled camera layout: base margins and the "on" icons at full opacity.
        updateTabLayout(1, 0); //camera tab first
        // Only setLeftTipToDot uses this, so it can be fetched after the layout pass.
        leftTipParams = (RelativeLayout.LayoutParams) leftTip.getLayoutParams();

        // Paired with the removals in onDetachedFromWindow.
        EventPool.getInstance().addListener("CameraRatioChangeEvent", cameraRatioListener);
        EventPool.getInstance().addListener("CustomerMsgEvent", customerMsgListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventPool.getInstance().removeListener("CameraRatioChangeEvent", cameraRatioListener);
        EventPool.getInstance().removeListener("CustomerMsgEvent", customerMsgListener);
        super.onDetachedFromWindow();
    }

    public void setCenterTabVisible(boolean visible) {
        centerTab.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setActionLsn(TabActionListener listener) {
        actionListener = listener;
    }

    /**
     * Expects the pager's position (0 to 2) and its offset in [0, 1). Settling on contacts clears
     * the accumulated badge count; the center tab is hidden only while settled on camera.
     */
    public void setCurrentTab(int currentTab, float positionOffset) {
        if (currentTab == 2 && positionOffset == 0) {
            if (redPointManager != null) {
                redPointManager.resetAccumulated();
            }
        }

        setCenterTabVisible(!(currentTab == 1 && positionOffset == 0));
        // Stored before the event listeners next read it, so they see the latest page even
        // mid-scroll.
        this.currentTab = currentTab; //update currentTab

        updateClickListeners(currentTab, positionOffset);

        boolean shouldUpdated = true;
        // During a jump from chat to contacts, the pager passes through camera. Those intermediate
        // callbacks are ignored. The call that settles on pendingTab clears tabJump and applies
        // the final layout in the same pass.
        if (tabJump) {
            if (currentTab == pendingTab && positionOffset == 0) {
                tabJump = false;
            } else {
                shouldUpdated = false; // ignore layout update
            }
        }

        if (shouldUpdated) {
            centerTab.onPageScrolled(currentTab, positionOffset);
            updateTabLayout(currentTab, positionOffset);
        }
    }

    /**
     * While scrolling, all three tabs ignore taps. Once settled, both side tabs take clicks, and
     * the center tab takes touches only when camera is not showing.
     */
    void updateClickListeners(int currentTab, float positionOffset) {
        if (positionOffset != 0) {
            leftTab.setOnClickListener(null);
            rightTab.setOnClickListener(null);
            centerTab.setTouchAble(false);
        } else {
            leftTab.setOnClickListener(chatClickListener);
            rightTab.setOnClickListener(friendClickListener);

            if (currentTab == 1) {
                centerTab.setTouchAble(false);
            } else {
                centerTab.setTouchAble(true);
            }
        }
    }

    /**
     * Margins and alphas are interpolated from offset. For example, at page 1 with offset 0.5
     * (halfway from camera to contacts), bottom = base - 0.5 * 42dp and side = base + 0.5 * 28dp.
     * The icon and background each sit at alpha 0.5.
     */
    void updateTabLayout(int currentTab, float positionOffset) {
        int bottomMargin = 0;
        int sideMargin = 0;
        // Settled: the foreground icon is fully shown and the background icon hidden, so only one
        // icon image is visible per tab.
        if (positionOffset == 0) { //settled on a tab
            leftIcon.setAlpha(1.0f);
            rightIcon.setAlpha(1.0f);
            leftIconBg.setAlpha(0.0f);
            rightIconBg.setAlpha(0.0f);

            if (currentTab == 1) { //camera tab, default layout
                bottomMargin = baseBottomMargin;
                sideMargin = baseSideMargin;
                chatIconSwapped = false;
                friendIconSwapped = false;

                leftIcon.setImageResource(chatIconRes);
                rightIcon.setImageResource(friendIconRes);
            } else {
                bottomMargin = baseBottomMargin - bottomShiftDp;
                sideMargin = baseSideMargin + sideShiftDp;

                // On a side tab, the selected side shows its src_ic icon and the other shows its
                // "off" icon; the background images are set now so that a later slide can fade
                // them in.
                leftIcon.setImageResource(currentTab == 0 ? R.drawable.src_ic_chat : R.drawable.ic_tab_chat_off);
                leftIconBg.setImageResource(chatIconRes);
                rightIcon.setImageResource(currentTab == 2 ? R.drawable.src_ic_friend : R.drawable.ic_tab_friend_off);
                rightIconBg.setImageResource(friendIconRes);
            }
        } else { //slide
            // Between chat and camera, the pager reports page 0 with offset rising toward camera.
            // Inverting it makes 0 mean "at camera" on both sides; offset 0.25 becomes 0.75, three
            // quarters of the way to the side layout.
            if (currentTab == 0) { //between chat and camera, offset is inverted
                positionOffset = 1 - positionOffset;
                if (!chatIconSwapped) {
                    chatIconSwapped = true;
                    leftIcon.setImageResource(R.drawable.src_ic_chat);
                    leftIconBg.setImageResource(chatIconRes);
                    rightIcon.setImageResource(R.drawable.ic_tab_friend_off);
                    rightIconBg.setImageResource(friendIconRes);
                }
            } else {
                if (!friendIconSwapped) {
                    friendIconSwapped = true;
                    leftIcon.setImageResource(R.drawable.ic_tab_chat_off);
                    leftIconBg.setImageResource(chatIconRes);
                    rightIcon.setImageResource(R.drawable.src_ic_friend);
                    rightIconBg.setImageResource(friendIconRes);
                }
            }
            // Near the camera layout (offset near 0), the background "on" icons dominate. At the
            // side layout (offset near 1), the side icons are fully shown. This matches both
            // settled states at the ends.
            leftIcon.setAlpha(positionOffset);
            leftIconBg.setAlpha(1 - positionOffset);

            rightIcon.setAlpha(positionOffset);
            rightIconBg.setAlpha(1 - positionOffset);
            // Casting to int truncates, so margins step by whole pixels during a slide.
            bottomMargin = (int) (baseBottomMargin - (positionOffset * bottomShiftDp));
            sideMargin = (int) (baseSideMargin + (positionOffset * sideShiftDp));

        }
        leftTabParams.leftMargin = sideMargin;
        leftTabParams.bottomMargin = bottomMargin;
        leftTab.setLayoutParams(leftTabParams);

        rightTabParams.rightMargin = sideMargin;
        rightTabParams.bottomMargin = bottomMargin;
        rightTab.setLayoutParams(rightTabParams);
    }


    /**
     * Counts above 99 get a padded pill sized to the text ("99+"); smaller counts get a fixed 16dp
     * circle. A count of 0 hides the tip, fading it out only if a count was showing before.
     */
    public void setUpLeftTip(int effectCount) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) leftTip.getLayoutParams();
        params.height = CommonUtils.dpToPx(16);
        if (effectCount > 99) {
            params.width = LayoutParams.WRAP_CONTENT;
            leftTip.setBackgroundResource(R.drawable.bg_special_tip);
            leftTip.setPadding(CommonUtils.dpToPx(7),0, CommonUtils.dpToPx(7), 0);
        } else {
            params.width = CommonUtils.dpToPx(16);
            leftTip.setBackgroundResource(R.drawable.bg_unread_red_point);
            leftTip.setPadding(0 ,0 ,0 ,0);
        }
        params.topMargin = -CommonUtils.dpToPx(3);
        params.rightMargin = -CommonUtils.dpToPx(5);
        leftTip.setLayoutParams(params);

        if (effectCount == 0) {
            leftTip.setVisibility(View.GONE);
            if (leftTipCount != 0) {
                leftTip.startAnimation(fadeOutAnimation);
            }
            leftTipCount = 0;
        } else {
            leftTipCount = effectCount;
            leftTip.setVisibility(View.VISIBLE);
            leftTip.setText(formatCount(effectCount));
        }
    }

    /**
     * Types: 0 "hot" pill, 1 "new" pill, 2 count badge, 3 plain dot, -1 hidden. Any other type
     * makes the tip visible but leaves its last styling and text unchanged.
     */
    public void setRightTip(int type, int count) {
        if (rootView != null) {
            rightTip.setVisibility(type == -1 ? View.GONE : View.VISIBLE);
            switch (type) {
                case 0:
                    setToSpecialPoint(mContext.getString(R.string.str_tip_hot));
                    break;
                case 1:
                    setToSpecialPoint(mContext.getString(R.string.str_tip_new));
                    break;
                case 2:
                    setToCountPoint(count);
                    break;
                case 3:
                    setRightTipToDot();
                    break;
                default:
                    break;
            }

            // Fades out only on a change from a shown type to hidden, not on repeated hide calls.
            if (type == -1 && rightTipType != -1) {
                rightTip.startAnimation(fadeOutAnimation);
            }
            rightTipType = type;

        }
    }

    /**
     * An 8dp dot with no text and zero offsets, unlike the negative margins the badge styles use.
     */
    void setRightTipToDot() {
        rightTipParams.width = CommonUtils.dpToPx(8);
        rightTipParams.height = CommonUtils.dpToPx(8);
        rightTipParams.topMargin = CommonUtils.dpToPx(0);
        rightTipParams.rightMargin = CommonUtils.dpToPx(0);
        rightTip.setPadding(0 ,0 ,0 ,0);
        rightTip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
        rightTip.setBackgroundResource(R.drawable.ic_prompt);

        rightTip.setLayoutParams(rightTipParams);
        rightTip.setText("");
    }

    /**
     * Does nothing while the left tip shows a count, so the dot never hides a number; a zero count
     * from setUpLeftTip resets leftTipCount and allows it again.
     */
    public void setLeftTipToDot() {
        if (leftTipCount > 0) {
            return;
        }
        leftTip.setVisibility(View.VISIBLE);
        leftTipParams.width = CommonUtils.dpToPx(8);
        leftTipParams.height = CommonUtils.dpToPx(8);
        leftTipParams.topMargin = CommonUtils.dpToPx(0);
        leftTipParams.rightMargin = CommonUtils.dpToPx(0);
        leftTip.setPadding(0 ,0 ,0 ,0);
        leftTip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
        leftTip.setBackgroundResource(R.drawable.ic_prompt);

        leftTip.setLayoutParams(leftTipParams);
        leftTip.setText("");
    }

    /**
     * Counts above 99 switch to the pill style; for example, 150 is shown as "99+" on the special
     * background.
     */
    void setToCountPoint(int count) {
        if (count > 99) {
            setToSpecialPoint(formatCount(count));
            return;
        }
        rightTipParams.width = CommonUtils.dpToPx(16);
        rightTipParams.height = CommonUtils.dpToPx(16);
        rightTipParams.topMargin = -CommonUtils.dpToPx(3);
        rightTipParams.rightMargin = -CommonUtils.dpToPx(2);
        rightTip.setPadding(0 ,0 ,0 ,0);
        rightTip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
        rightTip.setBackgroundResource(R.drawable.bg_unread_red_point);

        rightTip.setLayoutParams(rightTipParams);
        rightTip.setText(formatCount(count));
    }

    /**
     * Width follows the text, with 7dp side padding; the -14dp right margin pushes the wider pill
     * further past the tab edge than the count badge's -2dp.
     */
    void setToSpecialPoint(String specialTip) {
        rightTipParams.width = LayoutParams.WRAP_CONTENT;
        rightTipParams.height = CommonUtils.dpToPx(16);
        rightTipParams.topMargin = -CommonUtils.dpToPx(3);
        rightTipParams.rightMargin = -CommonUtils.dpToPx(14);

        rightTip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
        rightTip.setPadding(CommonUtils.dpToPx(7) ,0 , CommonUtils.dpToPx(7) ,0);
        rightTip.setBackgroundResource(R.drawable.bg_special_tip);

        rightTip.setLayoutParams(rightTipParams);
        rightTip.setText(specialTip);
    }

    /**
     * Only calls release on the badge manager; the layout itself does not change here.
     */
    public void refreshRedPoint() {
        if(redPointManager != null) {
            redPointManager.release();
        }
    }

    /**
     * Caps the display text: 42 gives "42", and 100 gives "99+".
     */
    String formatCount(int count) {
        return count > 99 ? "99+" : String.valueOf(count);
    }

    /**
     * With visible and interactive both true, the bar is dimmed to alpha (0.1 when alpha is 0 or
     * less) and all three tabs stop taking input. With interactive false, it is fully opaque and
     * input is enabled. When hidden, alpha and input state are left unchanged.
     */
    public void setVisibleAndInteractive(boolean visible, boolean interactive, float alpha) {
        this.setVisibility(visible ? VISIBLE : GONE);
        if (visible) {
            if (interactive) {
                if (alpha > 0) {
                    this.setAlpha(alpha);
                } else {
                    this.setAlpha(0.1f);
                }
                centerTab.setTouchAble(false);
                leftTab.setEnabled(false);
                rightTab.setEnabled(false);
            } else {
                this.setAlpha(1f);
                centerTab.setTouchAble(true);
                leftTab.setEnabled(true);
                rightTab.setEnabled(true);
            }
        }
    }

    /**
     * Called only for clicks that actually change tabs; sets the shared static flag before
     * reporting the event name.
     */
    void reportTabClick(String tabName) {
        clickedTab = true;
        StatisticsManager.peekInstance().reportTo(tabName);
    }
}
