/*
 * Shows a transparent bottom sheet where the user picks a mengdou goods item and pays for it with
 * WeChat or Alipay. Goods appear first from JSON cached in account settings and then from
 * OrderService, whose responses are observed on the main thread and refresh that cache. The
 * balance starts from settings and is then refreshed from the server. A pay button starts its
 * payment manager, raises the processing overlay and sets the paying flag, which blocks both
 * buttons, outside taps and back-press dismissal. Both payment listeners funnel into onPayResult,
 * which posts to the main thread, records analytics and opens either a result screen or a dialog
 * whose return is handled in onFragmentResult.
 */
package com.lemon.faceu.strangervoip;

import android.animation.Animator;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lemon.faceu.common.events.PayMengDouEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.order.MengdouResponse;
import com.lemon.faceu.common.order.OrderService;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.GsonHolder;
import com.lemon.faceu.common.util.NetworkUtils;
import com.lemon.faceu.plugin.pay.PayCallbacks;
import com.lemon.faceu.plugin.pay.alipay.AlipayManager;
import com.lemon.faceu.plugin.pay.weixin.WxinPayManager;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.statistics2.StatisticsManager;
import com.lemon.faceu.uimodule.base.FuFragment;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceuoversea.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayFragment extends FullScreenFragment {
    RecyclerView priceList;
    Button aliPayButton;
    Button wxPayButton;
    View loadingView;
    TextView mengdouText;
    TextView payHistoryText;
    TextView payHelpText;
    ViewGroup reloadLayout;
    RelativeLayout processingLayout;
    ViewGroup containerView;

    /**
     * Balance shown in mengdouText. It is seeded from account settings, overwritten by
     * fetchMengdou and increased locally when the result screen returns OK.
     */
    long mengdou;
    MengdouAdapter goodsAdapter;
    SelectionAdapter goodsWrapperAdapter;
    AlipayManager aliPayer;
    WxinPayManager wxPayer;
    /**
     * Set once a requestPay call returns without throwing, and cleared by onPayResult, onStop or
     * resetPayingRunnable. While it is set, pay clicks, outside taps and back presses do nothing.
     */
    boolean paying;
    /**
     * Whether loadGoods put cached goods on screen. loadErrorConsumer uses it to decide whether a
     * failed fetch should show the reload prompt.
     */
    boolean hasCachedGoods;
    /**
     * Set for results 3 and 6 so that onPayResult keeps the paying lock and the overlay up while
     * its dialog is shown. onChildAttached clears it.
     */
    boolean serverBusy = false;
    /**
     * Holds -1 before any successful request, 1 after a WeChat requestPay and 2 after an Alipay
     * one. It labels analytics and gates the not-installed toast.
     */
    int payType = -1;
    boolean animEnabled = true;

    /**
     * Main-thread handler. Payment events are posted through it before they touch views, and
     * onDestroyView drops anything still queued.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Listener given to the WeChat manager. A cancel only hides the overlay on the main thread and
     * leaves the paying flag alone. Status updates are forwarded as result 0 with a null type, so
     * they take the success path in onPayResult.
     */
    PayCallbacks.PayStatusListener payCallback = new PayCallbacks.PayStatusListener() {
        @Override
        public void onPayCancelled() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setProcessingVisible(false);
                }
            });
        }

        @Override
        public void onStatusUpdate(String s, int i) {
            PayFragment.this.onPayResult(null, 0, s, i, "");
        }

        @Override
        public void onPayResult(int result, final String seq, int mengdou, final
        String type, String desc) {
            PayFragment.this.onPayResult(type, result, seq, mengdou, desc);
        }
    };

    /**
     * Listener given to the Alipay manager. It forwards status updates and results the same way as
     * payCallback, but onPayCancelled has no effect here.
     */
    PayCallbacks.PayStatusListener aliPayCallback = new PayCallbacks.PayStatusListener() {
        @Override
        public void onPayCancelled() {
        }

        @Override
        public void onStatusUpdate(String s, int i) {
            PayFragment.this.onPayResult(null, 0, s, i, "");
        }

        @Override
        public void onPayResult(int result, String seq, int mengdou, String type, String
                desc) {
            PayFragment.this.onPayResult(type, result, seq, mengdou, desc);
        }
    };

    /**
     * Releases the payment lock and hides the overlay. onChildAttached runs it directly while a
     * server-busy or off-shelf state is pending.
     */
    Runnable resetPayingRunnable = new Runnable() {
        @Override
        public void run() {
            paying = false;
            setProcessingVisible(false);
        }
    };

    /**
     * Tapping the root content view dismisses the sheet with the slide-out animation, except while
     * a payment is in flight.
     */
    View.OnClickListener rootClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!paying) {
                hideWithAnimation();
            }
        }
    };

    View.OnClickListener wxPayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (paying) {
                return;
            }

            if (!NetworkUtils.isNetworkAvailable(getContext())) {
                showTipsRes(R.string.str_no_network);
                return;
            }

            // payType is reset first, so a request that throws leaves it at -1 instead of a stale
            // value from an earlier payment.
            payType = -1;
            int position = goodsWrapperAdapter.getSelectedPosition();
            // Reads the item from goodsAdapter at the wrapper's selected index. If it is null no
            // payment starts, but the click is still reported below.
            MengdouResponse.MengdouItem selectedItem = goodsAdapter.getItemAt(position);
            if (selectedItem != null) {
                try {
                    // Integer.valueOf throws for a non-numeric goods id. The catch then only logs,
                    // and the overlay, lock and payType stay unchanged because those lines run
                    // only after requestPay returns.
                    wxPayer.requestPay(Integer.valueOf(selectedItem.getGoodsId()));
                    setProcessingVisible(true);
                    paying = true;
                    payType = 1;
                } catch (Exception e) {
                    Log.e("PayFragment", "pay failed", e);
                }
            }

            //统计
            StatisticsManager.peekInstance().reportTo("stranger_voip_click_pay_weixin");
        }
    };

    View.OnClickListener aliPayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (paying) {
                return;
            }

            if (!NetworkUtils.isNetworkAvailable(getContext())) {
                showTipsRes(R.string.str_no_network);
                return;
            }

            payType = -1;
            // Same flow as the WeChat button, but the item comes from getSelectedGoods and payType
            // becomes 2 on success.
            MengdouResponse.MengdouItem goods = getSelectedGoods();
            if (goods != null) {
                try {
                    aliPayer.requestPay(Integer.valueOf(goods.getGoodsId()));
                    setProcessingVisible(true);
                    paying = true;
                    payType = 2;
                } catch (Exception e) {
                    Log.e("PayFragment", "pay failed", e);
                }
            }

            //统计
            StatisticsManager.peekInstance().reportTo("stranger_voip_click_pay_ali");
        }
    };

    View.OnClickListener reloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            loadGoods();
        }
    };

    View.OnClickListener historyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startChildFragment(new PayHistoryFragment());
        }
    };

    View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            startChildFragment(new RechargeFragment());
        }
    };

    /**
     * Error handler for fetchMengdou. Its handler body is empty, so a failed balance request keeps
     * the last shown value.
     */
    io.reactivex.functions.Consumer<Throwable> errorConsumer = new io.reactivex.functions.Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) throws Exception {
            handleError(throwable);
        }

        public void handleError(Throwable throwable) {

        }
    };

    io.reactivex.functions.Consumer<Throwable> loadErrorConsumer = new io.reactivex.functions.Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) throws Exception {
            handleError(throwable);
        }

        public void handleError(Throwable throwable) {
            // With nothing cached, the loading view stays for 2 seconds and is then replaced by
            // the reload prompt. With cached goods, both views are hidden at once and the cached
            // list stays usable.
            if (!hasCachedGoods) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setReloadVisible(true);
                        setLoadingVisible(false);
                    }
                }, 2000);
            } else {
                setReloadVisible(false);
                setLoadingVisible(false);
            }
        }
    };

    /**
     * Moves the selection, then enables each pay button only if the chosen item allows that
     * method. A null item leaves both buttons as they were.
     */
    MengdouAdapter.MengdouItemListener goodsSelectListener = new MengdouAdapter
            .MengdouItemListener() {
        @Override
        public void onItemClick(int position) {
            goodsWrapperAdapter.setSelectedPosition(position);
            MengdouResponse.MengdouItem selectedItem = getSelectedGoods();
            if (selectedItem != null) {
                aliPayButton.setEnabled(!selectedItem.isAliPayDisabled());
                wxPayButton.setEnabled(!selectedItem.isWxPayDisabled());
            }
        }
    };

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_pay_entry;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the lock whenever the fragment stops, so the buttons accept clicks again even if
        // no result arrived.
        paying = false;
    }

    /**
     * Creates both payment managers bound to the host activity. onContentCreated calls this before
     * the user can tap a pay button.
     */
    void initData() {
        wxPayer = new WxinPayManager(getActivity(), payCallback);
        aliPayer = new AlipayManager(getActivity(), aliPayCallback);
    }

    /**
     * Shared entry point for both payment listeners; all view work is posted to mHandler so it
     * runs on the main thread. Codes 1 and 0 report failure or success and continue into default,
     * which opens PayResultFragment with request code 1000. Codes 3 and 6 show a blocking dialog
     * and set serverBusy, while codes 4 and 5 only notify and report. Any code without its own
     * case also goes to default.
     */
    void onPayResult(final String type, final int result, final String seq, final int mengdou,
                     String
            desc) {
        //统计
        final Map<String, String> params = new HashMap<>();
        // Any payType other than 1, including -1, is labelled with the Alipay type.
        params.put("type", payType == 1 ? "微信" : "支付宝");
        params.put("desc", desc);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared first, so only cases 3 and 6 in this run can keep the lock held.
                serverBusy = false;

                switch (result) {
                    // No break here: case 1 falls into case 0, whose result == 0 check keeps a
                    // failure from also being reported as a success, and then into default.
                    case 1: {
                        //统计
                        StatisticsManager.peekInstance().reportTo
                                ("stranger_voip_pay_fail", params);
                    }
                    case 0: {
                        if (result == 0) {
                            //统计
                            StatisticsManager.peekInstance().reportTo
                                    ("stranger_voip_pay_success", params);
                        }
                    }
                    // Reached by fall-through from 1 and 0 and by any code without its own case.
                    // For example, result 2 opens the result screen without sending an analytics
                    // event.
                    default: {
                        Bundle bundle = new Bundle();
                        bundle.putString("seq", seq);
                        bundle.putInt("mengdou", mengdou);
                        bundle.putInt("result", result);
                        bundle.putString("type", type);
                        // The result returns to onFragmentResult with code 1000, where an OK
                        // result adds the mengdou value from bundleOut to the balance.
                        startFragmentForResult(1000, PayResultFragment.class, bundle);

                        break;
                    }
                    case 3: {
                        serverBusy = true;
                        showServerBusy();

                        //统计
                        StatisticsManager.peekInstance().reportTo
                                ("stranger_voip_pay_server_busy", params);
                        break;
                    }
                    case 4:
                        // The toast appears only for WeChat; for Alipay this case only reports the
                        // event.
                        if (payType == 1) {
                            Toast.makeText(getActivity(), "未安装微信", Toast.LENGTH_SHORT).show();
                        }

                        //统计
                        StatisticsManager.peekInstance().reportTo
                                ("stranger_voip_pay_not_installed", params);
                        break;
                    case 5: {
                        CommonUtils.hideKeyboard(getContext());
                        showTips("支付已取消", 0x99000000, 3000, 0);

                        //统计
                        StatisticsManager.peekInstance().reportTo
                                ("stranger_voip_pay_canceled", params);

                        break;
                    }
                    case 6: {
                        serverBusy = true;
                        showGoodsOffShelf();

                        //统计
                        StatisticsManager.peekInstance().reportTo
                                ("stranger_voip_pay_expired", params);
                        break;
                    }
                }

                // Unless case 3 or 6 set serverBusy, every result ends the payment lock and hides
                // the overlay.
                if (!serverBusy) {
                    paying = false;
                    setProcessingVisible(false);
                }
            }
        });
    }

    /**
     * Code 1001 comes from the off-shelf dialog: the cached goods JSON is emptied and goods are
     * reloaded, so the next list comes from the server. Code 1000 comes from both
     * PayResultFragment and the server-busy dialog. On RESULT_OK the returned amount is added
     * locally, and the server balance is fetched afterwards in every case.
     */
    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle bundleIn, Bundle bundleOut) {
        if (requestCode == 1001) {
            setCachedGoodsJson("");
            loadGoods();
        } else if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                // A missing key yields 0 and leaves the balance unchanged. For example, a balance
                // of 50 plus a returned 30 shows 80, and the PayMengDouEvent carries 80.
                long add = bundleOut.getLong("mengdou", 0);
                mengdou += add;
                mengdouText.setText(String.valueOf(mengdou));

                PayMengDouEvent event = new PayMengDouEvent();
                event.amount = mengdou;
                EventPool.getInstance().publish(event);
            }

            fetchMengdou();
        }

        super.onFragmentResult(requestCode, resultCode, bundleIn, bundleOut);
    }

    void showGoodsOffShelf() {
        AlertDialogParams alertDialogParams = new AlertDialogParams();
        alertDialogParams.setContent(getContext().getResources().getString(R.string
                .str_pay_goods_xiajia));
        alertDialogParams.setPositiveText(getString(R.string.str_ok));
        // Request code 1001 routes this dialog's return to the cache-clearing reload in
        // onFragmentResult.
        startFragmentForResult(1001, alertDialogParams);
    }

    void showServerBusy() {
        AlertDialogParams alertDialogParams = new AlertDialogParams();
        alertDialogParams.setContent(getContext().getResources().getString(R.string
                .str_pay_server_busy));
        alertDialogParams.setPositiveText(getString(R.string.str_ok));
        // Shares request code 1000 with the result screen, so closing this dialog also triggers
        // fetchMengdou.
        startFragmentForResult(1000, alertDialogParams);
    }

    @Override
    public void onChildAttached(FuFragment childFragment) {
        // A pending server-busy or off-shelf state is released as soon as a child fragment
        // attaches.
        if (serverBusy) {
            serverBusy = false;
            resetPayingRunnable.run();
        }

        super.onChildAttached(childFragment);
    }

    @Override
    protected void onContentCreated(View contentView, Bundle savedInstanceState) {
        // Views must be bound before initRecyclerView and loadGoods use them. The managers are
        // created before any click can reach the pay listeners.
        bindViews(contentView);
        initData();
        initRecyclerView();
        loadGoods();
        fetchMengdou();

        playEntryAnimation();
    }

    /**
     * Off, the sheet appears without its entry animation (as when opened over the gender choice).
     */
    public void setAnimEnabled(boolean enabled) {
        animEnabled = enabled;
    }

    void playEntryAnimation() {
        if (!animEnabled) {
            return;
        }
        Animation animation = AnimationUtils.loadAnimation(getContext(),
                R.anim.anim_pay_show);
        // clearAnimation drops any animation still attached, so the show animation restarts from
        // its beginning.
        containerView.clearAnimation();
        containerView.startAnimation(animation);
    }

    void hideWithAnimation() {
        // Fades the container out while sliding it down by its current height over 300 ms. The
        // fragment finishes only when the animation ends.
        containerView.animate()
                .setDuration(300)
                .alpha(0f)
                .translationYBy(containerView.getHeight())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        finish();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                })
                .start();
    }

    void bindViews(View contentView) {
        this.priceList = (RecyclerView) contentView.findViewById(R.id.lv_prices);
        this.aliPayButton = (Button) contentView.findViewById(R.id.btn_ali_pay);
        this.wxPayButton = (Button) contentView.findViewById(R.id.btn_wx_pay);
        this.mengdouText = (TextView) contentView.findViewById(R.id.txt_mengdou_cout);
        this.payHistoryText = (TextView) contentView.findViewById(R.id.txt_pay_history);
        this.payHelpText = (TextView) contentView.findViewById(R.id.txt_pay_help);
        this.loadingView = contentView.findViewById(R.id.gv_pay_loading);
        this.reloadLayout = (ViewGroup) contentView.findViewById(R.id.ll_pay_reload);
        this.processingLayout = (RelativeLayout) contentView.findViewById(R.id
                .rl_pay_processing);
        this.containerView = (ViewGroup) contentView.findViewById(R.id.container_pay);

        // Loading, reload and processing views start hidden. The balance from account settings is
        // shown until fetchMengdou replaces it.
        setLoadingVisible(false);
        setReloadVisible(false);
        setProcessingVisible(false);

        payHistoryText.setOnClickListener(historyClickListener);
        payHelpText.setOnClickListener(helpClickListener);
        reloadLayout.setOnClickListener(reloadClickListener);
        aliPayButton.setOnClickListener(aliPayClickListener);
        wxPayButton.setOnClickListener(wxPayClickListener);
        contentView.setOnClickListener(rootClickListener);

        mengdou = AppContext.getInstance().getAccount().getSettings().getLong(124, 0L);
        mengdouText.setText(String.valueOf(mengdou));
    }

    void initRecyclerView() {
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3, GridLayoutManager
                .VERTICAL, false);
        priceList.setLayoutManager(layoutManager);
        priceList.setHasFixedSize(true);
        priceList.setOverScrollMode(View.OVER_SCROLL_NEVER);
        goodsAdapter = new MengdouAdapter(LayoutInflater.from(getContext()));
        // SelectionAdapter wraps MengdouAdapter and tracks the selected index that the pay buttons
        // read. That index starts at the first item.
        goodsWrapperAdapter = new SelectionAdapter(goodsAdapter);
        priceList.setAdapter(goodsWrapperAdapter);
        priceList.addItemDecoration(new SpaceItemDecoration(3));

        goodsAdapter.setItemListener(goodsSelectListener);
        goodsWrapperAdapter.setSelectedPosition(0);
    }

    /**
     * Shows cached goods right away if the stored JSON parses, then always requests fresh goods.
     * The list and buttons are visible only when cached goods exist; otherwise the loading view
     * shows until fetchGoods or loadErrorConsumer changes it. An empty cache leaves hasCachedGoods
     * at its previous value, while a parse exception sets it false.
     */
    void loadGoods() {
        String json = getCachedGoodsJson();
        if (!StringUtils.isEmpty(json)) {
            try {
                MengdouResponse response = GsonHolder.getGson().fromJson(json, MengdouResponse
                        .class);
                if (response != null && response.getData() != null) {
                    goodsAdapter.setItems(response.getData().getGoodsList());
                    hasCachedGoods = true;
                }
            } catch (Exception e) {
                hasCachedGoods = false;
            }
        }

        setPayButtonsVisible(hasCachedGoods);
        setLoadingVisible(!hasCachedGoods);
        setReloadVisible(false);
        fetchGoods();
    }

    String getCachedGoodsJson() {
        return AppContext.getInstance().getAccount().getSettings().getString(125, "");
    }

    void setCachedGoodsJson(String json) {
        AppContext.getInstance().getAccount().getSettings().setString(125, json);
    }

    void setPayButtonsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        aliPayButton.setVisibility(visibility);
        wxPayButton.setVisibility(visibility);
        priceList.setVisibility(visibility);
    }

    void setLoadingVisible(boolean visible) {
        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void setReloadVisible(boolean visible) {
        reloadLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void setProcessingVisible(boolean visible) {
        processingLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void fetchGoods() {
        // Each successful response is stored raw as the new cache, reveals the list and buttons,
        // and replaces the adapter items. A response without data passes null items, and errors go
        // to loadErrorConsumer.
        OrderService.getInstance().requestGoods().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<MengdouResponse>() {
                    @Override
                    public void accept(MengdouResponse mengdouResponse) throws Exception {
                        handleResponse(mengdouResponse);
                    }

                    public void handleResponse(MengdouResponse mengdouResponse) {
                        setCachedGoodsJson(mengdouResponse.getJson());
                        setPayButtonsVisible(true);
                        setLoadingVisible(false);
                        setReloadVisible(false);

                        List<MengdouResponse.MengdouItem> items = null;
                        if (mengdouResponse != null && mengdouResponse.getData() != null) {
                            items = mengdouResponse.getData().getGoodsList();
                        }

                        goodsAdapter.setItems(items);
                        hasCachedGoods = false;
                    }
                }, loadErrorConsumer);
    }

    void fetchMengdou() {
        OrderService.getInstance().requestMengdouCount()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        handleMengdou(aLong);
                    }

                    public void handleMengdou(Long aLong) {
                        // The response can arrive after the screen is gone, so the update is
                        // skipped once the content view is destroyed.
                        if (isContentDestroyed()) {
                            //界面已销毁则忽略
                        } else {
                            mengdou = aLong;
                            mengdouText.setText(aLong + "");
                        }
                    }
                }, errorConsumer);
    }

    @Override
    protected boolean isTransparent() {
        return true;
    }

    /**
     * Both callers treat a null result as having no selection.
     */
    MengdouResponse.MengdouItem getSelectedGoods() {
        return goodsAdapter.getItemAt(goodsWrapperAdapter.getSelectedPosition());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Child fragments get the first chance to handle the key through super.
        boolean ret = super.onKeyDown(keyCode, event);
        if (ret) {
            return ret;
        }

        // Back is always consumed here but closes the sheet only when no payment is in flight, so
        // during a payment it does nothing.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (!paying) {
                finish();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        // Drops pending posted runnables, such as the delayed reload prompt, so they cannot touch
        // views after destruction.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
