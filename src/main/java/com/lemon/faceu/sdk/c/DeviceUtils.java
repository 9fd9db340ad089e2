/*
 * Estimates how capable the device is from kernel CPU files, /proc/meminfo and the Android
 * activity service, and formats today's date. isHighEnd combines getCpuCount, getCpuMaxFreq and
 * getTotalMemory. getCpuMaxFreq calls getCpuCount to bound its loop over cores, and getTotalMemory
 * chooses between the /proc/meminfo reader and ActivityManager by API level. No state is kept, so
 * every call rereads the system.
 */
package com.lemon.faceu.sdk.c;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.lemon.faceu.sdk.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class DeviceUtils {

    public static boolean isHighEnd(Context context) {
        // cpuinfo_max_freq is in kHz, so the first test is cores times peak kHz: 4 cores at
        // 1,500,000 kHz give 6,000,000 and pass, while 2 cores at 1,800,000 give 3,600,000 and
        // fail. The memory bound is 1.5 GiB, 1,610,612,736 bytes, and both tests must pass.
        return getCpuCount() * getCpuMaxFreq() > 4000000 && getTotalMemory(context) > 1.5 * 1024 * 1024 * 1024;
    }

    public static int getCpuCount() {
        try {
            class CpuDirFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    // Counts only entries named cpu plus digits, such as cpu0 or cpu7, and skips
                    // siblings like cpufreq or cpuidle.
                    return Pattern.matches("cpu[0-9]+", pathname.getName());
                }
            }
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(new CpuDirFilter());
            return files.length;
        } catch (Exception e) {
            // Any failure, including a null array from listFiles when the directory can't be read,
            // falls back to one core.
            return 1;
        }
    }

    public static long getCpuMaxFreq() {
        final int cpuCount = getCpuCount();

        String result = null;
        int i = 0;

        /* iterate all cpu's, return valid frequency value from first cpu to last */
        do {

            // execute shell cmd
            try {
                // Starts at cpu0. The checks below stop the loop at the first core whose read
                // gives any text, or once every core has been tried.
                String[] args = { "/system/bin/cat", "/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq" };
                ProcessBuilder pb = new ProcessBuilder(args);
                Process process = pb.start();
                final InputStream procStdout = process.getInputStream();

                byte[] readBuf = new byte[24];

                result = "";
                while (procStdout.read(readBuf) != -1) {
                    result = result + new String(readBuf);
                }
                procStdout.close();
            } catch (IOException e) {
                e.printStackTrace();
                // A failed process start gives the text "0", which is nonempty and so ends the
                // loop with a frequency of zero.
                result = "0";
            }

            if (result != null) {
                i++;
                if (i >= cpuCount) {
                    break;
                } else if (result.length() > 0) {
                    break;
                }
            }

        } while (true);

        long rtFreq = 0;
        if (result != null && result.length() != 0) {
            try {
                // trim strips the trailing newline and other characters up to space. Text that
                // still isn't a number leaves rtFreq at 0.
                rtFreq = Long.valueOf(result.trim()).longValue();
            } catch (Exception e) {
                Log.e("CpuUtils", "");
            }
        }

        return rtFreq;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static long getActivityTotalMem(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(outInfo);

        // totalMem is in bytes, matching the byte value getMemInfoTotal returns.
        return outInfo.totalMem;
    }

    public static long getMemInfoTotal() {
        long totalMemory = 0;
        try {
            FileReader fr = new FileReader("/proc/meminfo");
            BufferedReader br = new BufferedReader(fr, 8192);
            String line = br.readLine();
            // The first line reads like "MemTotal: 2048000 kB", which splits into "MemTotal:",
            // "2048000" and "kB". Index 1 times 1024 gives 2,097,152,000 bytes.
            String[] lines = line.split("\\s+");
            for (String str : lines) {
                Logger.i(line, str + "\t");
            }
            totalMemory = Long.parseLong(lines[1]) * 1024;
            br.close();
        } catch (IOException e) {
            // An unreadable file gives 0, which fails the memory test in isHighEnd.
            return 0;
        }

        return totalMemory;
    }

    public static long getTotalMemory(Context context) {
        // MemoryInfo.totalMem exists only from API 16, so older devices parse /proc/meminfo
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return getMemInfoTotal();
        }
        else {
            return getActivityTotalMem(context);
        }
    }

    /**
     * Today's local date as yyyyMMdd.
     */
    public static String getCurrentDay() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
