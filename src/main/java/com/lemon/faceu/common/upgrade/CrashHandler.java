/*
 * Installs a process-wide handler for uncaught exceptions. It logs the crash and flushes the log,
 * then either kills the process or passes the crash on to the handler that was installed before
 * init.
 */
package com.lemon.faceu.common.upgrade;

import android.os.Process;

import com.lemon.faceu.sdk.utils.Logger;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    Thread.UncaughtExceptionHandler defaultHandler;
    static CrashHandler instance;

    private CrashHandler()
    {

    }

    public static CrashHandler getInstance()
    {
        if (instance == null)
        {
            instance = new CrashHandler();
        }

        return instance;
    }

    public void init()
    {
        // The previous default handler is kept here so uncaughtException can forward crashes to
        // it.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        // handleException always returns false, so the process is killed only when no previous
        // handler existed; otherwise the crash goes on to that handler after logging.
        if (handleException(e) || this.defaultHandler == null)
        {
            Process.killProcess(Process.myPid());
            System.exit(1);
        }
        else
        {
            this.defaultHandler.uncaughtException(t, e);
        }
    }

    boolean handleException(Throwable e)
    {
        if (e == null)
        {
            return false;
        }

        // Logging errors are swallowed so a failing logger cannot throw out of the crash path.
        try
        {
            Logger.logException("CrashReport", e);
            Logger.e("CrashReport", "crashing, finish write log");
            Logger.flush();
        }
        catch (Exception ignored)
        {
        }

        return false;
    }
}
