/*
 * Plain stand-in for the phone's sound listener interface (com.nokia.mid.sound), which no registry
 * serves; only what SoundPlayer uses.
 */
package com.nokia.mid.sound;

public interface SoundListener {
    /** State 1 tells that the sound has ended. */
    void soundStateChanged(Sound sound, int state);
}
