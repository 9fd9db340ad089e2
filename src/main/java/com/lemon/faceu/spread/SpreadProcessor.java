/*
 * Limits ad-list refreshes to one per 12 hours, using the time of the last success stored under
 * config key 12. A failure backdates the stored time so a retry opens after one hour instead. The
 * private constructor registers a listener for "StoryUpdateEvent" that starts story auto-loads for
 * groups matched by an active Play. The instance is created lazily through the holder class, so
 * the listener is registered only once, on the first getInstance call.
 */
package com.lemon.faceu.spread;

import com.lemon.faceu.common.advertisement.model.Play;
import com.lemon.faceu.common.events.StoryUpdateEvent;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.common.storage.StoryInfo;
import com.lemon.faceu.common.util.CollectionUtil;
import com.lemon.faceu.common.util.CommonUtils;
import com.lemon.faceu.spread.manager.AdvertisementLoader;
import com.lemon.faceu.spread.manager.AdvertisementManager;
import com.lemon.faceu.sdk.d.BaseEvent;
import com.lemon.faceu.sdk.d.EventListener;
import com.lemon.faceu.sdk.d.EventPool;
import com.lemon.faceu.sdk.utils.Logger;
import com.lemon.faceu.stories.AutoLoadStoryProcessor;
import com.lemon.faceu.stories.StoryModel;

import java.util.List;

public class SpreadProcessor {
    /**
     * Throttle window; intervalSeconds is derived from it at construction: 12 * 3600 = 43200.
     */
    int intervalHours = 12;
    int intervalSeconds = intervalHours * 3600;
    /**
     * On failure the next fetch is allowed after this many hours, not the full interval.
     */
    int rollbackHours = 1;

    private SpreadProcessor() {
        EventListener listener = new EventListener() {
            @Override
            public boolean onEvent(BaseEvent event) {
                // Without active plays from AdvertisementManager there is nothing to match, so the
                // event is ignored.
                final List<Play> plays = AdvertisementManager.getInstance().getActiveEffects();
                if(CollectionUtil.isEmpty(plays)){
                    return false;
                }

                // The cast relies on this listener being registered only under the
                // "StoryUpdateEvent" name below.
                StoryUpdateEvent updateEvent = (StoryUpdateEvent) event;
                // Only updates with count 2 trigger loading; they are checked against
                // StoryModel.getStoryListTwo.
                if(updateEvent.count == 2){
                    List<StoryModel.StoryGroup>  groups = StoryModel.getStoryListTwo();
                    for(int i = 0; i < groups.size(); i++){
                        final StoryModel.StoryGroup group = groups.get(i);
                        if(group == null){
                            continue;
                        }

                        // A group qualifies when CommonUtils.anyMatch accepts it with this
                        // predicate, which compares a play's bigId with the group's storyUid.
                        CommonUtils.BiPredicate<Play, StoryModel.StoryGroup> predicate = new CommonUtils.BiPredicate<Play, StoryModel.StoryGroup>() {
                            @Override
                            public boolean test(Play play, StoryModel.StoryGroup storyGroup) {
                                return play.bigId.equals(storyGroup.storyUid);
                            }
                        };
                        if(!CommonUtils.anyMatch(plays, group, predicate)){
                           continue;
                        }

                        // Looks up the story item from the group's uid and its minStoryId and
                        // readMaxId; if there is none, the group is skipped.
                        StoryInfo storyInfo = StoryModel.findStoryItem(group.storyUid, group.minStoryId, group.readMaxId);
                        if (storyInfo == null) {
                            Logger.i("SpreadProcessor", "storyInfo is null");
                            continue;
                        }
                        Logger.i("SpreadProcessor", "down load story");

                        // Starts loading from the story's sender uid, beginning at the group's
                        // readMaxId.
                        AutoLoadStoryProcessor processor = new AutoLoadStoryProcessor(storyInfo.getSendUid() , group.readMaxId, 2);
                        processor.start();

                    }
                }
                // Always returns false, whether or not loads were started.
                return false;
            }
        };
        EventPool.getInstance().addListener("StoryUpdateEvent", listener);
    }

    public static SpreadProcessor getInstance() {
        return InstanceHolder.INSTANCE;
    }
    private static class InstanceHolder {
        private static final SpreadProcessor INSTANCE = new SpreadProcessor();
    }

    public void tryFetchSpreadInfo(){
        // With no stored value the default 0 makes the difference equal to the current time, so
        // the first call fetches.
        int lastSuccTime= AppContext.getInstance().getConfigStorage().getInt(12, 0);
        int curTime = CommonUtils.currentTimeSeconds();
        // Example: stored 1000 and now 44199 gives 43199 < 43200, so the call is skipped; one
        // second later it fetches.
        if(curTime - lastSuccTime < intervalSeconds){
            Logger.d("SpreadProcessor", "tryGetSpreadInfo, in limit time, lastsucctime:%d, curtime:%d", lastSuccTime, curTime);
            return;
        }
        Logger.i("SpreadProcessor", "tryGetSpreadInfo, lastsucctime:%d, curtime:%d", lastSuccTime, curTime);

        fetchSpreadInfo();
    }

    public void fetchSpreadInfo(){
        // refresh returns without any callback while a load is running, so in that case no time is
        // saved.
        AdvertisementManager.getInstance().refresh(new AdvertisementLoader.LoadCallback() {
            @Override
            public void onLoadSuccess() {
                 // A success restarts the full 12-hour window from now.
                 saveSpreadTime(CommonUtils.currentTimeSeconds());
            }

            // Stores now - (12 - 1) * 3600 = now - 39600, so the check above passes again once
            // 3600 more seconds have gone by.
            @Override
            public void onLoadFailure() {
                // backdate the stored time so the next attempt is allowed after rollbackHours
                saveSpreadTime(CommonUtils.currentTimeSeconds() - (intervalHours - rollbackHours) * 3600);
            }

            private void saveSpreadTime(int timeSeconds){
                // The value is flushed right after setting, so it persists before the next
                // tryFetchSpreadInfo reads it.
                AppContext.getInstance().getConfigStorage().setInt(12, timeSeconds);
                AppContext.getInstance().getConfigStorage().flush();
            }
        });
    }



}
