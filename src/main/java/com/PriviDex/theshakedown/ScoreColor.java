/*
 * Turns a score into an opaque color for display, sliding from red to green.
 */
package com.PriviDex.theshakedown;

import android.graphics.Color;

public class ScoreColor {
    
    //red at 0 points or fewer, green at 1,000 or more, blended in between.
    public static int colorForScore(int score){
        // Score 250 gives fraction 0.25, so red is (int) 191.25 = 191 and green is (int) 63.75 =
        // 63.
        float fraction = Math.max(0, Math.min(score, 1000)) / 1000f;
        
        return Color.rgb((int)(255 * (1 - fraction)), (int)(255 * fraction), 0);
    }
}
