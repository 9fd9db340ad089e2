/*
 * Loads paged data through RxJava. load() requests the first page or the one after the last loaded
 * page, first cancelling any running request so that only one is in flight. Results are delivered
 * on the Android main thread to every registered listener. Subclasses supply the first page
 * number, build the request, validate responses and compute the next page and whether more exist.
 */
package com.lemon.faceu.strangervoip.loader;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.CopyOnWriteArraySet;

public abstract class PagedLoader<T> {
    /**
     * A value of -1 means no page has loaded yet, so load() starts from getFirstPage().
     */
    int page = -1;
    Disposable subscription;
    boolean hasMore = false;
    boolean notifyCancel = false;

    /**
     * The page currently being requested, which is reported to onError; it is reset to -1 after a
     * successful load.
     */
    int requestPage = -1;

    public static interface ResponseCallback<T> {
        void onError(int result, int page, Throwable exception, T data);
        void onSuccess(int page, boolean hasMore, T data);
    }

    /**
     * A set ignores duplicate listeners, and its copy-on-write iteration lets a callback remove
     * itself during notification.
     */
    CopyOnWriteArraySet<ResponseCallback<T>> listeners =
            new CopyOnWriteArraySet<>();

    public void addListener(ResponseCallback<T> listener) {
        listeners.add(listener);
    }

    public void removeListener(ResponseCallback<T> listener) {
        listeners.remove(listener);
    }

    protected abstract int getFirstPage();

    protected abstract boolean isValid(T response);

    protected abstract int getNextPage(int preLoadPage, T response);

    protected abstract boolean checkHasMore(int preLoadPage, T response);

    protected abstract Observable<T> createRequest(int page);

    public void load() {
        cancel();
        if (page == -1) {
            requestPage = getFirstPage();
        } else if (!isHasMore()) {
            // all pages already loaded
            notifyListeners(-6, null, null);
            return;
        } else {
            // The next page is computed as page + 1; for example, after page 2 has loaded, page 3
            // is requested.
            requestPage = page + 1;
        }

        Observable<T> producer = createRequest(requestPage);
        if (producer != null) {
            subscription = producer
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(onNext, onError);
        } else {  // 没能创建请求
            notifyListeners(-3, null, null);
        }
    }

    void notifyListeners(int result, Throwable exception, T data) {
        for (ResponseCallback<T> callback : listeners) {
            callback.onError(result, requestPage, exception, data);
        }
    }

    Consumer<T> onNext = new Consumer<T>() {
        @Override
        public void accept(T response) {
            // Cleared so that a later cancel() neither disposes this finished request nor reports
            // a cancellation.
            subscription = null;
            if (null == response) {
                // no response at all
                notifyListeners(-4, null, null);
            } else {
                if (!isValid(response)) {
                    // response failed validation
                    notifyListeners(-1, null, response);
                    return;
                }

                // getNextPage receives the previously stored page, and checkHasMore is then
                // checked against the new one.
                page = getNextPage(page, response);
                hasMore = checkHasMore(page, response);
                requestPage = -1;
                for (ResponseCallback<T> callback : listeners) {
                    callback.onSuccess(page, hasMore, response);
                }
            }
        }
    };

    Consumer onError = new Consumer() {
        @Override
        public void accept(Object  o) throws Exception {
            handleError((Throwable)o);
        }

        public void handleError(Throwable exception) {
            // request failed
            notifyListeners(-2, exception, null);
        }
    };

    public boolean isHasMore() {
        return hasMore;
    }

    public void cancel() {
        if (null != subscription) {
            subscription.dispose();
            subscription = null;
            if (notifyCancel) {
                // request was cancelled
                notifyListeners(-5, null, null);
            }
        }
    }
}
