/*
 * Lists progress and outcome states for a playlist's load, expand and save steps; each step has
 * in-progress, error and, except saving, cancelled values.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

/**
 * States of Audio262058_PlaylistManager's load, expand and save operations, kept by name in its
 * shared preferences.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
