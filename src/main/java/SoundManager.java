/*
 * Singleton that loads short effect clips, generated tones and one music track through the Nokia
 * Sound API, and tracks which effect is current by its slot id. Callers request effects with
 * queueSound, which keeps only the lowest id asked for; playQueued then starts that clip unless
 * the current effect has a lower id. loadSounds must run first, since it fills the clip arrays.
 * The listener callback clears the current-effect state once that clip stops, so later requests
 * can play.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

public final class SoundManager implements SoundListener {
    private static SoundManager instance = new SoundManager();
    private boolean musicPlaying = false;
    private Sound currentSound;
    // 4096 marks that nothing is playing / nothing is queued; lower ids take priority
    private int playingId;
    private int queuedId;
    private Sound[] sfxClips = new Sound[14];
    private Sound[] toneClips;
    private Sound music;

    private SoundManager() {}

    public static SoundManager getInstance() {
        return instance;
    }

    public void reset() {
        this.playingId = 4096;
        this.queuedId = 4096;
        this.currentSound = null;
        this.musicPlaying = false;
    }

    public void loadSounds() {
        this.currentSound = null;
        this.playingId = 4096;
        this.queuedId = 4096;

        // Pack entries 0 to 9 go into fixed slots, so a sound id is a slot index; slots 0, 1, 11
        // and 12 stay null, and queueSound ignores them.
        this.sfxClips[5] = this.loadClip(0);
        this.sfxClips[10] = this.loadClip(1);
        this.sfxClips[3] = this.loadClip(2);
        this.sfxClips[8] = this.loadClip(3);
        this.sfxClips[9] = this.loadClip(4);
        this.sfxClips[4] = this.loadClip(5);
        this.sfxClips[7] = this.loadClip(6);
        this.sfxClips[2] = this.loadClip(7);
        this.sfxClips[6] = this.loadClip(8);
        this.sfxClips[13] = this.loadClip(9);
        if(null == this.toneClips) {
            this.toneClips = new Sound[10];
            int i = 0;

            try {
                while(i < 10) {
                    // Tones run 300 ms each and get lower with the index: i = 0 gives 468 + 350 =
                    // 818, i = 9 gives 468 + 35 = 503.
                    this.toneClips[i] = new Sound(468 + (10 - i) * 35, 300L);
                    this.toneClips[i].setSoundListener(this);
                    ++i;
                }
            }
            catch (Throwable e) {}
        }
    }

    public void releaseClips() {
        for(int i = 0; i < this.sfxClips.length; ++i) {
            if(null != this.sfxClips[i]) {
                try {
                    this.sfxClips[i].release();
                }
                catch (Throwable e) {}
            }

            this.sfxClips[i] = null;
        }
    }

    private Sound loadClip(int index) {
        Sound clip = null;
        try {
            byte[] sound = BDME2.gameScreen.readPackEntry(1, index);
            clip = new Sound(sound, 1);
            clip.setSoundListener(this);
        } catch (Throwable e) {}
        // Runs once per clip whether or not loading succeeded.
        BDME2.tickFrame();
        return clip;
    }

    public void playMusic(GameScreen gs) {
        if(!BDME2.soundOn) {
            return;
        }

        if(this.musicPlaying) {
            return;
        }

        try {
            // One music Sound is kept until stopMusic releases it, played or not.
            if (null == this.music)
                this.music = new Sound(BDME2.gameScreen.readPackEntry(2, 0), 1);
            // Spins until the freshly built Sound leaves the uninitialized state before playing
            // it.
            while(Sound.SOUND_UNINITIALIZED == this.music.getState()) {
                Thread.yield();
            }

            // When paused, musicPlaying stays false, so a later call plays the already loaded
            // track.
            if(!gs.paused) {
                this.music.play(1);
                this.musicPlaying = true;
            }
        } catch (Throwable e) {}
    }

    public void stopMusic() {
        if(!this.musicPlaying && null == this.music) {
            return;
        }
        if (null != this.music) {
            try {
                this.music.stop();
                this.music.release();
            } catch (Throwable e) {}
        }
        this.musicPlaying = false;
        this.music = null;
    }

    public synchronized void stopCurrent() {
        if(null != this.currentSound) {
            try {
                this.currentSound.stop();
            } catch (Exception e) {}
        }

        this.currentSound = null;
        this.playingId = 4096;
    }

    public void stopIfPlaying(int soundId) {
        if(this.playingId == soundId) {
            this.stopCurrent();
        }
    }

    public void playTone(int index) {
        if(!BDME2.soundOn) {
            return;
        }

        try {
            this.currentSound = this.toneClips[index];
            // Tones claim id 0, below every loadable effect id, so playQueued discards queued
            // effects until the tone stops.
            this.playingId = 0;
            this.toneClips[index].play(1);
        } catch (Exception e) {}
    }

    public void queueSound(int soundId) {
        if(!BDME2.soundOn) {
            return;
        }

        if(null == this.sfxClips[soundId]) {
            return;
        }

        // Example: queueing 7 and then 3 leaves 3; a following request for 9 is ignored.
        if(soundId > this.queuedId) {
            return;
        }

        this.queuedId = soundId;
    }

    public synchronized void playQueued() {
        if(!BDME2.soundOn) {
            return;
        }

        if(4096 == this.queuedId) {
            return;
        }

        // A queued effect that loses is dropped, not kept: with 5 playing, a queued 8 is cleared,
        // while a queued 3 stops 5 and plays; equal ids restart the clip.
        if(this.queuedId > this.playingId) {
            this.queuedId = 4096;
            return;
        }

        if(null != this.currentSound) {
            this.stopIfPlaying(this.playingId);
        }

        this.currentSound = this.sfxClips[this.queuedId];
        this.playingId = this.queuedId;
        this.queuedId = 4096;

        try {
            this.currentSound.play(1);
        } catch (Throwable e) {}
    }

    public synchronized void soundStateChanged(Sound sound, int state) {
        // Stop events from clips that are no longer current are ignored, so a replaced clip cannot
        // clear its successor's state.
        if(sound == this.currentSound && Sound.SOUND_STOPPED == state) {
            this.currentSound = null;
            this.playingId = 4096;
        }
    }
}
