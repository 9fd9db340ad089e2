/*
 * Callback through which a picked decoration item or a dismissal is reported.
 */
package com.lemon.faceu.decorate;

public interface DecorateCallback {
    void onPicked(int type, String path, String musicName);

    void onDismissed();
}
