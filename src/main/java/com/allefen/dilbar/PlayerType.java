package com.allefen.dilbar;

/**
 * How a screen hands its tracks to AudioService. STREAM is the first constant, so its ordinal
 * matches the int extra "com.allefen.dilbar.extra.PLAYER_TYPE" (always 0) and the service's
 * reset value 0.
 */
public enum PlayerType {
    /**
     * Must stay first; a constant added before it would change its ordinal from 0.
     */
    STREAM
}
