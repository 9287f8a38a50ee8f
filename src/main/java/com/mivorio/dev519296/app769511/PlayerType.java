/*
 * Player kinds, chosen by constant name in preferences; STREAM only.
 */
package com.mivorio.dev519296.app769511;

public enum PlayerType {
    STREAM
}
