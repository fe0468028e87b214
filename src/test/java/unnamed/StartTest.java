/*
 * Restarts the game and follows start-up: screen 2 lasts past 40 frames with the pixel at (2,2) of
 * the given colour, screen 5's left soft key turns vibration on, loading reaches 100, and fire
 * opens menu 22, which plays sfxMove.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsThroughLogoQuestionAndLoadingToTheTitleAndMainMenu() throws Exception {
        GameCanvas c = Game.restart();
        Game.step(1);
        assertEquals(2, c.screenId);
        Game.step(40);
        assertEquals(2, c.screenId);
        int pixel[] = new int[1];
        Game.screen.getRGB(pixel, 0, 1, 2, 2, 1, 1);
        assertEquals(0x700a31, pixel[0] & 0xffffff);
        Game.waitScreen(5);
        Game.leftSoft();
        assertTrue(GameCanvas.isVibrateOn());
        Game.waitScreen(12);
        assertEquals(100, Game.state.loadProgress);
        Game.fire();
        Game.waitScreen(22);
        assertEquals(GameState.sfxMove, GameState.sound.track);
    }
}
