/*
 * Formats playback positions as minutes and seconds. Minutes are not folded into hours, so 3725000
 * ms gives "62:05".
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

import java.util.Locale;

final class TimeFormatter {

    /**
     * Formats a time in milliseconds as minutes and seconds, for example 75000 as "1:15".
     */
    static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
