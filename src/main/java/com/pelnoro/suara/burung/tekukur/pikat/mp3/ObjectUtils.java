/*
 * Provides null-safe equality, which Playlist.isSameAs uses for path and owner.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

final class ObjectUtils {

    /**
     * Null-safe equals: two nulls are equal.
     */
    static boolean equal(Object a, Object b) {
        return a == b || a != null && a.equals(b);
    }
}
