package unnamed;

/**
 * The racers: units[0] is the player, the opponents follow in the order they take the places the
 * player leaves.
 */
public final class UnitInfoTable {
    public static final UnitInfoTable units[] = {
        new UnitInfoTable("You"),
        new UnitInfoTable("Max Blaze"),
        new UnitInfoTable("Viper"),
        new UnitInfoTable("Nova"),
        new UnitInfoTable("Jack Thunderbolt"),
        new UnitInfoTable("Rex"),
        new UnitInfoTable("Comet")
    };
    public String name;

    private UnitInfoTable(String n) {
        name = n;
    }
}
