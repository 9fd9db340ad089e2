package com.lemon.faceu.music;

import com.lemon.faceu.common.database.AudioInfo;
import com.lemon.faceu.common.lifecycle.AppContext;
import com.lemon.faceu.sdk.utils.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The songs that ship with the app: the files of the assets' "music" folder, each named by its
 * file name without the extension and played from its "assets://" path.
 */
class LocalAudioProvider {

    private static final String DIR = "music";

    static List<AudioInfo> getLocalAudios() {
        List<AudioInfo> audios = new ArrayList<>();
        try {
            String[] files = AppContext.getInstance().getContext().getAssets().list(DIR);
            for (String file : files) {
                // dot > 0 keeps a name that starts with a dot whole instead of empty; "song.mp3"
                // becomes "song".
                int dot = file.lastIndexOf('.');
                AudioInfo info = new AudioInfo();
                info.setName(dot > 0 ? file.substring(0, dot) : file);
                info.setPath("assets://" + DIR + "/" + file);
                audios.add(info);
            }
        } catch (IOException e) {
            // A listing that fails gives an empty list, never null, so callers need no null check.
            Logger.e("LocalAudioProvider", "list local music failed", e);
        }
        return audios;
    }
}
