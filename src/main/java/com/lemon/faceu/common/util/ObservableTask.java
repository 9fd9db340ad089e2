package com.lemon.faceu.common.util;

import java.util.concurrent.Callable;

public abstract class ObservableTask<T> {
    /**
     * Set by toObservable. Calling the emit methods before then throws NullPointerException.
     */
    private e.a.i.d_2<T> subscriber;
    private Object tag;

    public abstract void doInBackground();

    public void onFinish() {
    }

    public void onNext(T data) {
        emitNext(data);
    }

    public void emitNext(T data) {
        this.subscriber.aW(data);
    }

    public void onComplete() {
        this.subscriber.YC();
    }

    public void onError(Throwable throwable) {
        this.subscriber.j(throwable);
    }

    /**
     * Behaves the same as onError; subclasses may override either one separately.
     */
    public void onErrorReport(Throwable throwable) {
        this.subscriber.j(throwable);
    }

    public Object getTag() {
        return this.tag;
    }

    public ObservableTask<T> setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    ObservableTask<T> setSubscriber(e.a.i.d_2<T> subscriber) {
        this.subscriber = subscriber;
        return this;
    }

    /**
     * doInBackground runs inside call() against a fresh emitter attached just before it runs.
     * onFinish is passed in the run callback of the returned value.
     */
    public static <T> e.a.e_2<T> toObservable(final ObservableTask<T> task) {
        return e.a.e_2.e(new Callable<e.a.e_2<T>>() {
            @Override
            public e.a.e_2<T> call() throws Exception {
                e.a.i.d_2 emitter = e.a.i.a_2.aJW().aJZ();
                task.setSubscriber(emitter);
                task.doInBackground();
                return emitter.a(new e.a.d.a_2() {
                    @Override
                    public void run() {
                        task.onFinish();
                    }
                });
            }
        });
    }
}
