/*
 * Stand-in for the Nokia UI API's com.nokia.mid.sound.Sound, which no package registry serves.
 * It is not Nokia's class: it holds only the members the game calls and makes no sound, since
 * the phone's tone player is a device this desktop build has not got. It keeps what it is given:
 * the gain, and whether it was last played or stopped.
 */
package com.nokia.mid.sound;

public class Sound {
    public int gain;
    public boolean playing;

    public Sound(byte[] data, int type) {
    }

    /**
     * Plays nothing, unlike Nokia's Sound. It only sets playing.
     */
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
