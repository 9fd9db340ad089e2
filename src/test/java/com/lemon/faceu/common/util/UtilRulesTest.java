/*
 * Checks the utilities by driving each one directly: ActionThrottle against Robolectric's shadow
 * clock, BitmapComposer.Alignment by position arithmetic, ObservableTask through RxJava test
 * observers, MessageLog's bounded history, and CollectionUtil's list operations.
 */
package com.lemon.faceu.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.disposables.Disposable;
import io.reactivex.observers.TestObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** The rules the common utilities rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void throttleLetsOneActionThroughPerInterval() {
        // The call after 1000 ms passes, and the next one, 500 ms later, is blocked, so the
        // default interval is longer than 500 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        assertFalse(ActionThrottle.isWithinDefaultInterval());
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        assertTrue(ActionThrottle.isWithinDefaultInterval());
        // The pass after 400 more ms also bounds the default interval at 900 ms or less.
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        // 900 ms since the last action let through: passes and starts a new interval
        assertFalse(ActionThrottle.isWithinDefaultInterval());
        // Right after a pass, 0 ms have elapsed, which is within 800; an interval of -1 does not
        // block.
        assertTrue(ActionThrottle.isWithinInterval(800));
        assertFalse(ActionThrottle.isWithinInterval(-1));
    }

    @Test
    public void alignmentPlacesByFlags() {
        // The offsets are 5 across and 7 down, placing a 20-wide item in a 100-wide space; with
        // flags 5, x is the offset itself.
        assertEquals(5, new BitmapComposer.Alignment(5, 7, 5).computeX(100, 20));
        // With 0x10, x is (100 - 20) / 2 + 5 = 45.
        assertEquals(45, new BitmapComposer.Alignment(5, 7, 0x10).computeX(100, 20));
        // right wins over centre, bottom over centre
        assertEquals(75, new BitmapComposer.Alignment(5, 7, 0x10 | 2).computeX(100, 20));
        // With 0x40 | 8, y is 100 - 20 - 7 = 73; with 0x40 alone it is (100 - 20) / 2 + 7 = 47.
        assertEquals(73, new BitmapComposer.Alignment(5, 7, 0x40 | 8).computeY(100, 20));
        assertEquals(47, new BitmapComposer.Alignment(5, 7, 0x40).computeY(100, 20));
    }

    @Test
    public void observableTaskDeliversWhatItsWorkEmits() {
        ObservableTask<Integer> task = new ObservableTask<Integer>() {
            @Override
            public void doInBackground() {
                onNext(1);
                emitNext(2);
                onComplete();
            }
        };
        // The values are asserted as soon as test() subscribes, so the work runs during
        // subscription; onNext and emitNext both deliver, in order.
        TestObserver<Integer> observer = ObservableTask.toObservable(task).test();
        observer.assertValues(1, 2).assertComplete();

        ObservableTask<Integer> failing = new ObservableTask<Integer>() {
            @Override
            public void doInBackground() {
                onError(new IllegalStateException("no frames"));
            }
        };
        ObservableTask.toObservable(failing).test().assertError(IllegalStateException.class);

        // an unfinished task is told when its subscriber goes away
        final AtomicBoolean finished = new AtomicBoolean();
        ObservableTask<Integer> endless = new ObservableTask<Integer>() {
            @Override
            public void doInBackground() {
            }

            @Override
            public void onFinish() {
                finished.set(true);
            }
        };
        // doInBackground returns without completing, so only disposing the subscription brings
        // onFinish.
        Disposable d = ObservableTask.toObservable(endless).subscribe();
        assertFalse(finished.get());
        d.dispose();
        assertTrue(finished.get());
    }

    @Test
    public void messageLogKeepsTheLatestMessages() {
        MessageLog log = new MessageLog();
        for (int i = 0; i < 40; i++) {
            log.logFormatted("m%d", i);
        }
        String dump = log.dumpMessages();
        // m9 to m39 are the last 31 of 40 messages; split drops the empty piece after the final
        // newline.
        assertEquals(31, dump.split("\n").length);
        assertTrue(dump.startsWith("m9\n"));
        assertTrue(dump.endsWith("m39\n"));
    }

    @Test
    public void collectionsDifferenceAndUnion() {
        List<Integer> a = Arrays.asList(1, 2, 2, 3);
        List<Integer> b = Arrays.asList(2, 4);
        // difference keeps the elements of a that are absent from b, as a set without duplicates;
        // union joins a and b, keeping order and duplicates.
        assertEquals(new HashSet<>(Arrays.asList(1, 3)), CollectionUtil.difference(a, b));
        assertEquals(Arrays.asList(1, 2, 2, 3, 2, 4), CollectionUtil.union(a, b));
        assertTrue(CollectionUtil.isEmpty(null));
        assertFalse(CollectionUtil.isEmpty(b));
    }
}
