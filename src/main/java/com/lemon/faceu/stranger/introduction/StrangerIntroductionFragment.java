/*
 * Shows a two-page swipeable introduction with an indicator row and a start button on the last
 * page. onCreateView builds every page view up front into pages; IntroPagerAdapter adds and
 * removes those views by position, and IndicatorPageListener repaints the indicator views on each
 * page change. Tapping start either finishes the activity with RESULT_OK or, when the account sex
 * is still 0, opens a sex menu. The chosen item reaches onFragmentResult, which sends an
 * HttpSceneEditSexInfo request; its callback saves the sex and finishes the activity.
 */
package com.lemon.faceu.stranger.introduction;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lemon.faceu.common.download.HttpSceneEditSexInfo;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.LoginHelper;
import com.lemon.faceu.common.storage.LoginInfo;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.widget.MenuDialog;
import com.lemon.faceuoversea.R;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;

public class StrangerIntroductionFragment extends FuFragment {
    /**
     * Filled once in onCreateView; the list index is the pager position.
     */
    ArrayList<View> pages;

    /**
     * One per page, in page order, also added as children of indicatorGroup.
     */
    TextView[] indicators;

    ViewGroup indicatorGroup;

    ViewPager viewPager;
    IntroPagerAdapter pagerAdapter;
    IndicatorPageListener pageListener;
    /**
     * Holds the latest request; a new choice cancels the one before it.
     */
    HttpSceneEditSexInfo sexEditTask;

    /**
     * Sets the page count; pageTexts is read with the same index, so the two arrays must have the
     * same length.
     */
    Integer[] pageBackgrounds = {
            R.color.black,
            R.color.white
    };

    Integer[] pageTexts = {
            R.string.str_stranger_guide_1,
            R.string.str_stranger_guide_2,
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_stranger_intro, container, false);

        adjustStatusBarPadding(rootView);

        indicatorGroup = (ViewGroup) rootView.findViewById(R.id.viewGroupIndicator);
        pages = new ArrayList<>();
        for (int i = 0; i < pageBackgrounds.length; i++) {
            View introPage = inflater.inflate(R.layout.layout_stranger_intro_page, container, false);
            ImageView img = (ImageView) introPage.findViewById(R.id.imageview_loadingpage_main);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) img.getLayoutParams();

            // Image heights keep a 750-wide design ratio; at a width of 1080, page 0 gets 1080 /
            // 750 * 923 = 1329 px after truncation and page 1 gets 1179 px.
            int screenWidth = CommonUtils.getScreenWidth();
            if (i == 0) {
                lp.width = screenWidth;
                lp.height = (int) (screenWidth / 750f * 923f);
                img.setLayoutParams(lp);
            } else {
                lp.width = screenWidth;
                lp.height = (int) (screenWidth / 750f * 819f);
                img.setLayoutParams(lp);
            }

            img.setImageResource(pageBackgrounds[i]);

            TextView tvText = (TextView) introPage.findViewById(R.id.textview_loadingpage_main);
            tvText.setText(getString(pageTexts[i]));

            // Only the last page shows the start button.
            if (i == pageTexts.length - 1) {
                Button startBtn = (Button) introPage.findViewById(R.id.button_stranger_start);
                startBtn.setVisibility(View.VISIBLE);
                startBtn.setOnClickListener(startClickListener);
            }

