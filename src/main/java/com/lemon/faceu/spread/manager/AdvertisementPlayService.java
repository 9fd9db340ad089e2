/*
 * Prefetches the content of ad plays on a background task. Effect plays (type 0) are deduplicated
 * by smallId. For each one the service makes sure the effect record exists and is downloaded. A
 * missing record triggers a forced effect update, and EffectUpdateCallback continues the download
 * once it succeeds. Story plays (type 1) start an auto-load for every story group whose uid
 * matches bigId, and fall back to refreshing the channel stories when no group matches. Other
 * types are ignored.
 */
package com.lemon.faceu.spread.manager;

import com.lemon.faceu.common.advertisement.model.Play;
import com.lemon.faceu.common.database.InterEffectInfo;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.StoryInfo;
import com.lemon.faceu.effect.EffectData;
import com.lemon.faceu.effect.EffectManager;
import com.lemon.faceu.filter.EffectDownloader;
import com.lemon.faceu.sdk.task.TaskRunner;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.stories.AutoLoadStoryProcessor;
import com.lemon.faceu.stories.ChannelStoriesLoader;
import com.lemon.faceu.stories.StoryModel;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdvertisementPlayService {


    public static AdvertisementPlayService getInstance() {
        return InstanceHolder.INSTANCE;
    }
    private static class InstanceHolder {
        private static final AdvertisementPlayService INSTANCE = new AdvertisementPlayService();

    }

    private AdvertisementPlayService(){ }

    /**
     * The loop runs on a TaskRunner thread and reads plays there, after this method returns.
     */
    public void prefetchPlayContent(final Collection<Play> plays){
        TaskRunner.execute(new Runnable() {
            @Override
            public void run() {
                // smallIds already dispatched in this batch; story plays are not deduplicated.
                Set<Integer> effectIds = new HashSet<Integer> ();
                for(Play play : plays){
                    // A null play is skipped and never reaches dispatchPlayContent.
                    if(play == null){
                        continue;
                    }
                    if(play.type == 0){
                        // Example: two effect plays with smallId 7; the first is dispatched and
                        // the second is skipped.
                        int smallId = play.getSmallIdAsInt();
                        if(effectIds.contains(smallId)){
                            Logger.i("AdvertisementPlayService", "same effect id, continue");
                            continue;
                        }else{
                            effectIds.add(smallId);
                        }
                    }
                    Logger.i("AdvertisementPlayService", "try download play content");
                    dispatchPlayContent(play);
                }
            }
        }, "download play content");
    }

    private void dispatchPlayContent(Play play) {
        switch (play.type){
            case 0: // effect play
                int smallId = play.getSmallIdAsInt();
                // A smallId of -1 ends handling for this play.
                if(smallId == -1){
                    break;
                }

                InterEffectInfo effectInfo = AppContext.getInstance().getEffectStorage().getEffectInfo(smallId);
                // With no stored record the listener is added before the update starts, and the
                // download continues in EffectUpdateCallback.onSuccess.
                if(effectInfo == null){
                    Logger.i("AdvertisementPlayService", "update effect struct");
                    EffectManager effectManager = EffectManager.getInstance(0);
                    effectManager.addListener(new EffectUpdateCallback(smallId));
                    effectManager.requestForceUpdate();
                    effectManager.checkUpdate();
                    break;
                }

                // Any downloaded value other than 3 starts a download.
                if(effectInfo.getDownloaded() != 3){
                    Logger.i("AdvertisementPlayService", "download effect info");
                    //download if not finished
                    String downloadUrl = (new EffectData(0)).getEffectData().effects;
                    EffectDownloader downloader = new EffectDownloader(new EffectDownloadCallback(smallId));
                    downloader.download(downloadUrl, effectInfo);
                    break;
                }
                Logger.i("AdvertisementPlayService", "effect info exist");


                break;
            case 1: // story play
                List<StoryModel.StoryGroup> groups = StoryModel.getStoryListTwo();
                // Records whether any group matched, even one whose story item is missing.
                boolean foundStory = false;

                for(int i = 0; i < groups.size(); i++){
                    StoryModel.StoryGroup group = groups.get(i);
                    if(group == null){
                        continue;
                    }

                    // Story plays match groups by comparing bigId with storyUid.
                    if(!play.bigId.equals(group.storyUid)){
                        continue;
                    }
                    foundStory = true;

                    StoryInfo storyInfo = StoryModel.findStoryItem(group.storyUid, group.minStoryId, group.readMaxId);
                    if (storyInfo == null) {
                        Logger.i("AdvertisementPlayService", "storyInfo is null");
                        // continue, not break: every matching group is tried.
                        continue;
                    }
                    Logger.i("AdvertisementPlayService", "down load story");

                    AutoLoadStoryProcessor processor = new AutoLoadStoryProcessor(storyInfo.getSendUid() , group.readMaxId, 2);
                    processor.start();
                }

                // No group matched, so the channel stories are refreshed instead.
                if(!foundStory){
                    Logger.i("AdvertisementPlayService", "update live_capture");
                    ChannelStoriesLoader storyLoader = new ChannelStoriesLoader();
                    storyLoader.refresh();
                }
                break;
            default:
                // Unknown play types do nothing.
                return;
        }
    }

    /**
     * Runs after a forced effect update: it reads the record again for effectId and downloads the
     * effect unless downloaded is 3; an update failure does nothing.
     */
    private class EffectUpdateCallback implements EffectManager.EffectUpdateListener{
        public EffectUpdateCallback (int effectId){
            this.effectId = effectId;
        }

        @Override
        public void onSuccess() {
            InterEffectInfo effectInfo = AppContext.getInstance().getEffectStorage().getEffectInfo(effectId);
            // Still no record after the update, so this effect is dropped.
            if (effectInfo == null) {
                Logger.i("AdvertisementPlayService", "smallid effectinfo is null after effect update");
                return;
            }

            if(effectInfo.getDownloaded() != 3) {
                Logger.i("AdvertisementPlayService", "download effect info");
                String downloadUrl = (new EffectData(0)).getEffectData().effects;
                EffectDownloader downloader = new EffectDownloader(new EffectDownloadCallback(effectId));
                downloader.download(downloadUrl, effectInfo);
            }
        }

        @Override
        public void onFailure() {

        }

        private int effectId;
    }

    /**
     * Download result listener; it only logs, with the effectId on failure.
     */
    private class EffectDownloadCallback implements EffectDownloader.DownloadListener{
        public EffectDownloadCallback(int effectId){
            this.effectId = effectId;
        }

        @Override
        public void onSuccess() {
            Logger.i("AdvertisementPlayService", "download effect success");
        }

        @Override
        public void onFailure() {
            Logger.i("AdvertisementPlayService", "download effect failed:" + this.effectId);
        }

        private int effectId;
    }
}
