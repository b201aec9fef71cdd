package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Stand-in for the phone's own Nokia sound API, which no registry serves. It hands the WAV bytes
 * on to the emulator's javax.microedition.media player; where the machine has no audio line the
 * clip stays silent and the game goes on.
 */
public class Sound {
    public static final int FORMAT_WAV = 1;

    private final byte[] data;
    private Player player;

    /**
     * This stub ignores the type and always plays the data as WAV; Nokia's Sound reads the data in
     * the format it is given.
     */
    public Sound(byte[] data, int type) {
        this.data = data;
    }

    /** 0 while the clip is playing, 1 otherwise. */
    public int getState() {
        return player != null && player.getState() == Player.STARTED ? 0 : 1;
    }

    /** The emulator's player closes itself at the end of a clip, so each play opens a new one. */
    public void play(int loops) {
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
        }
    }
}
