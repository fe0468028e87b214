package unnamed;

public final class LevelTable {
    /** Laps of each of the 15 tracks. */
    public static final int laps[] = {
        3, 3, 4, 3, 5, 4, 3, 4, 5, 3, 4, 5, 4, 5, 6
    };
    /** The highest best time shown, in thousandths of a second. */
    public static final int maxTime = 5999999;
    /** Points that the next level of each upgrade costs, by its current level. */
    public static final int upgradeTables[][] = {
        {1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10},
        {1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11},
        {2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11},
        {2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12}
    };
}
