package net.velberio.plugins.sostaservice.exception;

/**
 * The body of a parking answer is not the JSON that was expected.
 */
public class SostaServiceUnparsableResponceException extends Exception {
    public SostaServiceUnparsableResponceException(Throwable cause) {
        super(cause);
    }
}
