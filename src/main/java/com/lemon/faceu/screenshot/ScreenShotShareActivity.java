/*
 * Turns the given paths into file uris and offers them all in one multi-image send through the
 * chooser. The activity finishes in onCreate whether or not anything was sent.
 */
package com.lemon.faceu.screenshot;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

/**
 * Shares the screenshots of a call, given as paths in "EXTRA_SRCEENSHOTS_FILES", through the
 * system chooser, then closes.
 */
public class ScreenShotShareActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> paths = getIntent().getStringArrayListExtra("EXTRA_SRCEENSHOTS_FILES");
        ArrayList<Uri> uris = new ArrayList<>();
        // A missing extra leaves the list empty, so no send is started.
        if (paths != null) {
            for (String path : paths) {
                uris.add(Uri.fromFile(new File(path)));
            }
        }
        if (!uris.isEmpty()) {
            Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE);
            send.setType("image/jpeg");
            send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(send, null));
        }
        // This runs on both branches, so the activity never stays open after onCreate.
        finish();
    }
}
