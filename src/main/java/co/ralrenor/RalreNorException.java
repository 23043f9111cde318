package co.ralrenor;

/**
 * Unchecked, so builder and scanning methods throw it without declaring it.
 */
public class RalreNorException extends RuntimeException {
    /**
     * Stays -1 unless the two-argument constructor sets a code. The Throwable constructor keeps
     * -1.
     */
    private int errorCode = ErrorCodes.UNKNOWN_ERROR;

    /**
     * Create a new exception with the given message
     *
     * @param message The error message
     */
    public RalreNorException(String message) {
        super(message);
    }

    /**
     * Create a new exception with the given message and error code
     *
     * @param message   The error message
     * @param errorCode The error code
     */
    public RalreNorException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public RalreNorException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public int getErrorCode() {
        return errorCode;
    }

    class ErrorCodes {
        public static final int UNKNOWN_ERROR = -1;
        /**
         * Matches the 403 that RalreNor reports on failed authentication.
         */
        public static final int AUTH_ERROR = 403;
    }
}
