package kd.epm.eb.common.utils.excelImport;

/**
 * Reading the cells of a spreadsheet row that has been read into text cells.
 */
public class POIUtils {

    private POIUtils() {
    }

    /**
     * The cell at {@code index} as trimmed text; null when the row is shorter or the cell is blank.
     */
    public static String getStringValue(String[] row, int index) {
        // An out-of-range index, negative ones included, gives null rather than an exception.
        if (row == null || index < 0 || index >= row.length || row[index] == null) {
            return null;
        }
        String value = row[index].trim();
        // Whitespace-only cells read as null, the same as missing ones.
        return value.isEmpty() ? null : value;
    }
}
