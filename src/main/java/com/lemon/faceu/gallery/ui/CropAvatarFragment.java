/*
 * Lets the user crop a picture to the hollow window of an overlay, then saves the crop as a JPEG
 * and either uploads it as the account avatar or returns its path to the calling activity.
 * onContentCreated decodes the source image off the main thread into cropBitmap. The save button
 * redraws cropBitmap through the view's current matrix into a bitmap the size of the window. The
 * file is written on an IO thread. For upload, a token request, the file upload and the figure
 * update run as one chain of deferred observables, and onUploadFinished ends the screen. The
 * destroyed and lastUploadPath fields drop results that arrive too late or belong to an older
 * upload.
 */
package com.lemon.faceu.gallery.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.download.HttpSceneEditFigure;
import com.lemon.faceu.common.download.HttpSceneGetQiniuToken;
import com.lemon.faceu.common.loader.BitmapLoader;
import com.lemon.faceu.common.loader.LoadParams;
import com.lemon.faceu.common.cdn.manager.UploadListener;
import com.lemon.faceu.common.cdn.manager.UploadManager;
import com.lemon.faceu.common.util.BitmapUtil;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.gallery.GalleryResource;
import com.lemon.faceu.gallery.util.BitmapSizer;
import com.lemon.faceu.gallery.util.ExifHelper;
import com.lemon.faceu.uimodule.base.FullScreenFragment;

import java.io.File;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;

public class CropAvatarFragment extends FullScreenFragment {

    /**
     * Longest side, 2048 px, handed to scaleToFit after decoding, so the bitmap kept for cropping
     * stays bounded even on large photos.
     */
    public static int maxImageSize = 2 * 1024;

    CropOperateImageView cropImageView;
    HollowOutView hollowOutView;
    Bitmap cropBitmap;
    /**
     * Read from "query_biz_type": 0 uploads the crop as the avatar, 1 returns its path through the
     * activity result, and any other value does nothing after the file is written.
     */
    int bizType = 0;
    /**
     * Default folder for the JPEG, replaced when the arguments carry "crop_save_folder".
     */
    String saveFolder = PathConfig.volatileCachePath;
    /**
     * Path of the newest upload; onUploadFinished ignores results for any other path.
     */
    String lastUploadPath = null;
    LinearLayout processingCover;
    @Override
    protected int getContentLayoutId() {
        return GalleryResource.Layout.media_crop_image;
    }

    /**
     * Set in onDestroy and checked when the save finishes, so a late result neither
     * uploads nor touches the activity.
     */
    boolean destroyed = false;

