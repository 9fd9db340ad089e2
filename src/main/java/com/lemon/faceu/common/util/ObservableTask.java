/*
 * Wraps a subclass's doInBackground work as an RxJava Observable. Each subscription creates a
 * fresh serialized ReplaySubject, stores it in the task, runs doInBackground synchronously on the
 * subscribing thread and returns the subject, so anything emitted through emitNext, onComplete or
 * onError during the run is replayed to the subscriber. onFinish runs when that subscription is
 * disposed. The emit methods use the stored subject, so they work only once toObservable is
 * subscribed, and a reused task emits to its latest subscription.
 */
package com.lemon.faceu.common.util;

import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

public abstract class ObservableTask<T> {
    private Subject<T> subscriber;
    private Object tag;

    public abstract void doInBackground();

    public void onFinish() {
    }

    public void onNext(T data) {
        emitNext(data);
    }

    public void emitNext(T data) {
        this.subscriber.onNext(data);
    }

    public void onComplete() {
        this.subscriber.onComplete();
    }

    public void onError(Throwable throwable) {
        this.subscriber.onError(throwable);
    }

    public void onErrorReport(Throwable throwable) {
        this.subscriber.onError(throwable);
    }

    public Object getTag() {
        return this.tag;
    }

    public ObservableTask<T> setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    ObservableTask<T> setSubscriber(Subject<T> subscriber) {
        this.subscriber = subscriber;
        return this;
    }

    public static <T> Observable<T> toObservable(final ObservableTask<T> task) {
        return Observable.defer(new Callable<Observable<T>>() {
            @Override
            public Observable<T> call() throws Exception {
                Subject emitter = ReplaySubject.create().toSerialized();
                task.setSubscriber(emitter);
                task.doInBackground();
                return emitter.doOnDispose(new Action() {
                    @Override
                    public void run() {
                        task.onFinish();
                    }
                });
            }
        });
    }
}
