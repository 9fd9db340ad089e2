/*
 * Changes the music stream's volume and briefly draws a bar filled to the fraction of the maximum
 * now reached. increaseVolume and decreaseVolume both go through adjust, which changes the volume,
 * sets levelShown, restarts the delayed hide task and asks for a redraw. onDraw draws only while
 * levelShown holds and reads the level anew on each draw. After SHOW_TIME ms hideRunnable clears
 * the flag and redraws, which leaves the view empty.
 */
package com.lemon.faceu.decorate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The volume of the decorated video's sound: the volume keys step the music stream up or down, and
 * the bar shows the level reached for a moment.
 */
public class SoundControlView extends View {
    /**
     * Milliseconds the bar stays visible after the last volume step.
     */
    static final long SHOW_TIME = 1500;

    final AudioManager audioManager;
    final Paint backPaint = new Paint();
    final Paint levelPaint = new Paint();
    boolean levelShown;

    final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            levelShown = false;
            invalidate();
        }
    };

    public SoundControlView(Context context) {
        this(context, null);
    }

    public SoundControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        backPaint.setColor(0x66000000);
        levelPaint.setColor(0xFFFFFFFF);
    }

    public void increaseVolume() {
        adjust(AudioManager.ADJUST_RAISE);
    }

    public void decreaseVolume() {
        adjust(AudioManager.ADJUST_LOWER);
    }

    /**
     * Flags 0 means the system volume panel is not shown, so this bar is the only feedback.
     */
    void adjust(int direction) {
        if (audioManager != null) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
        }
        levelShown = true;
        // Removing the pending hide before posting restarts the timer, so each key press keeps the
        // bar up for a full SHOW_TIME from that press.
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, SHOW_TIME);
        invalidate();
    }

    /**
     * The music stream's volume as a part of its maximum.
     */
    float getLevel() {
        if (audioManager == null) {
            return 0;
        }
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The check avoids a division by zero. Example: volume 5 of a maximum of 15 gives 0.333,
        // so the white bar covers a third of the width.
        return max <= 0 ? 0 : (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / max;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!levelShown) {
            return;
        }
        canvas.drawRect(0, 0, getWidth(), getHeight(), backPaint);
        canvas.drawRect(0, 0, getWidth() * getLevel(), getHeight(), levelPaint);
    }
}
