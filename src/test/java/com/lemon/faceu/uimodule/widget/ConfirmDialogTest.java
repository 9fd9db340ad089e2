/*
 * Shows a ConfirmDialog with text and the same recording listener on both buttons, then clicks ok
 * and cancel and calls clickConfirm. The listener must see 0, 1, 0, and the dialog must still be
 * showing.
 */
package com.lemon.faceu.uimodule.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lemon.faceu.uimodule.R2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** ConfirmDialog: its buttons call the listeners back (0 confirm, 1 cancel) and do not dismiss. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    @Test
    public void buttonsCallBackWithTheirIndex() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final List<Integer> clicks = new ArrayList<>();
        // One listener serves both buttons, so only the which argument tells them apart.
        DialogInterface.OnClickListener record = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicks.add(which);
            }
        };
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setContent("Delete it?");
        dialog.setConfirmListener(record);
        dialog.setCancelListener(record);
        dialog.show();

        assertEquals("Delete it?", ((TextView) dialog.findViewById(R2.IdResources.textview_confirm_dialog_content)).getText().toString());
        // With no image given, the image view stays gone.
        assertEquals(View.GONE, dialog.findViewById(R2.IdResources.imageview_confirm_dialog_content).getVisibility());

        ((Button) dialog.findViewById(R2.IdResources.btn_confirm_dialog_ok)).performClick();
        ((Button) dialog.findViewById(R2.IdResources.btn_confirm_dialog_cancel)).performClick();
        // clickConfirm reports just as the ok button does, with 0.
        dialog.clickConfirm();

        assertEquals(java.util.Arrays.asList(0, 1, 0), clicks);
        // None of the three clicks dismisses the dialog.
        assertTrue(dialog.isShowing());
    }
}
