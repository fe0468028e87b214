package unnamed;

public final class BattleFormula {
    /**
     * The price of the next level of the upgrade, or 0 once it is at the top of its table.
     */
    public static int skillCost(int skill, int level) {
        int table[] = LevelTable.skillTables[skill];
        return level < table.length ? table[level] : 0;
    }
}
