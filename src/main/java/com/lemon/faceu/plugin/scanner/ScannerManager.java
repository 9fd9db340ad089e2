/*
 * Lazily creates one scanner manager, registers it with the app context under a fixed name and
 * attaches a QrCodeHandler to the scan and generate events.
 */
package com.lemon.faceu.plugin.scanner;

import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.lifecycle.AccountLifecycle;
import com.lemon.faceu.sdk.d.EventPool;

public class ScannerManager implements AccountLifecycle {
    QrCodeHandler qrCodeHandler;

    static ScannerManager instance = null;

    /**
     * The first call also runs onAccountPostSet directly, so the handler is listening as soon as
     * the instance exists.
     */
    static ScannerManager getInstance() {
        if (instance == null) {
            instance = new ScannerManager();
            AppContext.getInstance().registerSubCore("subcorescanner", instance);
            instance.onAccountPostSet();
        }
        return instance;
    }

    @Override
    public void onAccountPostSet() {
        // Each call creates a new handler and adds it for both events, and earlier handlers are
        // not removed here.
        qrCodeHandler = new QrCodeHandler();
        EventPool.getInstance().addListener("ScanBitmapEvent", qrCodeHandler);
        EventPool.getInstance().addListener("GenerateQrCodeEvent", qrCodeHandler);
    }
}
