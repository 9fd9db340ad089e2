/*
 * Zips every file in PathConfig.logsPath whose name contains ".xlog" or ".logcat" into one target
 * path. The work is wrapped in an Observable that runs only when subscribed, on the io scheduler,
 * and emits a single boolean result.
 */
package com.lemon.faceu.logupload;

import com.lemon.faceu.common.config.PathConfig;
import com.lemon.faceu.common.util.FileUtil;

import io.reactivex.Observable;

import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.Callable;

/**
 * 压缩日志类
 */

public class LogZipper {
    String zipTargetPath;

    LogZipper(String targetPath) {
        zipTargetPath = targetPath;
    }

    public Observable<Boolean> compressLogsAsync() {
        // defer delays compressLogs until subscription, so the zipping runs on the io thread.
        // Observable.just alone would zip at once on the caller's thread.
        return Observable.defer(new Callable<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() throws Exception {
                return runCompress();
            }

            Observable<Boolean> runCompress() {
                return Observable.just(compressLogs());
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    String[] listLogFiles() {
        File flogDir = new File(PathConfig.logsPath);
        String[] logList = flogDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Uses contains, not endsWith, so a name such as "a.xlog.bak" is matched too.
                return (filename.contains(".xlog") || filename.contains(".logcat"));
            }
        });

        // File.list gives null when the directory cannot be listed. That null is passed on to
        // FileUtil.zipFiles as it is.
        if (logList != null && logList.length > 0) {
            for (int i = 0; i < logList.length; i++) {
                // Adds the directory in front of each bare file name, giving the full path that
                // zipFiles needs.
                logList[i] = flogDir + "/" + logList[i];
            }
        }

        return logList;
    }

    boolean compressLogs() {
        String[] paths = listLogFiles();
        return FileUtil.zipFiles(paths, zipTargetPath);
    }
}
