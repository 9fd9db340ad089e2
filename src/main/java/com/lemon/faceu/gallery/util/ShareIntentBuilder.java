/*
 * Builds share intents for gallery files. The three public methods differ only in the MIME type
 * they pass to build(). build() picks a single or multiple send and wraps it in a chooser.
 */
package com.lemon.faceu.gallery.util;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

/**
 * Intents that hand gallery files to other apps through the system chooser titled title.
 */
public class ShareIntentBuilder {

    public static Intent buildImageShareIntent(String title, ArrayList<String> paths) {
        return build(title, "image/*", paths);
    }

    public static Intent buildVideoShareIntent(String title, ArrayList<String> paths) {
        return build(title, "video/*", paths);
    }

    public static Intent buildMixedShareIntent(String title, ArrayList<String> paths) {
        return build(title, "*/*", paths);
    }

    /**
     * One file goes as ACTION_SEND, several as ACTION_SEND_MULTIPLE.
     */
    static Intent build(String title, String mimeType, ArrayList<String> paths) {
        Intent intent;
        // Exactly one path gives a single stream extra; any other count gives a list of streams.
        if (paths.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(paths.get(0))));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> uris = new ArrayList<>();
            for (String path : paths) {
                uris.add(Uri.fromFile(new File(path)));
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType(mimeType);
        // The caller starts the returned chooser intent, not the send intent itself.
        return Intent.createChooser(intent, title);
    }
}
