package com.lemon.faceu.openglfilter.direction;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The phone's direction from gravity: quarters, the stable range, the front camera, lying flat. */
public class DirectionDetectorTest {

    @Test
    public void directionFollowsGravityOnceWellInsideAQuarter() {
        DirectionDetector detector = new DirectionDetector(0);
        final List<Integer> angles = new ArrayList<>();
        detector.setAngleListener(new DirectionDetector.AngleListener() {
            @Override
            public void onAngleChanged(int phoneAngle) {
                angles.add(phoneAngle);
            }
        });
        // With facing false, a quarter clockwise reads as 2; with facing true (below) the same
        // gravity reads as 0.
        detector.setFacing(false);

        detector.onGravity(0f, 9.8f, 0f);          // upright
        assertEquals(1, detector.getDirection());
        detector.onGravity(-9.8f, 0f, 0f);         // a quarter clockwise
        assertEquals(2, detector.getDirection());
        // 50 degrees: nearest is the quarter, but not well inside it
        detector.onGravity(-7.5f, 6.3f, 0f);
        // The detected direction stays 2 here too: both readings only change once the angle is
        // nearer another quarter.
        assertEquals(2, detector.getDetectedDirection());
        assertEquals(2, detector.getDirection());
        detector.onGravity(-5.0f, 8.5f, 0f);       // about 30 degrees: nearest is upright
        assertEquals(1, detector.getDetectedDirection());
        assertEquals(1, detector.getDirection());
        detector.onGravity(0f, 0f, 9.8f);          // flat keeps the last direction
        assertEquals(1, detector.getDirection());
        // Every reading is reported, including those that change nothing, and lying flat reports
        // -1. Worked angle: x -7.5, y 6.3 gives atan(7.5 / 6.3), about 50 degrees.
        assertEquals(Arrays.asList(0, 90, 50, 30, -1), angles);

        detector.setFacing(true);
        detector.onGravity(-9.8f, 0f, 0f);
        assertEquals(0, detector.getDirection());
    }
}
