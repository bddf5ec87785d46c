/*
 * Stand-in for the Nokia UI API's com.nokia.mid.sound.Sound, which no package registry serves.
 * It is not Nokia's class: it holds only the members the game calls and makes no sound, since
 * the phone's tone player is a device this desktop build has not got.
 */
package com.nokia.mid.sound;

public class Sound {

    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }

    public void setGain(int gain) {
    }
}
