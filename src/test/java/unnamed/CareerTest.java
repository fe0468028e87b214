/*
 * Drives career mode through its screens with Game's key presses, then checks Progress and the
 * race state. newCareer clears the session and waits on the slot screen (132). raceRound runs from
 * there through the racing line (162), the race, results (302) and standings (312), and uses
 * finishRace to set the player's place. All tests share one running game and its Progress, so each
 * begins from newCareer or Game.mainMenu.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Careers: the slot list, upgrades, the racing line, career races, standings and credits. */
public class CareerTest {
    /** Opens Play, Career from the main menu. */
    static void openCareer() throws Exception {
        Game.mainMenu(true, true);
        Game.choose("Play");
        Game.choose("Career");
    }

    /** Starts a new career from the main menu and waits on its slot screen. */
    static Progress newCareer() throws Exception {
        Game.get();
        // With the session cleared, Career offers only New career, and fire starts it without a
        // question.
        Game.state.progress.clearSession();
        openCareer();
        Game.fire();
        Game.waitScreen(132);
        return Game.state.progress;
    }

    /** Finishes the race of the race screen in the place given. */
    static void finishRace(int place) {
        Game.waitScreen(106);
        // Each up press moves the player one place forward: going from 7th to 4th takes three
        // presses, and staying 7th takes none.
        for (int p = Game.canvas.raceState.place; p > place; p--) {
            Game.up();
        }
        assertEquals(place, Game.canvas.raceState.place);
        Game.step(20);
        Game.fire();
    }

    /** Races the round of the slot screen in the place given, through results and standings. */
    static void raceRound(int place) {
        Game.choose("Car set-up");
        Game.waitScreen(162);
        Game.fire();
        finishRace(place);
        Game.waitScreen(302);
        Game.leftSoft();
        Game.waitScreen(312);
        Game.leftSoft();
    }

    @Test
    public void withoutASaveCareerOffersOnlyNewAndStartsAtOnce() throws Exception {
        Game.get();
        Game.state.progress.clearSession();
        openCareer();
        assertEquals(1, Game.current().childCount());
        assertEquals("New career", Game.highlighted());
        Game.fire();
        Game.waitScreen(132);
        Progress p = Game.state.progress;
        assertTrue(p.hasCareer());
        assertEquals(0, p.round);
        // choice 1 marks a career race, and a new career starts on track 0.
        assertEquals(1, Game.canvas.raceState.choice);
        assertEquals(0, Game.canvas.raceState.track);
        assertEquals("Car set-up", Game.highlighted());
        Game.back();
        Game.waitScreen(22);
        // With a career saved, the menu holds Continue and New career.
        assertEquals(2, Game.current().childCount());
    }

    @Test
    public void newCareerOverASaveAsksFirst() throws Exception {
        Progress p = newCareer();
        p.round = 3;
        openCareer();
        assertEquals("Continue", Game.highlighted());
        Game.choose("New career");
        // Screen 402 asks before the saved career is replaced: back declines and keeps round 3,
        // and left soft accepts and resets it to 0.
        Game.waitScreen(402);
        Game.back();
        Game.waitScreen(22);
        assertEquals(3, p.round);
        assertEquals("New career", Game.highlighted());
        Game.fire();
        Game.waitScreen(402);
        Game.leftSoft();
        Game.waitScreen(132);
        assertEquals(0, p.round);
        assertEquals("Car set-up", Game.highlighted());
    }

    @Test
    public void slotEntriesOpenUpgradesChallengesAndRacingLine() throws Exception {
        newCareer();
        Game.choose("Upgrades");
        Game.waitScreen(142);
        Game.back();
        Game.waitScreen(132);
        Game.choose("Challenges");
        Game.waitScreen(152);
        assertEquals(1, Game.current().childCount());
        assertEquals("Night run", Game.highlighted());
        Game.back();
        Game.waitScreen(132);
        Game.choose("Car set-up");
        Game.waitScreen(162);
    }

    @Test
    public void upgradesBuyWithinThePointsKeepOnSaveAndDiscardOnBack() throws Exception {
        Progress p = newCareer();
        // Upgrade 4 holds the points to spend, 3 here; upgrade 2 is set to 20 and is still 20
        // after the save.
        p.setUpgrade(4, 3);
        p.setUpgrade(2, 20);
        Game.choose("Upgrades");
        Game.waitScreen(142);
        Game.fire();
        assertEquals(2, Game.canvas.menu.upgradePoints);
        // Back drops the purchase: upgrade 4 is still 3 and upgrade 0 is still 0.
        Game.back();
        Game.waitScreen(132);
        assertEquals(3, p.getUpgrade(4));
        assertEquals(0, p.getUpgrade(0));
        Game.choose("Upgrades");
        Game.waitScreen(142);
        Game.fire();
        Game.fire();
        // Three fires on the first entry spend two points, from 3 down to 1, and upgrade 0 is
        // saved at 2.
        Game.fire();
        assertEquals(1, Game.canvas.menu.upgradePoints);
        Game.down();
        Game.down();
        // Fires on the third and fourth entries leave the points at 1.
        Game.fire();
        assertEquals(1, Game.canvas.menu.upgradePoints);
        Game.down();
        Game.fire();
        assertEquals(1, Game.canvas.menu.upgradePoints);
        Game.leftSoft();
        Game.waitScreen(132);
        assertEquals(2, p.getUpgrade(0));
        assertEquals(20, p.getUpgrade(2));
        assertEquals(0, p.getUpgrade(3));
        assertEquals(1, p.getUpgrade(4));
    }

