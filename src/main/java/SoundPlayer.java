/*
 * Loads six sound clips from the resources "/0" to "/5" and plays them through a single Nokia
 * Sound object. A sound starts only when its priority beats the one playing. The class listens to
 * its own Sound, so a stop event returns it to idle with priority 0. Indices 0 to 2 are played as
 * tone data and 3 to 5 as WAV.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.InputStream;

public class SoundPlayer implements SoundListener {
    // 1 while idle, 0 while a sound is playing
    private volatile int playState = 1;
    private Sound player = null;
    private volatile int currentPriority = 0;
    static int SOUND_COUNT = 6;
    static byte[][] soundData = new byte[SoundPlayer.SOUND_COUNT][];
    /**
     * Exact byte sizes of the six resources; each clip is read into an array of this length.
     */
    int[] soundLengths = {73, 81, 52, 2096, 12044, 6152};
    /**
     * Priority per index; a higher value can interrupt a lower one.
     */
    byte[] soundPriorities = {1, 4, 4, 2, 2, 3};

    public void stopAndRelease() {
        player.stop();
        player.release();
    }

    /**
     * Only state 1 events from the current player reset the state, clearing the priority so any
     * sound may play next.
     */
    public void soundStateChanged(Sound s, int state) {
        if ((s == player) && (state == 1)) {
            setPlayState(1);
            currentPriority = 0;
        }
    }

    private synchronized void setPlayState(int state) {
        playState = state;
    }

    public void stopPlayback() {
        player.stop();
        currentPriority = 0;
    }

    boolean isReady() {
        return playState == 1;
    }

    /**
     * The new sound must have a strictly higher priority and sound must be enabled by option 0, so
     * an equal priority never interrupts. Example: sound 3 (priority 2) is dropped while sound 5
     * (priority 3) plays. Any failure is swallowed.
     */
    public void playSound(int index, int volume) {
        if ((soundPriorities[index] > currentPriority) && (Rabbitator.optionFlags[0])) {
            try {
                if (playState == 0) {
                    player.stop();
                }
                if (index < 3) {
                    player.init(soundData[index], Sound.FORMAT_TONE);
                }
                else {
                    player.init(soundData[index], Sound.FORMAT_WAV);
                }
                player.setSoundListener(this);
                player.play(1);
                setPlayState(0);
                currentPriority = soundPriorities[index];
            } catch (Exception e) {}
        }
    }

    public void playSoundFull(int index) {
        playSound(index, 255);
    }

    public void onTimedEvent(int player, long delta) {}

    /**
     * A failing resource ends the loop and leaves the later entries null.
     */
    public void loadSounds() {
        try {
            for (int index = 0; index < SOUND_COUNT; index++) {
                System.gc();
                InputStream stream = getClass().getResourceAsStream("/".concat(String.valueOf(index)));
                soundData[index] = new byte[soundLengths[index]];
                stream.read(soundData[index]);
                stream.close();
            }
        } catch (Exception ex) {}
    }

    /**
     * The sounds must be loaded first, because the player is created from clip 0.
     */
    public SoundPlayer() {
        loadSounds();
        this.player = new Sound(soundData[0], Sound.FORMAT_TONE);
        this.player.setSoundListener(this);
        this.currentPriority = 0;
    }
}
