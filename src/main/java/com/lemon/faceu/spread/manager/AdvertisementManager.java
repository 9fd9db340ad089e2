/*
 * A singleton that holds the current ads and keeps storage in step with the server. refresh
 * requests a response and keeps only ads with a play URL. It then diffs the result against the
 * current list: new ads are inserted and their plays prefetched, missing ones are deleted, and
 * kept ones have their resources checked. The new list is kept ∪ added. The loading flag blocks
 * overlapping refreshes. getActiveEffects exposes the plays of the current list, which
 * SpreadProcessor matches against stories.
 */
package com.lemon.faceu.spread.manager;

import com.lemon.faceu.advertisement.AdvertisementStore;
import com.lemon.faceu.advertisement.FuAdvertisementStore;
import com.lemon.faceu.spread.client.AdvertisementClient;
import com.lemon.faceu.spread.client.HttpAdvertisementClient;
import com.lemon.faceu.spread.model.AdvertisementResponse;
import com.lemon.faceu.common.advertisement.model.Advertisement;
import com.lemon.faceu.common.advertisement.model.Play;
import com.lemon.faceu.common.util.CollectionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class AdvertisementManager implements AdvertisementLoader {
    /**
     * The current ad set; each successful non-null response replaces it.
     */
    private List<Advertisement> advertisements = new ArrayList<>();
    /**
     * Set inside the synchronized refresh and cleared in either client callback, so only one
     * request is in flight.
     */
    private boolean loading = false;
    private AdvertisementStore storage = new FuAdvertisementStore();
    private AdvertisementClient client= new HttpAdvertisementClient();
    private AdvertisementPlayService playService = AdvertisementPlayService.getInstance();

    private AdvertisementManager(){ }

    public static AdvertisementManager getInstance(){
        return InstanceHolder.INSTANCE;
    }
    private static class InstanceHolder {
        private static final AdvertisementManager INSTANCE = new AdvertisementManager();
    }

    synchronized public void refresh(final LoadCallback callback){
        // A call made during a load returns without invoking its callback.
        if(loading){
            return;
        }

        loading = true;
        client.request(new AdvertisementClient.ResponseCallback() {
            @Override
            public void onSuccess(AdvertisementResponse response) {
                // loading is cleared and success reported before the response is examined, so a
                // null response still counts as a success.
                loading = false;
                if(callback != null){
                    callback.onLoadSuccess();
                }

                if(response == null){
                    return;
                }

                // Drops ads without a play URL, so they never enter storage or the active list.
                if(!CollectionUtil.isEmpty(response.data)){
                    response.data = filterAvailable(response.data);
                }

                /*
                * newly added
                */
                Set<Advertisement> newlyAdded = CollectionUtil.difference(response.data, advertisements);
                // newlyAdded holds the response ads that are not yet in the current list; only
                // these are inserted and prefetched.
                if (!CollectionUtil.isEmpty(newlyAdded)) {
                    storage.insert(newlyAdded);
                    List<Play> newlyAddedPlays = toEffects(newlyAdded);
                    if(!CollectionUtil.isEmpty(newlyAddedPlays)){
                        playService.prefetchPlayContent(newlyAddedPlays);
                    }
                }

                /*
                * newly removed
                */
                Set<Advertisement> newlyRemoved= CollectionUtil.difference(advertisements, response.data);
                // Ads that are current but absent from the response are removed from storage.
                if (!CollectionUtil.isEmpty(newlyRemoved)) {
                    storage.delete(newlyRemoved);
                }

                /*
                * keep same
                */
                Set<Advertisement> keepSame = CollectionUtil.difference(advertisements, newlyRemoved);
                // Example: current {A,B} and response {B,C} give added {C}, removed {A}, kept {B}
                // and a new list {B,C}.
                advertisements = CollectionUtil.union(keepSame, newlyAdded);

                /*
                * check resources
                */
                if (!CollectionUtil.isEmpty(keepSame)) {
                    // Only kept ads are checked here; newly added ones were just inserted above.
                    storage.ensureResources(keepSame);
                }
            }

            private List<Advertisement> filterAvailable(List<Advertisement> data) {
                List<Advertisement> result = new ArrayList<>();
                for(Advertisement ad: data){
                    if(ad.hasPlayUrl()){
                        result.add(ad);
                    }
                }
                return result;
            }

            @Override
            public void onFailure() {
                loading = false;
                if(callback != null){
                    callback.onLoadFailure();
                }
            }
        });
    }

    public List<Play> getActiveEffects() {
        // Built fresh from the current list on every call.
        return toEffects(advertisements);
    }

    /**
     * Ads whose play is null contribute nothing; empty or null input returns an empty list.
     */
    private List<Play> toEffects(final Collection<Advertisement> advertisements) {
        if(CollectionUtil.isEmpty(advertisements)){
            return Collections.emptyList();
        }

        List<Play> plays = new ArrayList<>();
        for(Advertisement ad : advertisements){
            if(ad.play != null){
                plays.add(ad.play);
            }
        }
        return plays;
    }
}
