package net.velberio;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import network.ResponseCallback;
import network.ResponseReceiver;

/**
 * The app's callback for a service call: it waits for the receiver.
 */
public final class WaitingCallback extends ResponseCallback {

    private final CountDownLatch received = new CountDownLatch(1);
    private ResponseReceiver receiver;

    @Override
    public void onReceive(ResponseReceiver receiver) {
        this.receiver = receiver;
        received.countDown();
    }

    /** @return the receiver, once the call has ended */
    public ResponseReceiver await() throws InterruptedException {
        if (!received.await(30, TimeUnit.SECONDS)) {
            throw new IllegalStateException("the call did not end");
        }
        return receiver;
    }
}