            pages.add(introPage);
        }

        indicators = new TextView[pages.size()];

        indicatorGroup = (ViewGroup) rootView.findViewById(R.id.viewGroupIndicator);

        for (int i = 0; i < pages.size(); i++) {
            TextView tvIndicator = new TextView(getActivity());
            // Each indicator is 20 by 10 dp; its padding is also set in dp.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(CommonUtils.dpToPx(20.f), CommonUtils.dpToPx(10.f));
            tvIndicator.setLayoutParams(params);
            tvIndicator.setPadding(CommonUtils.dpToPx(5.f), CommonUtils.dpToPx(30.f), CommonUtils.dpToPx(5.f),
                    CommonUtils.dpToPx(30.f));
            indicators[i] = tvIndicator;
            // The first indicator starts as current, matching the pager's initial position.
            if (i == 0) {
                indicators[i].setBackgroundResource(R.drawable.indicator_current_stranger);
            } else {
                indicators[i].setBackgroundResource(R.drawable.indicator_default_stranger);
            }
            indicatorGroup.addView(indicators[i]);
        }

        viewPager = (ViewPager) rootView.findViewById(R.id.viewPagerStrangerIntro);
        pagerAdapter = new IntroPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        pageListener = new IndicatorPageListener();
        viewPager.setOnPageChangeListener(pageListener);
        // Back is disabled, so the screen is left through the start button or the sex menu.
        setBackEnabled(false);
        return rootView;
    }

    /**
     * Request 1000 is the sex menu opened by startClickListener.
     * Item 1001 sends sex 1 and item 1002 sends sex 2. Other results pass to super unchanged.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle reqData, Bundle resultData) {
        if ((requestCode == 1000) && (resultCode == Activity.RESULT_OK)) {
            // A menu result other than 1001 or 1002 sends no request.
            switch (resultData.getInt("menufragment:result")) {
                case 1001:
                    // Cancelling the earlier request leaves only the latest choice in flight.
                    if (sexEditTask != null) {
                        sexEditTask.cancel();
                    }

                    sexEditTask = new HttpSceneEditSexInfo(1, sexEditCallback);
                    sexEditTask.start();

                    break;
                case 1002:
                    if (sexEditTask != null) {
                        sexEditTask.cancel();
                    }

                    sexEditTask = new HttpSceneEditSexInfo(2, sexEditCallback);
                    sexEditTask.start();
                    break;
            }
        }
        super.onFragmentResult(requestCode, resultCode, reqData, resultData);
    }

    /**
     * Pages are created once and reused; the adapter only attaches and detaches the same views.
     */
    class IntroPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so identity is the match.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object object) {
            ViewPager vp = (ViewPager) collection;
            // Removes the same view that instantiateItem added at this position.
            vp.removeView(pages.get(position));
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every item as changed on notifyDataSetChanged
            // and instantiate all pages again.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewPager vp = (ViewPager) container;
            vp.addView(pages.get(position));
            return pages.get(position);
        }
    }

    class IndicatorPageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Each child is first set to current, then every child except the selected one is set
            // back to default; selecting 0 of 2 leaves child 0 current and child 1 default.
            for (int i = 0; i < indicatorGroup.getChildCount(); i++) {
                indicatorGroup.getChildAt(i).setBackgroundResource(R.drawable.indicator_current_stranger);
                if (position != i) {
                    indicatorGroup.getChildAt(i).setBackgroundResource(R.drawable.indicator_default_stranger);
                }
            }

            // hide all indicators on the last page
            if (position == indicatorGroup.getChildCount() - 1) {
                for (int i = 0; i < indicatorGroup.getChildCount(); i++) {
                    indicatorGroup.getChildAt(i).setBackgroundResource(R.drawable.indicator_nothing);
                }
            }
        }
    }

    View.OnClickListener startClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);

            // Sex 0 means none is recorded yet; any other value finishes the activity at once.
            if (AppContext.getInstance().getAccount().getSex() == 0) {
                MenuDialog menuFragment = new MenuDialog();
                menuFragment.setTitle(getString(R.string.str_settings_sex_confirm_tip), "");
                menuFragment.addItem(1001, getResources().getString(R.string.str_male));
                menuFragment.addItem(1002, getResources().getString(R.string.str_female));
                menuFragment.setNegativeButton(getResources().getString(R.string.str_cancel), true,
                        getResources().getColor(R.color.app_color));

                // The menu result comes back to onFragmentResult under request 1000.
                startFragmentForResult(1000, menuFragment.build());
            } else {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    HttpSceneEditSexInfo.EditSexListener sexEditCallback = new HttpSceneEditSexInfo.EditSexListener() {
        @Override
        public void onResult(boolean success, int sex) {
            if (success) {
                // The new sex goes to the live account and, when one exists, to the saved login
                // record for this uid.
                AppContext.getInstance().getAccount().setSex(sex);
                LoginInfo loginInfo = LoginHelper.loadLoginByUid(AppContext.getInstance().getAccount().getUid());
                if (loginInfo != null) {
                    loginInfo.setSex(sex);
                    LoginHelper.saveLoginInfo(loginInfo);
                }
                // RESULT_OK is set before finishing, the same as the direct path in
                // startClickListener.
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();

                Logger.i("StrangerIntroductionFragment", "edit sex success");
            } else {
                Logger.i("StrangerIntroductionFragment", "edit sex failed");
                // On failure the screen stays open, so the user can tap start and choose again.
                Toast.makeText(getActivity(), "网络异常", Toast.LENGTH_LONG).show();
            }
        }
    };
}
