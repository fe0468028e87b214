package unnamed;

/**
 * One race: choice 1 career (a challenge too) or 2 quick race; stage 0 to 3 the quick race type,
 * 4 and up a challenge. place and time (thousandths of a second) are kept once it has been run.
 */
public final class RaceState {
    public int choice;
    public int stage;
    public int track;
    public int laps;
    public int opponents;
    public int difficulty;
    public int place;
    public int time;
    public boolean run;
}
