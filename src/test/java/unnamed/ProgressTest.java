/*
 * Builds race results with the canvas's setupRace and records them in a fresh Progress, then
 * checks points, best times, cleared tracks, owned extras and career unlocks. Game.get comes first
 * in each test so the canvas exists. race overwrites place and time on the canvas's single
 * RaceState, so each result has to be recorded before race is called again.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules by which a race's result is kept in the save. */
public class ProgressTest {
    private static RaceState race(int choice, int stage, int track, int opponents, int place,
            int time) {
        // Laps are always 3 and the last argument always 0; only choice, stage, track, opponents,
        // place and time vary.
        Game.canvas.setupRace(choice, stage, track, 3, opponents, 0);
        RaceState b = Game.canvas.raceState;
        b.place = place;
        b.time = time;
        return b;
    }

    @Test
    public void quickRaceKeepsPointsBestTimeAndWinsButNoStandings() throws Exception {
        Game.get();
        Progress p = new Progress();
        // Second place against three opponents is worth 2 points and leaves the track uncleared.
        p.record(race(2, 0, 5, 3, 2, 40000));
        assertEquals(2, p.totalPoints());
        assertEquals(2, p.getUpgrade(4));
        assertEquals(40000, p.bestTime(5));
        assertFalse(p.isCleared(5));
        assertEquals(0, p.scores[0]);
        assertEquals(0, p.round);
        // A slower time keeps the older best, but a win clears the track.
        p.record(race(2, 1, 5, 3, 1, 45000));
        assertEquals(40000, p.bestTime(5));
        assertTrue(p.isCleared(5));
        // A win against three opponents added 3 and a win with none adds 0, for 2 + 3 + 0 = 5.
        // Quick races unlock no more than the one level a new Progress starts with.
        p.record(race(2, 3, 5, 0, 1, 30000));
        assertEquals(30000, p.bestTime(5));
        assertEquals(5, p.totalPoints());
        assertEquals(1, p.unlockedLevels.length);
    }

    @Test
    public void extrasAreOwnedOnceThePointsReachTheirPrice() throws Exception {
        Game.get();
        Progress p = new Progress();
        p.record(race(2, 0, 0, 6, 1, 1000));
        // 9 points own no extra and 10 own the first one, so its price lies above 9 and at most
        // 10.
        p.record(race(2, 0, 0, 3, 1, 1000));
        assertEquals(9, p.totalPoints());
        assertEquals(0, p.ownedCount());
        p.record(race(2, 0, 0, 1, 1, 1000));
        assertEquals(10, p.totalPoints());
        assertEquals(1, p.ownedCount());
        assertEquals(1, p.owned[0]);
        assertEquals(0, p.owned[1]);
    }

    @Test
    public void careerWinsUnlockTheChallengesInTurnAndChallengesKeepNothing() throws Exception {
        Game.get();
        Progress p = new Progress();
        p.startNewGame();
        // A stage 4 career race earns no points, no round and no clear.
        p.record(race(1, 4, 0, 6, 1, 1000));
        assertEquals(0, p.totalPoints());
        assertEquals(0, p.round);
        assertFalse(p.isCleared(0));
        // Second place unlocks nothing new.
        p.record(race(1, 0, 0, 6, 2, 1000));
        assertEquals(1, p.unlockedLevels.length);
        // Five wins on tracks 1 to 5 bring five unlocked levels, the last being 64, round 6, and
        // seven rounds reached.
        for (int i = 0; i < 5; i++) {
            p.record(race(1, 0, i + 1, 6, 1, 1000));
        }
        assertEquals(5, p.unlockedLevels.length);
        assertEquals(64, p.unlockedLevels[4]);
        assertEquals(6, p.round);
        assertEquals(p.round, p.currentLevel);
        assertEquals(7, p.roundsReached());
    }
}
