/*
 * Plain stand-in for the phone's sound device (com.nokia.mid.sound), which no registry serves. It
 * makes no noise: it keeps the data it was given, and a played sound ends by itself after a time
 * taken from the data's length, or at once on stop(); at the end it tells its listener state 1.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 2;
    static final int ENDED = 1;

    private byte[] data;
    private int format;
    private SoundListener listener;
    /** Counts the plays, so a timer whose sound was stopped or replaced ends nothing. */
    private int playCount;
    private boolean playing;

    public Sound(byte[] data, int format) {
        init(data, format);
    }

    public void init(byte[] data, int format) {
        this.data = data;
        this.format = format;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    /** How long the data lasts: 10 ms a tone byte, or 8000 bytes a second of WAV. */
    long duration() {
        int length = data == null ? 0 : data.length;
        return format == FORMAT_WAV ? length / 8L : length * 10L;
    }

    public void play(int loops) {
        final int play;
        synchronized (this) {
            play = ++playCount;
            playing = true;
        }
        final long time = duration() * Math.max(1, loops);
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(time);
                } catch (InterruptedException e) {
                }
                end(play);
            }
        }.start();
    }

    public void stop() {
        end(playCount);
    }

    public void release() {
        stop();
        data = null;
    }

    private void end(int play) {
        synchronized (this) {
            if (!playing || play != playCount) {
                return;
            }
            playing = false;
        }
        if (listener != null) {
            listener.soundStateChanged(this, ENDED);
        }
    }
}
