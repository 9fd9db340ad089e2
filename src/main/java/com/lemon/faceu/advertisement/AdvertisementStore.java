package com.lemon.faceu.advertisement;

import com.lemon.faceu.common.advertisement.model.Advertisement;

import java.util.Collection;

/**
 * Where the advertisements the app holds are kept, and their plays' content made ready.
 */
public interface AdvertisementStore {
    /**
     * Adds these advertisements to where the app keeps them.
     */
    void insert(Collection<Advertisement> advertisements);

    /**
     * Removes these advertisements from where the app keeps them.
     */
    void delete(Collection<Advertisement> advertisements);

    /**
     * Makes sure the content of the advertisements' plays is on the device, fetching what is not.
     */
    void ensureResources(Collection<Advertisement> advertisements);
}
