package app.error;

/**
 * Unchecked exception built from a detail message, a cause, or both, so callers need not declare
 * it.
 */
public final class AppException extends RuntimeException {

    public AppException(String detailMessage) {
        super(detailMessage);
    }

    public AppException(Throwable throwable) {
        super(throwable);
    }

    public AppException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
