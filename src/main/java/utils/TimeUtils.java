/*
 * Formats playback times and computes playback progress for the player.
 */
package utils;

import java.util.Locale;

public class TimeUtils {

    /** Milliseconds as "mm:ss". */
    public static String formatTime(long millis) {
        long seconds = millis / 1000;
        // Minutes are not capped at 59: 65,000 ms gives "01:05" and 3,600,000 ms gives "60:00".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** How far position is into duration, 0 to 100; 0 when the duration is unknown. */
    public static int progressPercent(long position, long duration) {
        if (duration <= 0) return 0;
        return (int) (position * 100 / duration);
    }
}
