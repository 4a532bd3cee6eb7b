package common;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okio.ByteString;

public final class ResponseHeaders {
    private static final ByteString quoteChars = ByteString.encodeUtf8("\"\\");
    private static final ByteString headerSeparators = ByteString.encodeUtf8("\t ,=");

    public static long contentLength(Response response) {
        return contentLength(response.headers());
    }

    /**
     * Returns the Content-Length of {@code headers}, or -1 if unknown.
     */
    public static long contentLength(Headers headers) {
        // A header that is missing or not a valid long gives -1. Negative numbers pass through
        // unchanged.
        return parseLength(headers.get("Content-Length"));
    }

    private static long parseLength(String headerValue) {
        if (headerValue == null) {
            return -1;
        }
        try {
            return Long.parseLong(headerValue);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Saves the cookies found in {@code responseHeaders} for {@code url}, unless
     * {@code cookieHandler} is the no-op instance.
     */
    public static void dispatch(CookieJar cookieHandler, HttpUrl url,
                                Headers responseHeaders) {
        // The identity check against NO_COOKIES skips cookie parsing entirely.
        if (cookieHandler == CookieJar.NO_COOKIES) return;

        List<Cookie> cookies = Cookie.parseAll(url, responseHeaders);

        if (cookies.isEmpty()) return;

        cookieHandler.saveFromResponse(url, cookies);
    }
    /**
     * Returns true if {@code response} is permitted to have a response body.
     */
    public static boolean hasBody(Response response) {
        // HEAD requests never yield a body, regardless of the response headers.
        if (response.request().method().equals("HEAD")) {
            return false;
        }

        // Only 1xx, 204 and 304 fall through to the header checks. Every other code has a body.
        int responseCode = response.code();
        if ((responseCode < 100 || responseCode >= 200)
                && responseCode != 204
                && responseCode != 304) {
            return true;
        }

        // If the Content-Length or Transfer-Encoding headers disagree with the
        // response code, the
        // response is malformed. For best compatibility, we honor the headers.
        if (contentLength(response) != -1
                || "chunked".equalsIgnoreCase(response.header("Transfer-Encoding"))) {
            return true;
        }

        return false;
    }

    /**
     * Returns the next index in {@code input} at or after {@code pos} that contains a character from
     * {@code characters}. Returns the input length if none of the requested characters can be
     * found.
     */
    public static int skipUntilAny(String input, int pos, String characters) {
        int i = pos;
        // When pos is at or past the end, this returns pos, not the input length.
        for (; i < input.length(); i++) {
            if (characters.indexOf(input.charAt(i)) != -1) {
                return i;
            }
        }
        return i;
    }

    /**
     * Returns the index of the next character in {@code input} at or after {@code pos} that is
     * neither a space nor a tab.
     */
    public static int skipWhitespace(String input, int pos) {
        int i = pos;
        for (; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c != ' ' && c != '\t') {
                break;
            }
        }
        return i;
    }

    /**
     * Clamps the value into 0..Integer.MAX_VALUE. For example, "-3" gives 0 and "9999999999" gives
     * Integer.MAX_VALUE. Null, non-numeric text or a value outside the long range gives
     * defaultValue.
     */
    public static int parseIntOrDefault(String value, int defaultValue) {
        try {
            long parsedValue = Long.parseLong(value);
            if (parsedValue > Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
            if (parsedValue < 0) {
                return 0;
            }
            return (int) parsedValue;
        } catch (NumberFormatException e) {
        }
        return defaultValue;
    }
}