    @Test
    public void racingLineStepsWithWrapAndStartsTheRace() throws Exception {
        newCareer();
        Game.choose("Car set-up");
        Game.waitScreen(162);
        GameCanvas.Cursor cursor = Game.canvas.cursorPos;
        assertEquals(0, cursor.col);
        assertEquals(1, cursor.row);
        // Up and down step the column between 0 and 1 with wrap: two downs return to 0, and up
        // from 0 gives 1.
        Game.down();
        Game.down();
        assertEquals(0, cursor.col);
        Game.up();
        assertEquals(1, cursor.col);
        // After left, they step the row over 0 to 2 with wrap: from 1, two downs reach 0, and up
        // from 0 gives 2.
        Game.left();
        Game.down();
        Game.down();
        assertEquals(0, cursor.row);
        Game.up();
        assertEquals(2, cursor.row);
        Game.fire();
        Game.waitScreen(105);
        assertEquals(0, Game.canvas.trackIndex);
        // The race starts the player 7th, last of the seven racers, so finishRace presses nothing.
        finishRace(7);
        Game.waitScreen(302);
    }

    @Test
    public void careerRaceGivesResultsStandingsAndTheNextRoundAndIsSaved() throws Exception {
        Progress p = newCareer();
        int pointsWon = p.totalPoints();
        // A blank record for track 0 makes bestTime(0) come from this race alone.
        p.records[0] = new Progress.Record();
        raceRound(4);
        Game.waitScreen(132);
        assertEquals(1, p.round);
        assertEquals(1, Game.canvas.raceState.track);
        // In RacerTable order, racers 1 to 3 take the places ahead of the player and racer 4 takes
        // 5th; the points fit seven minus the place: 6, 4, 3 and 2.
        assertEquals(3, p.scores[0]);
        assertEquals(6, p.scores[1]);
        assertEquals(4, p.scores[3]);
        assertEquals(2, p.scores[4]);
        assertEquals(pointsWon + 3, p.totalPoints());
        assertEquals(3, p.getUpgrade(4));
        assertFalse(p.isCleared(0));
        assertTrue(p.bestTime(0) >= 1000 && p.bestTime(0) < 5000);
        // A fresh Progress reads the career and records back from storage, so what was saved is
        // checked.
        Progress saved = new Progress();
        saved.loadCareer();
        saved.loadRecords();
        assertTrue(saved.hasCareer());
        assertEquals(1, saved.round);
        assertEquals(3, saved.scores[0]);
        assertEquals(p.totalPoints(), saved.totalPoints());
        assertEquals(p.bestTime(0), saved.bestTime(0));
    }

    @Test
    public void aLeftChallengeDoesNotTakeThePlaceOfTheNextCareerRace() throws Exception {
        Progress p = newCareer();
        Game.mainMenu(true, true);
        Game.choose("Play");
        Game.choose("Challenges");
        Game.choose("Last car out");
        Game.waitScreen(106);
        ChallengeTest.openPopup();
        ChallengeTest.popup("Leave race", true);
        Game.waitScreen(22);
        Game.choose("Career");
        Game.choose("Continue");
        Game.waitScreen(132);
        // Continue still offers track 0, the career's next race, and winning it counts: round 1
        // and 6 points.
        assertEquals(0, Game.canvas.raceState.track);
        raceRound(1);
        Game.waitScreen(132);
        assertEquals(1, p.round);
        assertEquals(6, p.scores[0]);
    }

    @Test
    public void winningTheLastRoundShowsCreditsAndStartsTheNextSeason() throws Exception {
        Progress p = newCareer();
        // Round 14 with currentLevel 14 puts the career on its last round; screen 131 leads on to
        // the slot screen.
        p.round = 14;
        p.currentLevel = 14;
        Game.canvas.setScreen(131);
        Game.waitScreen(132);
        raceRound(1);
        // The credits (321) lead into the next season: round 0, difficulty 1, level 14 cleared and
        // two levels unlocked.
        Game.waitScreen(321);
        Game.fire();
        Game.waitScreen(132);
        assertEquals(0, p.round);
        assertEquals(1, p.difficulty);
        assertTrue(p.isCleared(14));
        assertEquals(2, p.unlockedLevels.length);
        // A challenge after the last round ends on the slot screen, not on the credits again.
        Game.choose("Challenges");
        Game.waitScreen(152);
        Game.fire();
        finishRace(1);
        Game.waitScreen(302);
        Game.leftSoft();
        Game.waitScreen(312);
        Game.leftSoft();
        Game.waitScreen(132);
    }
}
