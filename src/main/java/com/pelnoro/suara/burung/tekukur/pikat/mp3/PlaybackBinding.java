package com.pelnoro.suara.burung.tekukur.pikat.mp3;

/**
 * The activity's binding to the playback service. It holds no members because its only user,
 * Audio262058, declares a field of this type and clears it when a service disconnects.
 */
final class PlaybackBinding
{
}
