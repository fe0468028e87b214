package unnamed;

/**
 * The racers: racers[0] is the player, the opponents follow in the order they take the places the
 * player leaves.
 */
public final class RacerTable {
    public static final RacerTable racers[] = {
        new RacerTable("You"),
        new RacerTable("Max Blaze"),
        new RacerTable("Viper"),
        new RacerTable("Nova"),
        new RacerTable("Jack Thunderbolt"),
        new RacerTable("Rex"),
        new RacerTable("Comet")
    };
    public String name;

    private RacerTable(String n) {
        name = n;
    }
}
