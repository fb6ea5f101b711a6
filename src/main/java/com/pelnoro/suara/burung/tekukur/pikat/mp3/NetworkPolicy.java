/*
 * Decides whether queued items may download automatically, which rests only on connectivity.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

public class NetworkPolicy
{
    /**
     * Queued items are downloaded automatically whenever the device is online.
     */
    public static boolean canAutoDownload()
    {
        return NetworkUtils.isOnline();
    }
}
