public final class Tables {

    /**
     * Interface fields initialize in textual order, so menus must stay above rowCount, which
     * reads it.
     */
    static final int[][] menus = buildMenus();
    static final byte[][] pageStarts = {{0, 1, 2, 3, 4}, {0, 9, 12, 17, 22}, {0, 1, 2, 3, 4}, {0, 6, 8, 10, 14}, {0, 2, 6, 12, 18}, {0, 4, 6, 12, 18}, {0, 4, 8, 10, 16}};
    static final String[] unsupportedPlatforms = new String[0];
    static final byte[] monthDays = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    static final byte[] markA = {'%'};
    static final byte[] markB = {'#'};
    static final byte[] markC = {'*'};
    /**
     * Row 3 has seven entries, so this is 7.
     */
    static final byte rowCount = (byte) menus[3].length;

    /**
     * Returns 18 rows, and row 11 is empty. GameState.cursors takes its length from this table.
     */
    static int[][] buildMenus() {
        return new int[][]{
            {0, 1, 3, 2, 4},
            {5, 6, 7},
            {629, 641, 653, 665, 676, 687, 698, 139, 124},
            {125, 126, 127, 128, 129, 130, 131},
            {631, 633, 635, 637, 639},
            {643, 645, 647, 649, 651},
            {655, 657, 659, 661, 663},
            {666, 668, 670, 672, 674},
            {677, 679, 681, 683, 685},
            {688, 690, 692, 694, 696},
            {700, 702, 704, 706, 708},
            new int[0],
            {627, 62, 65, 63, 66, 64, 67, 68},
            {14, 1, 13},
            {14, 3, 13},
            {14, 11},
            {11, 12},
            {629, 641, 653, 665, 676, 687, 698},
        };
    }
}
