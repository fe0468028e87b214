/*
 * Keeps the career, points, extras and track records in memory and writes them to the record store
 * after each change. record turns a finished race into points, extras, best times, standings and
 * unlocks, then saves. saveProgress serialises the fields into two records, and loadCareer and
 * loadRecords read each one back, keeping the defaults when a record is absent. Every int array is
 * stored with its length first, so an array read back has the saved length.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The save, in the record store "progress": record 1 holds the career, record 2 the points, the
 * extras owned and the track records.
 */
public final class Progress {
    /** A track's record: cleared once won, and the best time in thousandths of a second. */
    public static final class Record {
        public boolean cleared;
        /**
         * Integer.MAX_VALUE means no time yet, so any finished time beats it.
         */
        public int best = Integer.MAX_VALUE;
    }

    private static final String STORE = "progress";
    private boolean career;
    private int upgrades[] = new int[5];
    public int currentLevel;
    public int round;
    public int difficulty;
    /**
     * Ids of the unlocked challenges, starting at 60. Each career win adds the next id, up to five
     * ids.
     */
    public int unlockedLevels[] = {
        60
    };
    /**
     * One score per racer, indexed as in RacerTable; index 0 is the player.
     */
    public int scores[] = new int[RacerTable.racers.length];
    public Record records[] = new Record[15];
    public int owned[] = new int[18];
    private int pointsWon;

    public Progress() {
        for (int i = 0; i < records.length; i++) {
            records[i] = new Record();
        }
    }

    /** True while a career exists. */
    public boolean hasCareer() {
        return career;
    }

    public void startNewGame() {
        career = true;
        // A new career restarts rounds, upgrades, scores and unlocks, but keeps pointsWon, the
        // extras and the track records, and it is saved at once.
        currentLevel = 0;
        round = 0;
        difficulty = 0;
        upgrades = new int[5];
        scores = new int[RacerTable.racers.length];
        unlockedLevels = new int[]{
            60
        };
        saveProgress();
    }

    public void clearSession() {
        career = false;
        saveProgress();
    }

    /** Upgrades 0 to 3 are the levels, upgrade 4 the points to spend on them. */
    public int getUpgrade(int i) {
        return upgrades[i];
    }

    public void setUpgrade(int i, int v) {
        upgrades[i] = v;
    }

    public boolean isCleared(int track) {
        return records[track].cleared;
    }

    public int bestTime(int track) {
        return records[track].best;
    }

    /** The number of extras owned. */
    public int ownedCount() {
        int n = 0;
        for (int i = 0; i < owned.length; i++) {
            if (owned[i] != 0) {
                n++;
            }
        }
        return n;
    }

    /** The points ever won. */
    public int totalPoints() {
        return pointsWon;
    }

    /** The rounds of the career reached: all of them once a season has been completed. */
    public int roundsReached() {
        return difficulty > 0 ? LevelTable.laps.length : round + 1;
    }

    /**
     * Keeps the result of a race. Each racer gets (racers - place) points: the player takes its
     * place and the opponents take the others in order. A challenge keeps nothing.
     */
    public void record(RaceState b) {
        if (b.stage >= 4) {
            return;
        }
        // With 3 opponents and the player second, racers is 4, so the player adds 2 to the total
        // points and to the upgrade points.
        int racers = b.opponents + 1;
        pointsWon += racers - b.place;
        upgrades[4] += racers - b.place;
        // An extra is owned once the total reaches its price: with 120 points, the five priced 10
        // to 100 are owned. Nothing here takes an extra back.
        for (int i = 0; i < owned.length; i++) {
            if (pointsWon >= GameCanvas.extraPrices[i]) {
                owned[i] = 1;
            }
        }
        Record r = records[b.track];
        if (b.time < r.best) {
            r.best = b.time;
        }
        if (b.place == 1) {
            r.cleared = true;
        }
        if (b.choice == 1) {
            scores[0] += racers - b.place;
            int place = 1;
            // place skips the player's place. For second place out of 4, opponents 1, 2 and 3 take
            // places 1, 3 and 4, and get 3, 1 and 0 points.
            for (int u = 1; u < racers; u++) {
                if (place == b.place) {
                    place++;
                }
                scores[u] += racers - place;
                place++;
            }
            // A career win adds the next challenge id: after 60 comes 61, and so on up to 64.
            if (b.place == 1 && unlockedLevels.length < 5) {
                int more[] = new int[unlockedLevels.length + 1];
                System.arraycopy(unlockedLevels, 0, more, 0, unlockedLevels.length);
                more[unlockedLevels.length] = 60 + unlockedLevels.length;
                unlockedLevels = more;
            }
            round++;
            // After the 15th round the season wraps to round 0 and difficulty becomes 1, which
            // roundsReached reads as all rounds reached.
            if (round == LevelTable.laps.length) {
                round = 0;
                difficulty = 1;
            }
            currentLevel = round;
        }
        saveProgress();
    }

    public void save() {
        saveProgress();
    }

    public void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(career);
            writeInts(out, upgrades);
            out.writeInt(currentLevel);
            out.writeInt(round);
            out.writeInt(difficulty);
            writeInts(out, unlockedLevels);
            writeInts(out, scores);
            // Both records share one stream. The career bytes are taken, the buffer is emptied,
            // and the rest is written into it.
            byte first[] = bytes.toByteArray();
            bytes.reset();
            out.writeInt(pointsWon);
            writeInts(out, owned);
            for (int i = 0; i < records.length; i++) {
                out.writeBoolean(records[i].cleared);
                out.writeInt(records[i].best);
            }
            byte second[] = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            // In an empty store, addRecord gives ids 1 and 2 in this order, which setRecord and
            // read rely on later.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(first, 0, first.length);
                rs.addRecord(second, 0, second.length);
            } else {
                rs.setRecord(1, first, 0, first.length);
                rs.setRecord(2, second, 0, second.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("err:saveProgress(" + e + ")");
        }
    }

    /** Reads the career from the store, when it holds one. */
    public void loadCareer() {
        DataInputStream in = read(1);
        if (in == null) {
            return;
        }
        try {
            // Fields are read in the order saveProgress writes them; changing one order without
            // the other misreads the save.
            career = in.readBoolean();
            upgrades = readInts(in);
            currentLevel = in.readInt();
            round = in.readInt();
            difficulty = in.readInt();
            unlockedLevels = readInts(in);
            scores = readInts(in);
        } catch (IOException e) {
            System.out.println("err:loadCareer(" + e + ")");
        }
    }

    /** Reads the points, the extras and the track records from the store, when it holds them. */
    public void loadRecords() {
        DataInputStream in = read(2);
        if (in == null) {
            return;
        }
        try {
            pointsWon = in.readInt();
            owned = readInts(in);
            for (int i = 0; i < records.length; i++) {
                records[i].cleared = in.readBoolean();
                records[i].best = in.readInt();
            }
        } catch (IOException e) {
            System.out.println("err:loadRecords(" + e + ")");
        }
    }

    private static DataInputStream read(int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            byte data[] = null;
            // A store with fewer records than id gives null, and the caller keeps its defaults.
            // Opening with create set to true makes an empty store when none exists.
            if (rs.getNumRecords() >= id) {
                data = rs.getRecord(id);
            }
            rs.closeRecordStore();
            return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
        } catch (RecordStoreException e) {
            return null;
        }
    }

    private static void writeInts(DataOutputStream out, int values[]) throws IOException {
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static int[] readInts(DataInputStream in) throws IOException {
        // The array takes the length stored in front of it.
        int values[] = new int[in.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }
}
