package network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The callback a caller extends: it keeps the body text of the response and hands the caller a
 * receiver, valid only when a successful response arrived.
 */
public abstract class ResponseCallback implements Callback {

    private String body;

    /**
     * Called once the call has ended, with a response or a failure.
     * @param receiver the outcome of the call
     */
    public abstract void onReceive(ResponseReceiver receiver);

    public String getBody() {
        return body;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        onReceive(new ResponseReceiver(this, false));
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try (ResponseBody responseBody = response.body()) {
            body = responseBody.string();
        }
        onReceive(new ResponseReceiver(this, response.isSuccessful()));
    }
}
