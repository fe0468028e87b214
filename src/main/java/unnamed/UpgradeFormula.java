package unnamed;

public final class UpgradeFormula {
    /**
     * The price of the next level of the upgrade, or 0 once it is at the top of its table.
     */
    public static int upgradeCost(int upgrade, int level) {
        int table[] = LevelTable.upgradeTables[upgrade];
        return level < table.length ? table[level] : 0;
    }
}
