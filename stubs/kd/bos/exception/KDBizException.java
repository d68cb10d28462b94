package kd.bos.exception;

/** Stand-in for the application platform's business exception. */
public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(Throwable cause, String message) {
        super(message, cause);
    }
}
