/*
 * Supplies PagedLoader with pay-history paging. Requests go to OrderService starting at page 1,
 * and a response counts only when ret is 0 and data is present. Both the next index and the
 * has-more flag come from that data.
 */
package com.lemon.faceu.strangervoip;

import com.lemon.faceu.common.order.OrderService;
import com.lemon.faceu.common.pay.PayHistoryResponse;
import com.lemon.faceu.strangervoip.loader.PagedLoader;

public class PriceListAdapter extends PagedLoader<PayHistoryResponse> {
    @Override
    protected boolean isValid(PayHistoryResponse payHistoryResponse) {
        return isValidItem(payHistoryResponse);
    }

    @Override
    protected int getNextPage(int i, PayHistoryResponse payHistoryResponse) {
        return getCount(i,payHistoryResponse);
    }

    @Override
    protected boolean checkHasMore(int i, PayHistoryResponse payHistoryResponse) {
        return hasMore(i, payHistoryResponse);
    }

    @Override
    protected io.reactivex.Observable<PayHistoryResponse> createRequest(int nextIndex) {
        return OrderService.getInstance().requestPayHistory(nextIndex);
    }

    @Override
    protected int getFirstPage() {
        return 1;
    }

    protected boolean hasMore(int nextIndex, PayHistoryResponse item) {
        return item.getData().hasMore();
    }

    /**
     * The next request index is the offset the server returns, not the current index plus one.
     */
    protected int getCount(int nextIndex, PayHistoryResponse item) {
        return item.getData().getOffset();
    }

    protected boolean isValidItem(PayHistoryResponse item) {
        return item.getRet() == 0 && item.getData() != null;
    }
}
