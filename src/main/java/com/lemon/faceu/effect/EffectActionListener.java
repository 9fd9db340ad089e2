/*
 * Callback through which a chosen effect, with its group and position, is reported.
 */
package com.lemon.faceu.effect;

public interface EffectActionListener {
    void onEffectSelected(int groupId, long effectId, String groupName, int position);
}
