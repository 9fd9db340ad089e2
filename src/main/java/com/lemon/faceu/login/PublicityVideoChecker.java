/*
 * Downloads a file to a temporary path, hashes it with MD5 and reports whether the hash matches
 * any digest in a given list. If the signed-in account's figure URL points at a matching file,
 * that URL and the contact avatar are cleared. verifyDownloadedFile does the download and
 * comparison lazily on subscription, and verifyVideoUrl supplies the digests. cleanUpInvalidLogin
 * subscribes and applies the result on the main thread.
 */
package com.lemon.faceu.login;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.download2.DownloadListener;
import com.lemon.faceu.common.download2.DownloadManager;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.ContactsInfo;
import com.lemon.faceu.common.storage.LoginHelper;
import com.lemon.faceu.common.storage.LoginInfo;
import com.lemon.faceu.common.util.FileUtil;
import com.lemon.faceu.sdk.utils.StringUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.ReplaySubject;
import io.reactivex.subjects.Subject;

import java.util.concurrent.Callable;

public class PublicityVideoChecker {

    /**
     * The temp path is fixed when this method is called, not per subscription, so resubscribing
     * reuses the same file name. Deleting first removes any leftover file at that path.
     */
    static Observable<Boolean> verifyDownloadedFile(final String url, final String[] md5s) {
        final String localPath = PathConfig.volatileCachePath + "/" + System.currentTimeMillis() + ".fg";
        FileUtil.deleteByPath(localPath);
        return Observable.defer(new Callable() {

            @Override
            public Object call() throws Exception {
                return doDownload();
            }

            public Observable<Boolean> doDownload() {
                // A replay subject keeps the result even if the listener fires before the
                // subscriber attaches, and toSerialized orders the calls made from the listener
                // callbacks.
                final Subject emitter = ReplaySubject.create().toSerialized();
                DownloadManager.getInstance().download(url, localPath, new DownloadListener() {

                    @Override
                    public void onSuccess(String srcUrl, String dstPath) {
                        String md5 = FileUtil.getFileMd5(localPath);
                        boolean isValid = false;
                        // Stops at the first match. An empty digest array leaves the result false,
                        // and a null hash is compared as an empty string.
                        for (int i = 0; i < md5s.length; i++) {
                            isValid = StringUtils.nullToEmpty(md5).equals(md5s[i]);
                            if (isValid) {
                                break;
                            }
                        }

                        emitter.onNext(isValid);
                        emitter.onComplete();
                        FileUtil.deleteByPath(localPath);
                    }

                    @Override
                    public void onProgress(float percent) {
                    }

                    @Override
                    public void onFailure(String reason) {
                        // A failed download errors the stream instead of emitting false.
                        FileUtil.deleteByPath(localPath);
                        emitter.onError(new RuntimeException("failed to download file:" + reason));
                    }
                });
                return emitter;
            }
        });
    }

    public static Observable<Boolean> verifyVideoUrl(String url) {
        // A download matching either digest yields true.
        return verifyDownloadedFile(url, new String[]{"03b42d62450ffcb05428b958512bea22", "fee9458c29cdccf10af7ec01155dc7f0"});
    }

    public static void cleanUpInvalidLogin() {
        final String url = AppContext.getInstance().getAccount().getFigureUrl();
        if (!StringUtils.isEmpty(url)) {
            verifyVideoUrl(url).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer() {

                @Override
                public void accept(Object o) throws Exception {
                    onResult((Boolean) o);
                }

                public void onResult(Boolean aBoolean) {
                    // The URL is re-read after the asynchronous check, so if the figure URL
                    // changed meanwhile nothing is cleared.
                    if (aBoolean && StringUtils.nullToEmpty(AppContext.getInstance().getAccount().getFigureUrl()).equals(url)) {
                        AppContext.getInstance().getAccount().setFigureUrl("");
                        // Clears the URL in the in-memory account, the saved login info and the
                        // current user's contact record.
                        LoginInfo loginInfo = new LoginInfo();
                        loginInfo.setFigureUrl("");
                        LoginHelper.saveLoginInfo(loginInfo);

                        ContactsInfo info = new ContactsInfo();
                        info.setUid(AppContext.getInstance().getAccount().getUid());
                        info.setAvatarUrl("");
                        AppContext.getInstance().getAccount().getContactStorage().updateContact(info);
                    }
                }
            }, new Consumer() {

                @Override
                public void accept(Object o) throws Exception {
                    onResult((Throwable) o);
                }

                // Errors are ignored and leave the account unchanged.
                public void onResult(Throwable throwable) {
                }
            });
        }
    }
}
