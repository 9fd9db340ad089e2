/*
 * Backs the advertisement store with the current account's storage. Insert and delete each pass
 * the whole collection to the account's ext storage in one call. ensureResources gathers the plays
 * of the given advertisements and hands them to the play service as one batch.
 */
package com.lemon.faceu.advertisement;

import com.lemon.faceu.common.advertisement.model.Advertisement;
import com.lemon.faceu.common.advertisement.model.Play;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.spread.manager.AdvertisementPlayService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The account's advertisement table (AccountStorage.getExtStorage); play content goes through
 * AdvertisementPlayService, which fetches only what is not there yet.
 */
public class FuAdvertisementStore implements AdvertisementStore {
    @Override
    public void insert(Collection<Advertisement> advertisements) {
        AppContext.getInstance().getAccount().getExtStorage().insertAll(advertisements);
    }

    @Override
    public void delete(Collection<Advertisement> advertisements) {
        AppContext.getInstance().getAccount().getExtStorage().deleteAll(advertisements);
    }

    @Override
    public void ensureResources(Collection<Advertisement> advertisements) {
        // Advertisements without a play are skipped, so a collection where none has one leaves
        // this list empty.
        List<Play> plays = new ArrayList<>();
        for (Advertisement ad : advertisements) {
            if (ad.play != null) {
                plays.add(ad.play);
            }
        }
        // The play service is not called at all when there are no plays to fetch.
        if (!plays.isEmpty()) {
            AdvertisementPlayService.getInstance().prefetchPlayContent(plays);
        }
    }
}
