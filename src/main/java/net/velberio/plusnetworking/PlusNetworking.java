/*
 * Sends signed JSON POST requests through OkHttp. Static setup fills the character tables and
 * decodes the content type for request bodies. Each constructor decodes two credential strings,
 * passes them to a CryptoHelper, draws one random request id and builds a client with optional
 * certificate pins. post picks a base URL by environment, adds decoded headers, signs the prefix,
 * request id and timestamp with the master key, and enqueues the call so the callback gets the
 * outcome. Every decodeString call reads the shared static tables under the DecoderState lock, so
 * initTables must have filled them first.
 */
package net.velberio.plusnetworking;

import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.util.UUID;

import net.velberio.plusnetworking.crypto.CryptoHelper;

import okhttp3.MediaType;
import lib.DecoderState;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public final class PlusNetworking {

    /**
     * Added to first to form the first character of every decoded string; set by initTables.
     */
    public static int charKey;
    /**
     * When not null, each character delta is read from this table; when null, decodeString reads
     * shortTable instead.
     */
    public static byte[] byteTable;
    /**
     * Added to every start value to turn it into a table index, so callers pass start as an offset
     * from this base.
     */
    public static int indexBase;
    /**
     * Added to each length argument to get the character count, and also to a count read from a
     * table.
     */
    public static int offset;
    public static short[] shortTable;
    private static int counterA = 1;

    private static final MediaType contentType;
    private static int counterB;

    static {
        // Must come first: decodeString reads charKey, offset, indexBase and byteTable, which keep
        // their default zero or null values until initTables assigns them.
        initTables();
        long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
        int i1 = (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1) + 1518478082;
        int i2 = View.resolveSizeAndState(0, 0, 0) + 29;
        short s = (short) (41 - TextUtils.indexOf("", '0', 0, 0));
        int i3 = (ViewConfiguration.getScrollBarSize() >> 8) - 1703635626;
        byte b = (byte) TextUtils.getOffsetAfter("", 0);
        Object[] _o = new Object[1];
        decodeString(i1, i2, s, i3, b, _o);
        // Parsed once here and reused as the media type of every request body built in post.
        contentType = MediaType.parse(((String) _o[0]).intern());
        int i = counterB + 69;
        counterA = i % 128;
    }

    // Rebuilds an obfuscated string from the tables and stores it in out[0].
    private static void decodeString(int start, int length, short shift, int first, byte mask, Object[] out) {
        String result;
        // The lock guards DecoderState's shared position, current, previous and count, which every
        // call overwrites; two threads decoding at once would otherwise interleave positions and
        // corrupt both results.
        synchronized (DecoderState.lock) {
            StringBuilder sb = new StringBuilder();
            // The count comes from length plus offset: with offset 2, a length of 5 gives 7
            // characters. Only a sum of exactly -1 means the count is stored in the table instead.
            int count = length + offset;
            boolean fromTable = count == -1;
            if (fromTable) {
                if (byteTable != null) {
                    // A stored count sits at the first index of the span, start plus indexBase,
                    // and is itself shifted by offset; the byte cast wraps the sum into the range
                    // -128 to 127.
                    count = (byte) (byteTable[indexBase + start] + offset);
                } else {
                    count = (short) (shortTable[indexBase + start] + offset);
                }
            }
            // A count of zero or less skips all reading and yields an empty string.
            if (count > 0) {
                // Reading runs backwards from the end of the span: with start plus indexBase at k
                // and a count of 3, position starts at k+1 and reads k+1 then k, which is count
                // minus 1 entries. With a stored count, every index moves up by one, so the stored
                // entry at k is never read as a character.
                DecoderState.position = start + count - 2 + indexBase + (fromTable ? 1 : 0);
                // The first character comes from first and charKey alone, not from the table,
                // which is why the loop below starts with count at 1.
                DecoderState.current = (char) (first + charKey);
                sb.append(DecoderState.current);
                DecoderState.previous = DecoderState.current;
                DecoderState.count = 1;
                while (DecoderState.count < count) {
                    if (byteTable != null) {
                        byte value = byteTable[DecoderState.position--];
                        // Each character is the previous one plus the entry after adding shift,
                        // wrapping to a byte, and XORing with mask. Deltas build on each other:
                        // previous 'a' (97) with entry 3, shift 0 and mask 0 gives 'd' (100), so
                        // one wrong entry changes every later character.
                        DecoderState.current = (char) (DecoderState.previous + ((byte) (value + shift) ^ mask));
                    } else {
                        short value = shortTable[DecoderState.position--];
                        DecoderState.current = (char) (DecoderState.previous + ((short) (value + shift) ^ mask));
                    }
                    sb.append(DecoderState.current);
                    DecoderState.previous = DecoderState.current;
                    DecoderState.count++;
                }
            }
            result = sb.toString();
        }
        // The result leaves through out[0] rather than a return value, and each caller casts it
        // back to String.
        out[0] = result;
    }

    /**
     * Built once per instance, so the pins chosen at construction apply to every call it makes.
     */
    private final OkHttpClient client;
    /**
     * Holds the decoded key and secret and supplies both the prefix and the sign method used in
     * post.
     */
    private final CryptoHelper signer;
    /**
     * Chooses the base URL in post; it is neither final nor private, so it can change between
     * calls.
     */
    protected Ambiente ambiente;
    private final String appKey;
    private final String appSecret;
    /**
     * Used only as the second argument to sign; the shown code never sends it in a header.
     */
    private final String masterKey;
    /**
     * One UUID per instance, reused by every request this object sends, so only the timestamp
     * varies the signed text from one call to the next.
     */
    private final String requestId;
    private final String appClient;

    /**
     * Passes null rules, so the client is built without a certificate pinner and relies on
     * OkHttp's default certificate checks.
     */
    public PlusNetworking(String masterKey, String appClient, Ambiente ambiente) {
        this(masterKey, appClient, ambiente, null);
    }

    public PlusNetworking(String masterKey, String appClient, Ambiente ambiente, CertificatePinningRule[] certificatePinningRules) {
        int i = 1518478113 - TextUtils.indexOf("", "", 0, 0);
        int i1 = (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 5;
        short s = (short) (-119 - TextUtils.lastIndexOf("", '0', 0));
        int i2 = View.MeasureSpec.getMode(0) - 1703635626;
        byte b = (byte) (ViewConfiguration.getEdgeSlop() >> 16);
        Object[] _o = new Object[1];
        decodeString(i, i1, s, i2, b, _o);
        appKey = ((String) _o[0]).intern();
        float scrollFriction = ViewConfiguration.getScrollFriction();
        int i3 = (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) + 1518478118;
        int i4 = 66 - TextUtils.lastIndexOf("", '0', 0);
        long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
        short s1 = (short) ((packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1) - 25);
        long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
        int i5 = -1703635632 - (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1);
        long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
        byte b1 = (byte) (1 - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1));
        Object[] _o2 = new Object[1];
        decodeString(i3, i4, s1, i5, b1, _o2);
        appSecret = ((String) _o2[0]).intern();
        this.masterKey = masterKey;
        this.appClient = appClient;
        this.ambiente = ambiente;
        this.requestId = UUID.randomUUID().toString();
        // Created only after both decoded credentials are assigned, since it takes them as
        // arguments.
        this.signer = new CryptoHelper(appKey, appSecret);
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // A null array skips pinning altogether; an empty array builds a pinner that holds no
        // pins, so no host is restricted.
        if (certificatePinningRules != null) {
            CertificatePinner.Builder pinsBuilder = new CertificatePinner.Builder();
            int length = certificatePinningRules.length;
            for (int index = 0; index < length; index++) {
                int i6 = counterB + 9;
                counterA = i6 % 128;
                CertificatePinningRule certificatePinningRule = certificatePinningRules[index];
                // Each rule adds its pins for one host pattern, and OkHttp accepts a certificate
                // that matches any pin listed for that host. A null element in the array throws
                // NullPointerException here.
                pinsBuilder.add(certificatePinningRule.hostPattern, certificatePinningRule.pins);
            }
            clientBuilder.certificatePinner(pinsBuilder.build());
            int i8 = counterA + 79;
            counterB = i8 % 128;
        }
        this.client = clientBuilder.build();
        int i10 = counterB + 1;
        counterA = i10 % 128;
        if (i10 % 2 == 0) {
            int i11 = 19 / 0;
        }
    }

    static void initTables() {
        charKey = 1703635723;
        offset = 2;
        byteTable = new byte[]{-31, -99, -56, -43, 14, -97, -27, -56, -41, -25, -49, -37, 25, -69, -93, -43, -46,
                -33, 17, -105, -43, -36, -53, -23, -44, -48, -45, -46, -42, -27, 118, -123, 97, 120, -121, 120, 26, 6,
                33, 25, 44, -14, 40, 10, 13, 95, -45, 69, 14, 3, 19, 87, 5, -5, 28, 22, 85, 16, -21, 85, 10, 14, -12,
                37, 23, 57, -6, 62, 25, 45, -12, 34, -8, 50, 38, 2, 24, 41, 11, 77, -34, 87, -20, 19, 30, 44, 42, -23,
                32, 63, 23, 47, 38, -40, 16, 102, -40, 14, 32, 74, -12, 64, 12, 17, 2, 43, 46, 103, -8, 65, 38, 67, 100,
                -26, 50, 58, 46, 51, 114, -20, 50, 63, 34, 119, -16, 51, 47, 51, 53, 108, -26, 50, 58, 46, 51, 114, -20,
                60, 108, -2, 34, 46, 55, 40, 70, 100, -17, 49, 64, 38, 60, 41, 55, 43, 52, 49, 40, 113, 49, 38, -8, 52,
                45, 49, 61, 110, -105, -102, -45, 100, -83, -110, -81, -48, 82, -98, -90, -102, -97, -34, 93, -97, -101,
                -97, -95, -40, 82, -98, -90, -102, -97, -34, 88, -88, -40, 106, -114, -102, -93, -108, -78, -48, 91,
                -99, -84, -110, -88, -107, -93, -105, -96, -99, -108, -35, -99, -110, 100, -96, -103, -99, -87, -86,
                -83, -96, -95, -51, 88, 90, -120, -118, 28, 105, 108, 84, 105, 98, -113, 126, -119, -98, 0, 0, 0, 0, 0,
                0, 0, 0, 0};
        indexBase = -1518478083;
    }

    /**
     * Returns before any response arrives; the outcome reaches callback instead. body must not be
     * null, since its toString text becomes the request body.
     */
    public final void post(String path, JSONObject body, Callback callback) {
        Request.Builder requestBuilder = new Request.Builder();
        StringBuilder sb = new StringBuilder();
        float minVolume = AudioTrack.getMinVolume();
        int i1 = 1518478187 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1);
        int i2 = 60 - (android.os.Process.getThreadPriority(0) + 20 >> 6);
        float scrollFriction = ViewConfiguration.getScrollFriction();
        short s1 = (short) ((scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) - 50);
        int i3 = (ViewConfiguration.getKeyRepeatDelay() >> 16) - 1703635619;
        byte b = (byte) TextUtils.indexOf("", "");
        Object[] _o = new Object[1];
        decodeString(i1, i2, s1, i3, b, _o);
        // Test and Stage both keep this first decoded URL; Stage only updates a counter before
        // leaving the switch.
        String baseUrl = ((String) _o[0]).intern();
        // A null ambiente makes this enum switch throw NullPointerException before any request is
        // built.
        switch (this.ambiente) {
            case Test:
                break;
            case Stage: {
                int i4 = counterA + 117;
                counterB = i4 % 128;
                break;
            }
            // Prod replaces the base URL with a second, separately decoded string.
            case Prod: {
                int i4 = counterA + 117;
                counterB = i4 % 128;
                int i6 = counterB + 85;
                counterA = i6 % 128;
                int i10 = KeyEvent.keyCodeFromString("") + 1518478248;
                int i11 = 103 - AndroidCharacter.getMirror('0');
                short s3 = (short) (99 - (android.os.Process.myPid() >> 22));
                int i12 = View.MeasureSpec.getMode(0) - 1703635619;
                long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                byte b1 = (byte) (1 - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1));
                Object[] _o1 = new Object[1];
                decodeString(i10, i11, s3, i12, b1, _o1);
                baseUrl = ((String) _o1[0]).intern();
                break;
            }
            default: {
                int i4 = counterA + 117;
                counterB = i4 % 128;
                int i6 = counterB + 85;
                counterA = i6 % 128;
                int i8 = counterA + 5;
                counterB = i8 % 128;
                if (i8 % 2 != 0) {
                    Object obj = null;
                    obj.hashCode();
                }
                int i9 = counterB + 93;
                counterA = i9 % 128;
                // An empty base makes the request URL the path alone, and Request.Builder.url
                // rejects it unless path is a full http or https URL.
                baseUrl = "";
                break;
            }
        }
        // Base and path are joined with no separator, so one of them must supply the slash between
        // the host and the path.
        Request.Builder withUrl = requestBuilder.url(sb.append(baseUrl).append(path).toString());
        float scrollFriction1 = ViewConfiguration.getScrollFriction();
        int i4 = (scrollFriction1 > 0.0F ? 1 : scrollFriction1 == 0.0F ? 0 : -1) + 1518478303;
        int i5 = 4 - TextUtils.indexOf("", "");
        float minVolume1 = AudioTrack.getMinVolume();
        short s3 = (short) (92 - (minVolume1 > 0.0F ? 1 : minVolume1 == 0.0F ? 0 : -1));
        long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
        int i6 = -1703635656 - (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1);
        byte b1 = (byte) (ViewConfiguration.getJumpTapTimeout() >> 16);
        Object[] _o1 = new Object[1];
        decodeString(i4, i5, s3, i6, b1, _o1);
        // The caller's app client is sent unchanged as a header value. A null one is passed on as
        // is.
        Request.Builder withAppClient = withUrl.header(((String) _o1[0]).intern(), this.appClient);
        int i7 = 1518478309 - View.resolveSizeAndState(0, 0, 0);
        int i8 = 10 - TextUtils.indexOf("", "", 0);
        short s4 = (short) (TextUtils.indexOf("", "") - 99);
        int i9 = (android.os.Process.getThreadPriority(0) + 20 >> 6) - 1703635656;
        byte b2 = (byte) (ViewConfiguration.getWindowTouchSlop() >> 8);
        Object[] _o2 = new Object[1];
        decodeString(i7, i8, s4, i9, b2, _o2);
        // Header names and their fixed value are decoded one by one; header() replaces any earlier
        // value stored under the same name.
        String headerName = ((String) _o2[0]).intern();
        int i10 = KeyEvent.normalizeMetaState(0) + 1518478083;
        long uptimeMillis = SystemClock.uptimeMillis();
        int i11 = (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) + 28;
        short s6 = (short) (42 - View.combineMeasuredStates(0, 0));
        int i12 = View.MeasureSpec.getMode(0) - 1703635626;
        long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
        byte b3 = (byte) ((elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) - 1);
        Object[] _o3 = new Object[1];
        decodeString(i10, i11, s6, i12, b3, _o3);
        Request.Builder withHeaders = withAppClient.header(headerName, ((String) _o3[0]).intern());
        // Milliseconds since the epoch as decimal text; the same string goes into both the header
        // value and the signed text, so the two always match.
        String timestamp = "" + System.currentTimeMillis();
        int i13 = View.MeasureSpec.getSize(0) + 1518478320;
        int i14 = (ViewConfiguration.getMaximumFlingVelocity() >> 16) - 1;
        short s8 = (short) (KeyEvent.getDeadChar(0, 0) + 80);
        int i15 = View.MeasureSpec.makeMeasureSpec(0, 0) - 1703635631;
        byte b5 = (byte) (ViewConfiguration.getEdgeSlop() >> 16);
        Object[] _o4 = new Object[1];
        decodeString(i13, i14, s8, i15, b5, _o4);
        String s9 = ((String) _o4[0]).intern();
        int i16 = 1518478320 - Drawable.resolveOpacity(0, 0);
        int i17 = TextUtils.getCapsMode("", 0, 0) - 1;
        short s10 = (short) (80 - TextUtils.indexOf("", ""));
        long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
        int i18 = (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1) - 1703635632;
        long elapsedCpuTime1 = android.os.Process.getElapsedCpuTime();
        byte b6 = (byte) ((elapsedCpuTime1 < 0L ? -1 : elapsedCpuTime1 == 0L ? 0 : 1) - 1);
        Object[] _o5 = new Object[1];
        decodeString(i16, i17, s10, i18, b6, _o5);
        String s11 = ((String) _o5[0]).intern();
        int i19 = android.os.Process.getGidForName("") + 1518478321;
        int i20 = -1 - (android.os.Process.myPid() >> 22);
        short s12 = (short) ((ViewConfiguration.getKeyRepeatDelay() >> 16) + 80);
        long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
        int i21 = -1703635630 - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1);
        byte b7 = (byte) (TextUtils.indexOf("", '0', 0, 0) + 1);
        Object[] _o6 = new Object[1];
        decodeString(i19, i20, s12, i21, b7, _o6);
        // Decoded separators sit between the prefix, the request id and the timestamp here, while
        // the signed text below joins the same parts directly.
        String headerValue = signer.prefix + s9 + requestId + s11 + timestamp + ((String) _o6[0]).intern();
        // The signature covers the prefix, request id and timestamp concatenated without
        // separators, with the master key as the second argument. Neither the path nor the body is
        // part of it.
        String signature = signer.sign(signer.prefix + requestId + timestamp, masterKey);
        int i22 = 1518478320 - Drawable.resolveOpacity(0, 0);
        int i23 = 2 - ExpandableListView.getPackedPositionType(0L);
        short s15 = (short) (118 - TextUtils.getTrimmedLength(""));
        int i24 = TextUtils.lastIndexOf("", '0') - 1703635625;
        byte b8 = (byte) (android.os.Process.getThreadPriority(0) + 20 >> 6);
        Object[] _o7 = new Object[1];
        decodeString(i22, i23, s15, i24, b8, _o7);
        // The signature is appended straight after headerValue with no separator between them. The
        // JSON text of body is sent with the media type decoded at class setup.
        Request request = withHeaders.header(((String) _o7[0]).intern(), headerValue + signature)
                .post(RequestBody.create(contentType, body.toString()))
                .build();
        // enqueue runs the call on OkHttp's dispatcher thread; network errors reach
        // callback.onFailure rather than being thrown from this method.
        client.newCall(request).enqueue(callback);
    }
}
