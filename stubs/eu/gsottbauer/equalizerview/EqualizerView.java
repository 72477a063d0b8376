// Stand-in for the equalizer view library (not served): three bars that move while animating.
package eu.gsottbauer.equalizerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Draws three white bars whose heights a posted runnable re-randomises every 150 ms, until
 * stopBars clears the flag and cancels the pending callback.
 */
public class EqualizerView extends View {
    private static final int BARS = 3;
    private final Paint paint = new Paint();
    private final Random random = new Random();
    private final float[] heights = {0.3f, 0.3f, 0.3f};
    private boolean animating;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < BARS; i++) heights[i] = 0.2f + 0.8f * random.nextFloat();
            invalidate();
            if (animating) postDelayed(this, 150);
        }
    };

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void animateBars() {
        if (animating) return;
        animating = true;
        post(step);
    }

    public void stopBars() {
        animating = false;
        removeCallbacks(step);
    }

    public boolean isAnimating() {
        return animating;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() / (float) (2 * BARS - 1);
        for (int i = 0; i < BARS; i++) {
            canvas.drawRect(2 * i * width, getHeight() * (1 - heights[i]), (2 * i + 1) * width, getHeight(), paint);
        }
    }
}
