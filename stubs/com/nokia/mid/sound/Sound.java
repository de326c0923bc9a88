/*
 * Stand-in for the phone's Nokia UI API, which no registry serves: only the members QuizCanvas
 * calls. WAV data is handed to the MIDP media Manager; tone data stays silent.
 */
package com.nokia.mid.sound;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One sound, made from its data and a format: 1 tone, 5 WAV.
 */
public class Sound {
    private Player player;

    public Sound(byte[] data, int format) {
        if (format == 5) {
            try {
                player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            } catch (Throwable e) {
                // No audio line on this machine: the sound stays silent.
                player = null;
            }
        }
    }

    // A loop count of 0 repeats the sound until it is stopped.
    public void play(int loops) {
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.setMediaTime(0);
            if (loops == 0) {
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Throwable e) {
        }
    }

    public void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Throwable e) {
        }
    }
}
