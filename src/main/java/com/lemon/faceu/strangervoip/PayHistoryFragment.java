/*
 * Screen that pages through the user's payment history and lets them ask for a failed delivery to
 * be sent again. loadHistory creates the loader once and starts the first load. Each page that
 * arrives is appended to PayHistoryAdapter, and pulling past the bottom of the list loads the next
 * page until the loader reports no more pages. A replenish tap opens a confirm dialog under
 * request code 9. onFragmentResult then runs replenish for the remembered position, which shows
 * the row as running, calls OrderService, and on the main thread sets the row's result to 0 or 1.
 * onDestroyView cancels delayed posts, the loader listener and any replenish calls still in
 * flight.
 */
package com.lemon.faceu.strangervoip;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lemon.faceu.common.pay.PayHistoryResponse;
import com.lemon.faceu.common.order.OrderService;
import com.lemon.faceu.common.pay.OrderResponse;
import com.lemon.faceu.strangervoip.loader.PagedLoader;
import com.lemon.faceu.uimodule.base.FullScreenFragment;
import com.lemon.faceu.uimodule.prompt.AlertDialogParams;
import com.lemon.faceu.uimodule.view.FuPullDownView;
import com.lemon.faceuoversea.R;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayHistoryFragment extends FullScreenFragment {

    FuPullDownView pullDownView;
    RecyclerView historyList;
    ImageView backButton;
    TextView helpText;

    View loadingView;
    View loadErrorView;
    View emptyView;

    PayHistoryAdapter payHistoryAdapter;
    PriceListAdapter historyLoader;

    /**
     * In-flight replenish calls keyed by row position, so a repeat request for a row can cancel
     * the earlier one and onDestroyView can cancel them all.
     */
    Map<Integer, io.reactivex.disposables.Disposable> replenishTasks = new HashMap<>();

    /**
     * True while a load started by a bottom pull is running. onError reads it so that a failed
     * next-page load does not cover the list with the error view.
     */
    boolean refreshing;

    /**
     * Row waiting for the user to confirm in the dialog, or -1 when none is waiting.
     */
    int pendingReplenishPosition = -1;

    /**
     * Runs delayed UI work on the main thread. onDestroyView clears it so that no delayed work
     * touches views after they are gone.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected int getContentLayoutId() {
        return R.layout.layout_pay_history;
    }

    @Override
    protected void onContentCreated(View contentView, Bundle savedInstanceState) {
        initViews(contentView);
        initPullDownView();
        initRecyclerView();
        // Loading starts only after the adapter exists, because the response callback writes into
        // payHistoryAdapter.
        loadHistory();
    }

    void initViews(View contentView) {
        pullDownView = (FuPullDownView) contentView.findViewById(R.id.pull_pay_histoy);
        historyList = (RecyclerView) contentView.findViewById(R.id.lv_pay_history);
        backButton = (ImageView) contentView.findViewById(R.id.iv_pay_history_back);
        helpText = (TextView) contentView.findViewById(R.id.tv_pay_help);
        loadingView = contentView.findViewById(R.id.gv_pay_loading);
        loadErrorView = contentView.findViewById(R.id.txt_price_history_load_error);
        emptyView = contentView.findViewById(R.id.gv_no_pay_history);

        // Loading, error and empty views all start hidden, and loadHistory shows the loading view.
        setLoadingVisible(false);
        setLoadErrorVisible(false);
        setEmptyVisible(false);

        backButton.setOnClickListener(backClickListener);
        helpText.setOnClickListener(helpClickListener);
        loadErrorView.setOnClickListener(retryClickListener);
    }

    void setLoadingVisible(boolean visible) {
        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void setLoadErrorVisible(boolean visible) {
        loadErrorView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void setEmptyVisible(boolean visible) {
        emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            loadHistory();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            finish();
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            NBSEventTraceEngine.onClickEventEnter(v, this);
            startChildFragment(new RechargeFragment());
            NBSEventTraceEngine.onClickEventExit();
        }
    };

    void initPullDownView() {
        pullDownView.setCanOverScrool(false);
        pullDownView.setBottomViewVisible(true);
        pullDownView.setTopViewVisible(false);
        pullDownView.setListInfoProvider(pullListInfoProvider);
        pullDownView.setPullDownCallback(pullDownCallback);
    }

    FuPullDownView.ListInfoProvider pullListInfoProvider = new FuPullDownView.ListInfoProvider() {
        @Override
        public boolean canPullTop() {
            return !historyList.canScrollVertically(-1);
        }

        @Override
        public boolean canPullBottom() {
            return !historyList.canScrollVertically(1);
        }

        @Override
        public boolean isTopLoading() {
            return true;
        }

        @Override
        public boolean isBottomLoading() {
            // Reports bottom loading as true once the loader has no further pages.
            return !historyLoader.isHasMore();
        }
    };

    FuPullDownView.PullDownCallback pullDownCallback = new FuPullDownView.PullDownCallback() {
        @Override
        public void onTopRelease() {
        }

        @Override
        public void onBottomRelease() {
            // Marked before load so that an error from this next-page load leaves the list in
            // place instead of showing the error view.
            refreshing = true;
            historyLoader.load();
        }
    };

    void initRecyclerView() {
        historyList.setLayoutManager(new LinearLayoutManager(getContext()));
        payHistoryAdapter = new PayHistoryAdapter(LayoutInflater.from(getContext()));
        historyList.setAdapter(payHistoryAdapter);
        payHistoryAdapter.setItemActionListener(adapterListener);
    }

    PayHistoryAdapter.PayHistoryItemListener adapterListener = new PayHistoryAdapter.PayHistoryItemListener() {
        @Override
        public void onItemClick(int position) {

        }

        @Override
        public void onReplenishClick(int position, PayHistoryResponse.PayHistoryItem item) {
            showReplenishConfirm(position);
        }
    };

    void showReplenishConfirm(int position) {
        // Remembered here because the dialog result carries only the request and result codes, not
        // the row.
        pendingReplenishPosition = position;
        AlertDialogParams alertDialogParams = new AlertDialogParams();
        alertDialogParams.setContent("由于某种原因发货失败了,\n是否申请补发?");
        alertDialogParams.setNegativeText(getString(R.string.str_cancel));
        alertDialogParams.setPositiveText(getString(R.string.str_ok));
        startFragmentForResult(9, alertDialogParams);
    }

    void onReplenishSuccess(final int position) {
        replenishTasks.remove(position);
        // On success the row moves straight to the delivered state.
        showTips("补发成功", 0x99000000, 3000, 0);
        payHistoryAdapter.updateItemResult(position, 0);
    }

    void onReplenishFailure(final int position) {
        replenishTasks.remove(position);
        // On failure the row stays in the running state for 2000 ms before the tip shows and the
        // row returns to result 1, where the replenish button shows again.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showTips("补发失败，请截屏并联系客服", 0x99000000, 3000, 0);
                payHistoryAdapter.updateItemResult(position, 1);
            }
        }, 2000);
    }

    PagedLoader.ResponseCallback<PayHistoryResponse> responseCallback = new PagedLoader.ResponseCallback<PayHistoryResponse>() {
        @Override
        public void onSuccess(int page, boolean hasMore, PayHistoryResponse response) {
            setLoadingVisible(false);
            setLoadErrorVisible(false);
            refreshing = false;

            List<PayHistoryResponse.PayHistoryItem> itemList = null;
            // A missing response, missing data or empty item list counts as empty. Only an empty
            // first page shows the empty view, and an empty later page just adds nothing.
            if (!isEmptyResponse(response)) {
                PayHistoryResponse.PayHistoryData data = response.getData();
                itemList = data.getItems();
            } else if (page == historyLoader.getFirstPage()) {
                setEmptyVisible(true);
            }
            // itemList may be null here, which setItems treats as no change.
            payHistoryAdapter.setItems(itemList);

            // When the last page has arrived, the bottom pull view is hidden so no more pages are
            // asked for.
            if (!hasMore) {
                hideLoadMore();
            }
        }

        @Override
        public void onError(final int page, int errorCode, Throwable throwable, PayHistoryResponse response) {
            // The error view waits 2000 ms. For a bottom-pull load it is not shown at all, and
            // refreshing is reset either way.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!refreshing) {
                        setLoadingVisible(false);
                        setLoadErrorVisible(true);
                    }
                    refreshing = false;
                }
            }, 2000);
        }
    };

    void loadHistory() {
        // Created once and reused, so a retry through the error view does not register
        // responseCallback a second time.
        if (historyLoader == null) {
            historyLoader = new PriceListAdapter();
            historyLoader.addListener(responseCallback);
        }

        setLoadingVisible(true);
        setLoadErrorVisible(false);
        historyLoader.load();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mHandler.removeCallbacksAndMessages(null);
        if (historyLoader != null) {
            historyLoader.removeListener(responseCallback);
        }
        for (io.reactivex.disposables.Disposable disposable : replenishTasks.values()) {
            if (disposable != null) {
                disposable.dispose();
            }
        }
        replenishTasks.clear();
    }

    boolean isEmptyResponse(PayHistoryResponse response) {
        return response == null
                || response.getData() == null
                || StringUtils.isEmptyList(response.getData().getItems());
    }

    void hideLoadMore() {
        pullDownView.setBottomViewVisible(false);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle bundle, Bundle bundle1) {
        super.onFragmentResult(requestCode, resultCode, bundle, bundle1);
        // Acts only on a confirmed dialog with a row pending. Resetting the pending row to -1
        // makes any later result for code 9 do nothing.
        if (requestCode == 9 && resultCode == Activity.RESULT_OK
                && pendingReplenishPosition != -1) {
            replenish(pendingReplenishPosition);
            pendingReplenishPosition = -1;
        }
    }

    void replenish(final int position) {
        PayHistoryResponse.PayHistoryItem item = payHistoryAdapter.getItemAt(position);
        if (item == null) {
            return;
        }
        // A second request for the same row cancels the first, so only the newer call updates the
        // row.
        io.reactivex.disposables.Disposable oldTask = replenishTasks.get(position);
        if (oldTask != null) {
            oldTask.dispose();
        }
        // -1000 puts the row in its running state until one of the callbacks replaces it.
        payHistoryAdapter.updateItemResult(position, -1000);

        io.reactivex.disposables.Disposable replenishTask = OrderService.getInstance().replenish(item.getOrderId(), item.getSerial())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer<OrderResponse>() {
                    @Override
                    public void accept(OrderResponse orderResponse) {
                        // Only a response whose data result is 0 counts as success. A null
                        // response or null data, any other result, or an error in the stream all
                        // take the failure path.
                        if (orderResponse != null && orderResponse.getData() != null &&
                                orderResponse.getData().getResult() == 0) {
                            onReplenishSuccess(position);
                        } else {
                            onReplenishFailure(position);
                        }
                    }
                }, new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        onReplenishFailure(position);
                    }
                });
        // Stored after subscribing, under the row position the call was made for.
        replenishTasks.put(position, replenishTask);
    }
}
