// Stand-in for the phone's Nokia sound API (com.nokia.mid.sound), which no registry serves. It
// drives no speaker: it only reports on standard output what the game starts and stops.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private final byte[] data;

    /**
     * The type argument is ignored here, whereas Nokia's class uses it to interpret the data.
     */
    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loops) {
        System.out.println("Sound: play " + data.length + " bytes, loops " + loops);
    }

    public void stop() {
        System.out.println("Sound: stop " + data.length + " bytes");
    }
}
