/*
 * Circular avatar that shows a group icon, a cached bitmap, or a gender placeholder, and downloads
 * the image in the background when no cached copy exists. Callers chain setGender, setAvatarUrl
 * and setGroup (or reset) and then call update. The setters only store state; update is the one
 * method that changes the image. Each update disposes the previous download subscription, so a
 * late result from an earlier URL is not delivered to this view.
 */
package com.lemon.faceu.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.image.ImageOptions;
import com.lemon.faceu.common.loader.ImageDownloader;
import com.lemon.faceu.sdk.image.ImageLoader;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceuoversea.R;

import java.util.concurrent.Callable;

public class AvatarView extends CircleImageView {
    /**
     * 1 selects the male placeholder, 2 the female one, and any other value the neutral one.
     */
    int gender = 0;
    boolean isGroup;
    String avatarUrl;
    /**
     * Subscription of the download started by the latest update, kept so the next update can
     * cancel it.
     */
    io.reactivex.disposables.Disposable loadDisposable;

    io.reactivex.functions.Consumer<Bitmap> successConsumer = new io.reactivex.functions.Consumer<Bitmap>() {
        @Override
        public void accept(Bitmap value) throws Exception {
            AvatarView.this.setImageBitmap(value);
        }
    };

    public AvatarView(Context context) {
        super(context);
        init();
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Width and colour are both zero, so no border ring is drawn around the image.
        setBorderWidth(0);
        setBorderColor(0);
    }

    public AvatarView setGender(int gender) {
        this.gender = gender;
        return this;
    }

    public AvatarView setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
        return this;
    }

    public AvatarView setGroup(boolean group) {
        isGroup = group;
        return this;
    }

    /**
     * Clears only the fields; the shown image stays until update is called.
     */
    public AvatarView reset() {
        avatarUrl = null;
        isGroup = false;
        gender = 0;
        return this;
    }

    public void update() {
        // Disposing first stops an earlier download from reaching successConsumer after the view
        // is rebound to another avatar, as in a reused list row.
        if (loadDisposable != null) {
            loadDisposable.dispose();
            loadDisposable = null;
        }

        // Group avatars ignore the URL and gender.
        if (isGroup) {
            setImageResource(R.drawable.chat_avatar_group);
        } else {
            // On a cache hit the bitmap is shown at once and no download starts.
            Bitmap avatarBitmap = AppContext.getCache().get(avatarUrl, ImageOptions.getDefault(), null);
            if (avatarBitmap != null) {
                setImageBitmap(avatarBitmap);
            } else {
                // The placeholder is shown right away and stays if the download fails, because
                // errorConsumer does nothing.
                switch (gender) {
                    case 1:
                        setImageResource(R.drawable.chat_avatar_male);
                        break;
                    case 2:
                        setImageResource(R.drawable.chat_avatar_female);
                        break;
                    default:
                        setImageResource(R.drawable.chat_avatar_no);
                }

                // With no URL, only the placeholder is shown.
                if (!StringUtils.isEmpty(avatarUrl)) {
                    // Download avatar.
                    loadDisposable = createBitmapObservable(avatarUrl).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(successConsumer, errorConsumer);
                }
            }
        }
    }

    /**
     * Swallows download errors, so a failed load leaves the placeholder in place and raises
     * nothing.
     */
    io.reactivex.functions.Consumer<Throwable> errorConsumer = new io.reactivex.functions.Consumer<Throwable>() {
        @Override
        public void accept(Throwable throwable) throws Exception {
            // suppress
        }
    };

    io.reactivex.Observable<Bitmap> createBitmapObservable(final String url) {
        // defer postpones the loadBitmap call until subscription, so nothing is requested for an
        // observable that is never subscribed.
        return io.reactivex.Observable.defer(new Callable<io.reactivex.Observable<Bitmap>>() {
            @Override
            public io.reactivex.Observable<Bitmap> call() throws Exception {
                return createBitmapSingle();
            }

            io.reactivex.Observable<Bitmap> createBitmapSingle() {
                // The ReplaySubject keeps the bitmap for a subscriber that attaches after the
                // callback has fired. toSerialized makes its calls safe if the callback comes from
                // another thread.
                final io.reactivex.subjects.Subject<Bitmap> bitmapSubject = io.reactivex.subjects.ReplaySubject.<Bitmap>create().toSerialized();
                ImageDownloader.getInstance().loadBitmap(url, ImageOptions.getDefault(), new ImageLoader.BitmapListener() {
                    @Override
                    public void onBitmapLoaded(String key, final Bitmap bm) {
                        if (bm != null) {
                            bitmapSubject.onNext(bm);
                            bitmapSubject.onComplete();
                        } else {
                            // A null bitmap becomes an error, which errorConsumer ignores.
                            bitmapSubject.onError(new RuntimeException("failed to load bitmap"));
                        }
                    }
                });

                // loadBitmap has already been called by this point; subscribeOn only affects
                // subscribing to the subject, and update's observeOn delivers the result on the
                // main thread.
                return bitmapSubject.subscribeOn(io.reactivex.schedulers.Schedulers.io());
            }
        });
    }


}
