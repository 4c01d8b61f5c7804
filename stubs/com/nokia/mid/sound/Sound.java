/*
 * Stand-in for the phone's sound API (com.nokia.mid.sound), which no package registry serves.
 * It makes no noise: each sound keeps its state (0 playing, 1 stopped, 3 uninitialized, the
 * values SoundManager reads), ends a play after its length on this machine's clock, tells its
 * listener of every change and logs it to standard output. A tone lasts its duration, a clip one
 * millisecond per byte of its data. Only the members SoundManager calls are here.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private final String name;
    private final long length;
    private volatile int state = 1;
    private volatile int plays = 0;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        name = "clip of " + data.length + " bytes";
        length = data.length;
    }

    public Sound(int freq, long duration) {
        name = "tone of " + freq + " Hz";
        length = duration;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public int getState() {
        return state;
    }

    /** Plays loop times over; 0 plays until stopped. */
    public void play(int loop) {
        if (3 == state) {
            return;
        }
        final int play = ++plays;
        final long end = length * loop;
        change(0);
        if (loop <= 0) {
            return;
        }
        new Thread() {
            public void run() {
                try { Thread.sleep(end); } catch (InterruptedException e) {}
                // A play that was stopped, or followed by another, does not end here.
                if (play == plays && 0 == state) {
                    change(1);
                }
            }
        }.start();
    }

    public void stop() {
        if (0 == state) {
            ++plays;
            change(1);
        }
    }

    public void release() {
        stop();
        change(3);
    }

    private void change(int newState) {
        state = newState;
        System.out.println("[sound] " + name + (0 == newState ? " playing" : 1 == newState ? " stopped" : " released"));
        if (null != listener) {
            listener.soundStateChanged(this, newState);
        }
    }
}
