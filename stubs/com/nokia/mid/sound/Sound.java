// Stand-in for the handset's speaker (com.nokia.mid.sound), which no registry serves: it keeps its
// state and prints one line per play; it decodes nothing.
package com.nokia.mid.sound;

public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        state = SOUND_STOPPED;
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
        state = SOUND_PLAYING;
        System.out.println("Sound: " + data.length + " bytes");
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }
}
