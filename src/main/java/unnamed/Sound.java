package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the tracks /snd/ID.wav, one at a time, while sound is on (GameCanvas.isSoundOn).
 */
public final class Sound {
    /** The track last started, or -1 once stopped. */
    public int track = -1;
    private Player player;

    /**
     * loops is the number of times to play the track; -1 plays it until stop. Where the device
     * cannot play it, nothing is heard.
     */
    public void play(int id, int loops) {
        if (!GameCanvas.isSoundOn()) {
            return;
        }
        stop();
        track = id;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/snd/" + id + ".wav"),
                    "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    public void stop() {
        track = -1;
        if (player == null) {
            return;
        }
        try {
            player.close();
        } catch (Exception e) {
        }
        player = null;
    }
}
