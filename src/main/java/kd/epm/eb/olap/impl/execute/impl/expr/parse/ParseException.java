package kd.epm.eb.olap.impl.execute.impl.expr.parse;

/**
 * A rule formula that cannot be parsed or does not pass its checks; the message is shown to the
 * user as it is.
 */
public class ParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
        // Unchecked, so it passes through the parse methods without being declared, up to the code
        // that shows the message.
        super(message);
    }
}
