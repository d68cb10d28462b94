package kd.epm.eb.common.utils;

/**
 * Character helpers of the formula parsers.
 */
public class ParseUtils {

    /**
     * A full-width (SBC) character to its half-width (DBC) form: the ideographic space to a space,
     * U+FF01..U+FF5E to ASCII ('（' to '('); other characters stay.
     */
    public static char toDBC(char c) {
        if (c == '\u3000') {
            return ' ';
        }
        if (c >= '\uFF01' && c <= '\uFF5E') {
            // 0xFEE0 is the gap between the blocks: '！' U+FF01 minus 0xFEE0 is '!' U+0021.
            return (char) (c - 0xFEE0);
        }
        return c;
    }
}
