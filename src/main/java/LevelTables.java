/**
 * Constant lookup tables. ammoRegen, cooldownCut and critBonus each have five entries, one per
 * level under the five-level header, and ammoRegen[i][0] equals i.
 */
public final class LevelTables {

    // =========================================================================
    // TWO-VALUE ENTRIES
    // =========================================================================
    public static final int[][] wheelDamage =
        {
            { 41, 49 },
            { 52, 63 },
            { 71, 83 }
        };

    /**
     * Each row holds two values, and in every row the first is smaller than the second.
     */
    public static final int[][] weaponDamageRanges =
        {
            { 7, 16 },
            { 13, 27 },
            { 19, 33 }
        };

    /**
     * In the first four rows the first value exceeds the second by 2, while the last row reverses
     * the order. Code reading this table should not assume either column is the larger.
     */
    public static final int[][] talismanDamage =
        {
            { 10, 8 },
            { 17, 15 },
            { 24, 22 },
            { 31, 29 },
            { 28, 46 }
        };

    // =========================================================================
    // FIVE-LEVEL TABLES
    // =========================================================================
    public static final int[][] ammoRegen =
        {
            { 0 },
            { 1 },
            { 2 },
            { 3 },
            { 4 }
        };
    /**
     * Rises by 10 per level, from 10 at index 0 to 50 at index 4.
     */
    public static final int[] cooldownCut =
        {
            10,
            20,
            30,
            40,
            50
        };
    /**
     * Grows by steps of 2, 3, 3 and 4 across the five levels, from 2 to 14.
     */
    public static final int[] critBonus =
        {
            2,
            4,
            7,
            10,
            14
        };
}
