/*
 * Converts between playback positions in milliseconds and whole percents of the podcast for a seek
 * bar.
 */
package com.renmezo.podcastlibrary.helper;

public class MusicPlayerHelper {

    /** Percent of the podcast played; 0 while its length is unknown. */
    public static int getProgressPercentage(long currentDuration, long totalDuration) {
        if (totalDuration <= 0) {
            return 0;
        }
        // Multiplies before dividing so small fractions are not truncated to 0: 1900 ms of 10000
        // gives 190000 / 10000 = 19.
        return (int) (currentDuration * 100 / totalDuration);
    }

    /** Position in ms for a seek bar percent of a podcast totalDuration ms long. */
    public static int progressToTimer(int progress, int totalDuration) {
        // The long cast keeps progress times totalDuration from overflowing int: 50 percent of
        // 10000 ms gives 5000.
        return (int) ((long) progress * totalDuration / 100);
    }
}
