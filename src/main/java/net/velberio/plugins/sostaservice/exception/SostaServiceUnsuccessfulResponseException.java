package net.velberio.plugins.sostaservice.exception;

/**
 * A parking call had no successful answer, or the service answered that it failed.
 */
public class SostaServiceUnsuccessfulResponseException extends Exception {
    public SostaServiceUnsuccessfulResponseException() {
    }

    public SostaServiceUnsuccessfulResponseException(String message) {
        super(message);
    }
}
