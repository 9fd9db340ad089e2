package com.lemon.faceu.decorate;

import android.view.View;

import java.util.List;

/**
 * Folds a row of tool buttons into the selected one and spreads them out again.
 */
public class ButtonAnimator {
    public static final int POSITION_0 = 0;
    public static final int POSITION_1 = 1;
    public static final int POSITION_2 = 2;
    public static final int POSITION_3 = 3;

    static final long DURATION = 200;

    /**
     * The buttons other than the one at position slide onto it and fade out; the selected one
     * stays.
     */
    public static void collapseToSelected(List<? extends View> buttons, int position) {
        // An out-of-range position or a null list leaves the buttons untouched.
        if (buttons == null || position < 0 || position >= buttons.size()) {
            return;
        }
        View selected = buttons.get(position);
        for (int i = 0; i < buttons.size(); i++) {
            final View button = buttons.get(i);
            if (button == selected) {
                button.setVisibility(View.VISIBLE);
                button.setAlpha(1f);
                continue;
            }
            // Stops a running expand so this animation replaces it.
            button.animate().cancel();
            // The distance to slide: with the selected left at 300 and this button's at 100,
            // translationX becomes +200 px. Layout positions are used, so any current translation
            // does not change the target.
            button.animate().translationX(selected.getLeft() - button.getLeft())
                    .alpha(0f).setDuration(DURATION).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // INVISIBLE keeps the button's layout space, so getLeft stays valid
                            // for expandAll.
                            button.setVisibility(View.INVISIBLE);
                        }
                    }).start();
        }
    }

    /**
     * All buttons come back from the one at position to their own places.
     */
    public static void expandAll(List<? extends View> buttons, int position) {
        if (buttons == null || position < 0 || position >= buttons.size()) {
            return;
        }
        View selected = buttons.get(position);
        for (int i = 0; i < buttons.size(); i++) {
            View button = buttons.get(i);
            // Cancelling first keeps a collapse's end action from running and hiding the button
            // after it is made visible below.
            button.animate().cancel();
            if (button == selected) {
                button.setVisibility(View.VISIBLE);
                button.setAlpha(1f);
                continue;
            }
            button.setVisibility(View.VISIBLE);
            // withEndAction(null) so no end action from a collapse rides on this animation.
            button.animate().translationX(0f).alpha(1f).setDuration(DURATION).withEndAction(null).start();
        }
    }
}
