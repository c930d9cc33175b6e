/*
 * Stand-in for the Nokia UI API's Sound (the phone's speaker), which no registry serves: it keeps
 * its tune, gain and state and plays no audio.
 */
package com.nokia.mid.sound;

public class Sound {
    private final byte[] data;
    private int gain = 255;
    private boolean playing;

    /**
     * Ignores type, which the Nokia class uses to decode data as a tone sequence or WAV.
     */
    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }
}
