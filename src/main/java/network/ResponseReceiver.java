package network;

/**
 * What a ResponseCallback hands the caller when a call ends: whether a successful response
 * arrived, and the callback that holds its body.
 */
public final class ResponseReceiver {
    private final ResponseCallback resultCallback;
    private final boolean valid;

    ResponseReceiver(ResponseCallback resultCallback, boolean valid) {
        this.resultCallback = resultCallback;
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }

    public ResponseCallback getResultCallback() {
        return resultCallback;
    }
}
