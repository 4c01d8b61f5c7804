/*
 * Stand-in for the phone's sound API (com.nokia.mid.sound), which no package registry serves:
 * the listener a Sound tells of its state changes. Only what SoundManager uses is here.
 */
package com.nokia.mid.sound;

public interface SoundListener {
    void soundStateChanged(Sound sound, int state);
}
