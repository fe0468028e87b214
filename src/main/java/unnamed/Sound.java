package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the tracks /snd/ID.wav, one at a time, while sound is on (GameCanvas.isSoundOn).
 */
public final class Sound {
    public Player player;

    /**
     * loops is the number of times to play the track; -1 plays it until stop.
     */
    public void play(int id, int loops) {
        if (!GameCanvas.isSoundOn()) {
            return;
        }
        stop();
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
