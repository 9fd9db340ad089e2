/*
 * Checks PagedLoader with a small loader whose request for page n answers 1 - n, so page 0 says
 * there is more and page 1 says there is not. Each load asks for the next page and reports to the
 * added callbacks. Once nothing is left, a load reports error -6 with page -1 and makes no
 * request. A failed request reports -2 with the page asked for and leaves hasMore false.
 */
package com.lemon.faceu.strangervoip.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Page by page loading: first page, next page, the end, and a failed request. */
@RunWith(RobolectricTestRunner.class)
public class PagedLoaderTest {

    static class Loader extends PagedLoader<Integer> {
        List<Integer> asked = new ArrayList<>();
        boolean fail;

        @Override protected int getFirstPage() { return 0; }
        @Override protected boolean isValid(Integer response) { return true; }
        @Override protected int getNextPage(int preLoadPage, Integer response) { return preLoadPage + 1; }
        /**
         * More pages only while the answer is positive: page 0 gives 1, page 1 gives 0.
         */
        @Override protected boolean checkHasMore(int preLoadPage, Integer response) { return response > 0; }

        @Override
        protected Observable<Integer> createRequest(int page) {
            asked.add(page);
            // A failing loader emits an error instead of a value, whatever page is asked for.
            return fail ? Observable.<Integer>error(new RuntimeException("down")) : Observable.just(1 - page);
        }
    }

    static class Results implements PagedLoader.ResponseCallback<Integer> {
        List<String> seen = new ArrayList<>();
        public void onError(int result, int page, Throwable exception, Integer data) { seen.add("error " + result + " page " + page); }
        public void onSuccess(int page, boolean hasMore, Integer data) { seen.add("ok " + page + " more " + hasMore); }
    }

    @Test
    public void loadsPagesUntilNoMoreThenSaysSo() {
        Loader loader = new Loader();
        Results results = new Results();
        loader.addListener(results);

        loader.load();
        // Results come through the main looper, so it is idled before the next load reads the new
        // page and hasMore.
        shadowOf(Looper.getMainLooper()).idle();
        loader.load();
        shadowOf(Looper.getMainLooper()).idle();
        // No idle follows this load, yet its -6 error is seen, so this refusal is reported at
        // once.
        loader.load();

        // Only pages 0 and 1 were requested; the third load made no request.
        assertEquals("[0, 1]", loader.asked.toString());
        assertEquals("[ok 0 more true, ok 1 more false, error -6 page -1]", results.seen.toString());
    }

    @Test
    public void failedRequestReportsMinusTwoWithTheAskedPage() {
        Loader loader = new Loader();
        loader.fail = true;
        Results results = new Results();
        loader.addListener(results);

        loader.load();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[error -2 page 0]", results.seen.toString());
        assertTrue(!loader.isHasMore());
    }
}
