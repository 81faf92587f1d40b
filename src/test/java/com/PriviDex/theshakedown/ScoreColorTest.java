/*
 * Checks ScoreColor's end colors, the clamping of out-of-range scores and the midpoint blend,
 * using Robolectric to supply android.graphics.Color.
 */
package com.PriviDex.theshakedown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScoreColorTest {

    @Test
    public void redAtNoPointsGreenAtThousandBlendBetween() {
        // -5 and 5000 lie outside 0..1000, so they must come out as the pure end colors.
        assertEquals(Color.RED, ScoreColor.colorForScore(-5));
        assertEquals(Color.RED, ScoreColor.colorForScore(0));
        assertEquals(Color.GREEN, ScoreColor.colorForScore(1000));
        assertEquals(Color.GREEN, ScoreColor.colorForScore(5000));
        // 500 gives fraction 0.5, so red and green are both (int) 127.5 = 127, and Color.rgb makes
        // alpha 0xFF.
        int middle = ScoreColor.colorForScore(500);
        assertEquals(0xFF, Color.alpha(middle));
        assertTrue(Color.red(middle) > 100 && Color.green(middle) > 100);
    }
}
