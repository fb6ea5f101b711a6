/*
 * Lists the ways an item can be played; STREAM is the only one and the stored default.
 */
package com.pelnoro.suara.burung.tekukur.pikat.mp3;

/**
 * How AudioService plays an item; sent as its ordinal in the PLAYER_TYPE extra.
 */
public enum PlayerType
{
    STREAM
}
