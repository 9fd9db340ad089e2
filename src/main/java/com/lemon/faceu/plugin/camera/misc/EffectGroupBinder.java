package com.lemon.faceu.plugin.camera.misc;

import com.lemon.faceu.openglfilter.gpuimage.multisection.FilterGroup;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the section group last built for each effect, so that building the effect again (after
 * a filter or camera change) goes on in the section the user was in.
 */
public class EffectGroupBinder {
    static final EffectGroupBinder instance = new EffectGroupBinder();

    final Map<Long, FilterGroup> groups = new HashMap<>();

    public static EffectGroupBinder getInstance() {
        return instance;
    }

    /**
     * Binds group to effectId and returns it; a group bound to the same effect before hands its
     * selected section on when the new group has that section.
     */
    public synchronized FilterGroup bind(long effectId, FilterGroup group) {
        // A null group is stored too, so the next bind for this effect has no section to take
        // over.
        FilterGroup previous = groups.get(effectId);
        // The section is taken over only when the new group knows it. Otherwise the new group
        // keeps the section it was built with.
        if (previous != null && group != null && previous.selectedSection != null
                && group.sectionInfos != null && group.sectionInfos.containsKey(previous.selectedSection)) {
            group.selectedSection = previous.selectedSection;
        }
        // The new group replaces the old one even when nothing was handed on. Entries are never
        // removed, so one group stays for each effect id ever bound.
        groups.put(effectId, group);
        return group;
    }
}
