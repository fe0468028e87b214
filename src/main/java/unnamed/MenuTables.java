package unnamed;

/**
 * Text ids: the names and details of the 18 extras, and the region and name of
 * the 15 tracks.
 */
public final class MenuTables {
    public static final int nameIds[] = {
        230, 231, 232, 233, 234, 235, 236, 237, 238,
        239, 240, 241, 242, 243, 244, 245, 246, 247
    };
    public static final int detailIds[] = {
        250, 251, 252, 253, 254, 255, 256, 257, 258,
        259, 260, 261, 262, 263, 264, 265, 266, 267
    };
    public static final int trackRegionIds[] = {
        270, 271, 272, 273, 274, 275, 276, 277,
        278, 279, 280, 281, 282, 283, 284
    };
    public static final int trackNameIds[] = {
        290, 291, 292, 293, 294, 295, 296, 297,
        298, 299, 300, 301, 302, 303, 304
    };
}
