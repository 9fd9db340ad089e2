/*
 * Reacts to an update push message by reading its numeric "u" field and starting the matching
 * refresh. Type 0 forces a gallery sync, 4 checks for effect updates and publishes an
 * EffectUpdateEvent, 5 requests a filter update and publishes a FilterUpdateEvent, and 6 fetches
 * spread info. The parsed type is kept in a field so the gallery callback can log it when the sync
 * reports back. The method always returns false and never touches the result argument.
 */
package com.lemon.faceu.services;

import com.lemon.faceu.common.events.EffectUpdateEvent;
import com.lemon.faceu.common.events.FilterUpdateEvent;
import com.lemon.faceu.common.storage.MsgInfo;
import com.lemon.faceu.effect.EffectManager;
import com.lemon.faceu.filter.FilterManager;
import com.lemon.faceu.emoji.GalleryLoader;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.sdk.utils.StringUtils;
import com.lemon.faceu.services.ExtensionRegistry.ExtensionResult;
import com.lemon.faceu.services.ExtensionRegistry.MessageExtension;
import com.lemon.faceu.spread.SpreadProcessor;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateGalleryExtension implements MessageExtension {

    @Override
    public boolean handle(MsgInfo now_msg, JSONObject base, ExtensionResult result) {
        Logger.i(TAG, "get update msg:" + now_msg.getMsgType());
        try {
            // If "u" is missing, the exception is caught below and the switch uses whatever
            // updateType already holds; on a fresh instance that is the int default 0, which runs
            // the gallery sync.
            updateType = StringUtils.parseInt(base.getString("u"));
            Logger.i(TAG, "update type: " + updateType);
        } catch (JSONException e) {
            Logger.e(TAG, "can't find update type" + e.getMessage());
        }

        switch (updateType) {
            case 0: {
                GalleryLoader loader = new GalleryLoader(galleryCallback);
                // The force mark is set before syncIfNeeded so that the sync call sees it.
                loader.markForceSync();
                loader.syncIfNeeded();
                break;
            }
            case 4: {
                EffectManager manager = EffectManager.getInstance(0);
                // A new EffectCallback is registered on every effect push, and its methods are
                // empty, so nothing here reacts to the outcome of the check.
                manager.addListener(new EffectCallback());
                manager.checkUpdate();

                EffectUpdateEvent eue = new EffectUpdateEvent();
                // The event is published right after checkUpdate is called, without waiting for
                // the listener to report.
                EventPool.getInstance().publish(eue);

                Logger.i(TAG, "update effect by push");
                break;
            }
            case 5: {
                FilterManager filterManager = new FilterManager(new FilterCallback());
                filterManager.requestUpdate();

                FilterUpdateEvent fue = new FilterUpdateEvent();
                EventPool.getInstance().publish(fue);

                Logger.i(TAG, "update filter by push");
            }
            case 6:
                SpreadProcessor.getInstance().fetchSpreadInfo();
                break;
        }

        return false;
    }

    @Override
    public void onFeedback(String talkerid, long now_time, long fb_time) {

    }

    /**
     * Kept as a field rather than a local so galleryCallback can read it; a later message
     * overwrites it before an earlier sync has reported.
     */
    int updateType;

    /**
     * One callback instance is shared by every GalleryLoader this extension creates, and it only
     * logs the sync outcome.
     */
    GalleryLoader.GalleryLoadCallback galleryCallback = new GalleryLoader.GalleryLoadCallback() {
        @Override
        public void onSynced(boolean bSuccess) {
            Logger.i(TAG, "update gallery success, updatetype:" + updateType);
        }

        @Override
        public void onFailure() {
            Logger.i(TAG, "update gallery false");
        }
    };

    class EffectCallback implements EffectManager.EffectUpdateListener {

        @Override
        public void onSuccess() {

        }

        @Override
        public void onFailure() {

        }
    }

    class FilterCallback implements FilterManager.FilterListener {

        @Override
        public void onFilterDataUpdated() {

        }

        @Override
        public void onFilterDataUpdateFailed() {

        }
    }

    private static final String TAG = "UpdateGalleryExtension";
}