    @Override
    protected void onContentCreated(View view, Bundle savedInstanceState) {
        cropImageView = view.findViewById(GalleryResource.Id.civ_crop_image_view);
        hollowOutView = view.findViewById(GalleryResource.Id.hov_hollow_out);
        Bundle bundle = getArguments();

        // Both lookups below fall back to the field defaults when the key is absent.
        final String path = bundle.getString("crop_image_path");
        bizType = bundle.getInt("query_biz_type", bizType);
        saveFolder = bundle.getString("crop_save_folder", saveFolder);

        processingCover = view.findViewById(GalleryResource.Id.rl_processing_cover);

        TextView tvSave = view.findViewById(GalleryResource.Id.tv_save_crop_result);
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fast repeated taps within 500 ms are dropped, so a single crop is not saved and
                // uploaded twice.
                if(isDoubleClick()){
                    return;
                }
                saveCroppedImage();
            }
        });

        ImageView back = view.findViewById(GalleryResource.Id.iv_go_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Decoding runs on the IO scheduler and the result is applied on the main thread, so the
        // view is only touched there.
        Observable.just(path).map(new Function<String, Bitmap>() {
            @Override
            public Bitmap apply(String s) throws Exception {
                int rotation = ExifHelper.getRotationDegree(s);
                // The load size is worked out from the screen size, so the decoder does not
                // allocate a full-resolution bitmap for a large photo.
                PointF point = BitmapSizer.calcLoadSize(CommonUtils.getScreenWidth(), CommonUtils.getScreenHeight(), s);

                LoadParams.ImageSize imageSizeConfig = new LoadParams.ImageSize();
                imageSizeConfig.height = (int) point.y;
                imageSizeConfig.width = (int) point.x;
                Bitmap bitmap = BitmapLoader.loadFile(s, imageSizeConfig);
                // Only 90 and 270 degrees are rotated here; 0 and 180 pass through unchanged.
                bitmap = 90 == rotation || 270 == rotation ? BitmapSizer.rotate(bitmap, rotation) : bitmap;
                return BitmapUtil.scaleToFit(bitmap, maxImageSize);
            }

        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Bitmap>() {
            @Override
            public void accept(Bitmap bitmap) throws Exception {
                if (bitmap != null) {
                    cropBitmap = bitmap;
                    cropImageView.setBitmap(bitmap);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // On failure cropBitmap stays null, so the save button later does nothing.
                Toast.makeText(getContext(), "设置头像失败", Toast.LENGTH_SHORT).show();
            }
        });
    }


    @Override
    public void onDestroy() {
        // Set before super.onDestroy so a save callback arriving during teardown already sees it.
        destroyed = true;
        super.onDestroy();
    }

    void saveCroppedImage() {
        if (cropBitmap != null) {
            // Copying keeps the view's own matrix untouched while the translation is added.
            Matrix matrix = new Matrix(cropImageView.getBitmapScaleMatrix());
            RectF cropRectF = hollowOutView.getHollowRect();

            // Shifts the image so the window's top-left corner becomes the origin of the result;
            // with the window at left 100, top 200 and 600 px wide, the image point shown at view
            // (100, 200) lands at (0, 0) of a 600 px wide bitmap.
            matrix.postTranslate(-cropRectF.left, -cropRectF.top);

            // Casting truncates, so a window 600.7 px wide yields a 600 px bitmap.
            int imageWidth = (int) cropRectF.width();
            int imageHeight = (int) cropRectF.height();

            Bitmap result = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(result);
            canvas.drawBitmap(cropBitmap, matrix, null);
            // The cover stays up until onUploadFinished or a failed save hides it. For bizType 1
            // the activity finishes instead.
            processingCover.setVisibility(View.VISIBLE);
            Observable.just(result).map(new Function<Bitmap, String>() {

                @Override
                public String apply(Bitmap bitmap) throws Exception {
                    // The file name carries the current time in milliseconds, so successive saves
                    // normally get different names.
                    String resultPath = FileUtil.joinPath(saveFolder, "crop_image_" + System.currentTimeMillis() + ".jpg");
                    // Crops wider than 1024 px are first passed to scaleBitmap with a 1024 by 1024
                    // bound; both branches then compress toward 300 * 1024 = 307200 bytes before
                    // writing.
                    if (bitmap.getWidth() > 1024) {
                        bitmap = BitmapUtil.scaleBitmap(bitmap, 1024, 1024);
                        byte[] bytes = BitmapUtil.compressToJpegWithSize(bitmap, 300 * 1024);
                        FileUtil.writeBytesToFile(bytes, new File(resultPath));
                    } else {
                        byte[] bytes = BitmapUtil.compressToJpegWithSize(bitmap, 300 * 1024);
                        FileUtil.writeBytesToFile(bytes, new File(resultPath));
                    }
                    return resultPath;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
                @Override
                public void accept(String s) throws Exception {
                    // 如果发现destroyed，silently return
                    if (destroyed) {
                        return;
                    }
                    if (bizType == 0) {
                        uploadAvatar(s);
                    } else if (1 == bizType) {
                        // let resultCode, data return from here
                        Intent intent = new Intent();
                        intent.putExtra("file_path", s);
                        Activity activity = getActivity();
                        activity.setResult(Activity.RESULT_OK, intent);
                        activity.finish();
                    }
                }
            }, new Consumer<Throwable>() {
                @Override
                public void accept(Throwable throwable) throws Exception {
                    if (destroyed) {
                        return;
                    }
                    processingCover.setVisibility(View.GONE);
                    showTipsRes(GalleryResource.Strings.str_uploaded_avatar_failed);
                }
            });
        }
    }

    /**
     * Steps run strictly in order, each flatMap starting only after the previous step emits. Any
     * error from a step ends in onUploadFinished(false) for this path.
     */
    void uploadAvatar(final String filePath) {
        lastUploadPath = filePath;
        requestToken(filePath).flatMap(new Function<CropAvatarFragment.UploadInfo, Observable<UploadInfo>>() {
            @Override
            public Observable<UploadInfo> apply(CropAvatarFragment.UploadInfo uploadInfo) throws Exception {
                return uploadFile(uploadInfo);
            }
        }).flatMap(new Function<CropAvatarFragment.UploadInfo, Observable<Boolean>>() {
            @Override
            public Observable<Boolean> apply(CropAvatarFragment.UploadInfo uploadInfo) throws Exception {
                return updateFigure(uploadInfo);
            }
        }).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean isSuccess) throws Exception {
                onUploadFinished(isSuccess, filePath);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                onUploadFinished(false, filePath);
            }
        });
    }

    Observable<UploadInfo> requestToken(final String filePath) {
        // defer delays the network request until the chain is subscribed. Each subscription gets
        // its own subject and request.
        return Observable.defer(new Callable<Observable<UploadInfo>>() {
            @Override
            public Observable<UploadInfo> call() throws Exception {
                // The listener may call back from another thread; toSerialized keeps emissions
                // into the subject ordered.
                final Subject<UploadInfo> emitter = BehaviorSubject.<UploadInfo>create().toSerialized();
                HttpSceneGetQiniuToken token = new HttpSceneGetQiniuToken(new HttpSceneGetQiniuToken.QiniuTokenListener() {
                    @Override
                    public void onResult(boolean isSuccess, String token, String key, String userId) {
                        if (isSuccess) {
                            // Carries the token, key and user id forward so the upload and the
                            // figure update can use them.
                            UploadInfo info = new UploadInfo();
                            info.filePath = filePath;
                            info.token = token;
                            info.userId = userId;
                            info.key = key;
                            emitter.onNext(info);
                        } else {
                            emitter.onError(new RuntimeException("failed to get token"));
                        }
                    }
                });
                token.start();
                return emitter;
            }
        });
    }

    Observable<UploadInfo> uploadFile(final UploadInfo info) {
        return Observable.defer(new Callable<Observable<UploadInfo>>() {
            @Override
            public Observable<UploadInfo> call() throws Exception {
                final Subject<UploadInfo> emitter = BehaviorSubject.<UploadInfo>create().toSerialized();
                // On success the same UploadInfo is passed on unchanged, so the next step still
                // has the token and user id.
                UploadManager.getInstance().upload(0, info.filePath, info.token, info.key, null, new UploadListener() {
                    @Override
                    public void onUploadSuccess(String url) {
                        emitter.onNext(info);
                    }

                    @Override
                    public void onUploadProgress(String progress) {
                        emitter.onError(new RuntimeException("TokenOverdue"));
                    }

                    @Override
                    public void onUploadFailure(String errMsg) {
                        emitter.onError(new RuntimeException("unknow errer"));
                    }
                }, null);
                return emitter;
            }
        });
    }

    Observable<Boolean> updateFigure(final UploadInfo info) {
        return Observable.defer(new Callable<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() throws Exception {
                // The figure request sends only the token; the user id is used afterwards for the
                // local account update.
                BehaviorSubject<Boolean> scheduler = BehaviorSubject.create();
                final Subject<Boolean> emitter = scheduler.toSerialized();

                HttpSceneEditFigure editFigure = new HttpSceneEditFigure(info.token, new HttpSceneEditFigure.EditFigureCallback() {
                    @Override
                    public void onEditFigureResult(boolean isSuccess, String url) {
                        emitter.onNext(isSuccess);
                    }
                });

                editFigure.start();

                // doOnNext runs for every emitted result, true or false, refreshing the account's
                // avatar with the stored user id before onUploadFinished sees the value.
                return scheduler.doOnNext(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        AppContext.getInstance().getAccount().updateAvatar(info.userId);
                    }
                });
            }
        });
    }

    /**
     * Holds the values that flow from the token step through the upload to the figure update; one
     * instance per upload.
     */
    class UploadInfo {
        String token;
        String filePath;
        String userId;
        String key;
    }

    /**
     * The upload chain has no observeOn, so this can be called on a callback thread; the UI work
     * is therefore posted to handler. A result whose path is not lastUploadPath is dropped before
     * anything is posted.
     */
    void onUploadFinished(final boolean isSuccess, String path) {
        if (path.equals(lastUploadPath)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    processingCover.setVisibility(View.GONE);
                    if (isSuccess) {
                        // The host can be gone by the time the runnable runs; then the cover is
                        // hidden but nothing is finished.
                        if (getActivity() != null) {
                            Activity host = getActivity();
                            host.setResult(Activity.RESULT_OK);
                            host.finish();
                        }
                    } else {
                        showTipsRes(GalleryResource.Strings.str_uploaded_avatar_failed);
                    }
                }
            });
        }
    }

    /**
     * Static, so the 500 ms window is shared by every instance of this fragment.
     */
    private static long lastClickTime;

    public static boolean isDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // A tap counts as a repeat only when it comes 1 to 499 ms after the last accepted tap, and
        // a repeat does not move lastClickTime. With accepted taps at 1000 and repeats at 1300, a
        // tap at 1600 is 600 ms after 1000 and is accepted.
        if (0 < timeD && timeD < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
