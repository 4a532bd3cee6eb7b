package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;

public class ResponseHeadersTest {

    private static final HttpUrl URL = HttpUrl.get("https://shop.example/cart");

    private static Response response(String method, int code, String... headers) {
        Request request = new Request.Builder().url(URL).method(method, null).build();
        return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code)
                .message("").headers(Headers.of(headers)).build();
    }

    /** A jar that keeps what it is given. */
    private static final class KeepingJar implements CookieJar {
        final List<Cookie> saved = new ArrayList<>();

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            saved.addAll(cookies);
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            return saved;
        }
    }

    @Test
    public void contentLengthReadsTheHeaderOrGivesMinusOne() {
        assertEquals(12, ResponseHeaders.contentLength(response("GET", 200, "Content-Length", "12")));
        assertEquals(-1, ResponseHeaders.contentLength(response("GET", 200)));
        assertEquals(-1, ResponseHeaders.contentLength(Headers.of("Content-Length", "twelve")));
    }

    @Test
    public void hasBodyFollowsMethodCodeAndHeaders() {
        assertFalse(ResponseHeaders.hasBody(response("HEAD", 200, "Content-Length", "5")));
        assertTrue(ResponseHeaders.hasBody(response("GET", 200)));
        assertFalse(ResponseHeaders.hasBody(response("GET", 204)));
        assertFalse(ResponseHeaders.hasBody(response("GET", 304)));
        assertTrue(ResponseHeaders.hasBody(response("GET", 204, "Content-Length", "3")));
        assertTrue(ResponseHeaders.hasBody(response("GET", 304, "Transfer-Encoding", "chunked")));
    }

    @Test
    public void dispatchHandsCookiesToTheJar() {
        KeepingJar jar = new KeepingJar();
        ResponseHeaders.dispatch(jar, URL, Headers.of("Set-Cookie", "id=42; Path=/"));
        assertEquals(1, jar.saved.size());
        assertEquals("42", jar.saved.get(0).value());

        KeepingJar none = new KeepingJar();
        ResponseHeaders.dispatch(none, URL, Headers.of("Content-Length", "0"));
        assertTrue(none.saved.isEmpty());
        // NO_COOKIES is skipped before any parsing: a null URL would fail it.
        ResponseHeaders.dispatch(CookieJar.NO_COOKIES, null, Headers.of("Set-Cookie", "id=42"));
    }

    @Test
    public void skipsFindTheNextPositionOrTheEnd() {
        assertEquals(3, ResponseHeaders.skipUntilAny("abc=d,e", 0, ",="));
        assertEquals(7, ResponseHeaders.skipUntilAny("abcdefg", 2, ",="));
        assertEquals(9, ResponseHeaders.skipUntilAny("abc", 9, ",="));
        assertEquals(3, ResponseHeaders.skipWhitespace("a \tb", 1));
        assertEquals(4, ResponseHeaders.skipWhitespace("a \t ", 1));
    }

    @Test
    public void parseIntOrDefaultClampsOrFallsBack() {
        assertEquals(42, ResponseHeaders.parseIntOrDefault("42", 7));
        assertEquals(0, ResponseHeaders.parseIntOrDefault("-3", 7));
        assertEquals(Integer.MAX_VALUE, ResponseHeaders.parseIntOrDefault("9999999999", 7));
        assertEquals(7, ResponseHeaders.parseIntOrDefault("many", 7));
    }
}
