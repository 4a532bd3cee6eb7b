/*
 * Produces a Base64 HMAC signature for a message, keyed by a secret that is stored encrypted and
 * recovered with a caller-supplied key. Every charset, digest, algorithm, cipher and separator
 * name is rebuilt at runtime by decodeString from the table that setValues installs, so setValues
 * has to run before any decoding. sign calls decrypt, which calls createKeySpec to turn the key
 * into a 32-byte key, splits the stored secret into ciphertext and IV, and deciphers it; the
 * plaintext becomes the HMAC key. Exceptions along this path are caught and surface as a null
 * result. branchState and branchCounter are static counters kept mod 128 and updated on each path.
 */
package net.velberio.plusnetworking.crypto;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import common.DecodeState;

public final class CryptoHelper {
    /**
     * Added to each start argument in decodeString; setValues sets it to -1839852284, so a start
     * of 1839852284 reads index 0 of the table.
     */
    public static int tableOffset;
    private static int branchCounter;
    /**
     * charBase is added to the first argument to form the first character, and lengthOffset is
     * added to the length argument to give the character count, so a length of -40 yields 5
     * characters.
     */
    public static int charBase;
    public static int lengthOffset;
    /**
     * decodeString reads encodedBytes whenever it is non-null and falls back to these shorts
     * otherwise.
     */
    public static short[] encodedShorts;
    public static byte[] encodedBytes;
    private static final Charset charset;
    private static int branchState;
    public String prefix;
    /**
     * Encrypted payload handed to decrypt by sign: Base64 ciphertext and Base64 IV joined by a
     * decoded separator.
     */
    private String secret;

    static {
        branchState = 1;
        // Must come before decodeString, which reads tableOffset, lengthOffset, charBase and
        // encodedBytes; until setValues runs these are zero or null.
        setValues();
        int start = 1839852284 - (ViewConfiguration.getScrollDefaultDelay() >> 16);
        int length = -40 - Color.argb(0, 0, 0, 0);
        short shift = (short) (-69 - (ViewConfiguration.getMinimumFlingVelocity() >> 16));
        long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
        int first = (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1) - 177405743;
        byte mask = (byte) Color.red(0);
        Object[] charsetName = new Object[1];
        decodeString(start, length, shift, first, mask, charsetName);
        // This charset is later used by createKeySpec to turn the key string into bytes.
        charset = Charset.forName(((String) charsetName[0]).intern());
        int state = branchCounter + 41;
        branchState = state % 128;
    }

    // Rebuilds an obfuscated string from the encoded table and stores it in out[0].
    private static void decodeString(int start, int length, short shift, int first, byte mask, Object[] out) {
        String result;
        // The running index, current, previous and count live in shared static DecodeState fields,
        // so concurrent calls without this lock would overwrite each other's position.
        synchronized (DecodeState.lock) {
            StringBuilder builder = new StringBuilder();
            int count = length + lengthOffset;
            int fromTable;
            // A count of -1 means the length argument equalled -lengthOffset; the count is then
            // read from the table entry at start, and the characters begin one slot past it.
            if (count == -1) {
                fromTable = 1;
            } else {
                fromTable = 0;
            }
            if (fromTable != 0) {
                if (encodedBytes != null) {
                    count = (byte) (encodedBytes[tableOffset + start] + lengthOffset);
                } else {
                    count = (short) (encodedShorts[tableOffset + start] + lengthOffset);
                }
            }
            // A count of zero or less leaves the builder empty, so an empty string is returned.
            if (count > 0) {
                // Reading starts at the entry for the last character and walks backward; each
                // entry, after adding shift and XOR with mask, is added to the previous character,
                // so if the previous character is 97 and the adjusted entry is 1, the next
                // character is 98.
                DecodeState.index = start + count - 2 + tableOffset + (fromTable != 0 ? 1 : 0);
                DecodeState.current = (char) (first + charBase);
                builder.append(DecodeState.current);
                DecodeState.previous = DecodeState.current;
                DecodeState.count = 1;
                while (DecodeState.count < count) {
                    if (encodedBytes != null) {
                        byte value = encodedBytes[DecodeState.index--];
                        DecodeState.current = (char) (DecodeState.previous + ((byte) (value + shift) ^ mask));
                    } else {
                        short value = encodedShorts[DecodeState.index--];
                        DecodeState.current = (char) (DecodeState.previous + ((short) (value + shift) ^ mask));
                    }
                    builder.append(DecodeState.current);
                    DecodeState.previous = DecodeState.current;
                    DecodeState.count++;
                }
            }
            result = builder.toString();
        }
        // The result goes back through the caller's one-element array, not a return value.
        out[0] = result;
    }

    public CryptoHelper(String prefix, String secret) {
        this.prefix = prefix;
        this.secret = secret;
    }

    private static SecretKeySpec createKeySpec(String key) {
        try {
            byte[] array = key.getBytes(charset);
            int start = 1839852287 - TextUtils.lastIndexOf("", '0');
            int length = ExpandableListView.getPackedPositionGroup(0L) - 38;
            short shift = (short) (-26 - (ViewConfiguration.getTapTimeout() >> 16));
            int first = (android.os.Process.getThreadPriority(0) + 20 >> 6) - 177405744;
            byte mask = (byte) (TextUtils.lastIndexOf("", '0', 0) + 1);
            Object[] digestName = new Object[1];
            decodeString(start, length, shift, first, mask, digestName);
            MessageDigest digest = MessageDigest.getInstance(((String) digestName[0]).intern());
            // The digest of the key bytes is copied to exactly 32 bytes: Arrays.copyOf truncates a
            // longer digest and pads a shorter one with zero bytes.
            array = digest.digest(array);
            array = Arrays.copyOf(array, 32);
            int keyStart = 1839852294 - TextUtils.getCapsMode("", 0, 0);
            int keyLength = (ViewConfiguration.getTouchSlop() >> 8) - 25;
            short keyShift = (short) (100 - (ViewConfiguration.getTapTimeout() >> 16));
            int keyFirst = TextUtils.lastIndexOf("", '0', 0, 0) - 177405761;
            byte keyMask = (byte) KeyEvent.normalizeMetaState(0);
            Object[] keyAlgorithm = new Object[1];
            decodeString(keyStart, keyLength, keyShift, keyFirst, keyMask, keyAlgorithm);
            SecretKeySpec keySpec = new SecretKeySpec(array, ((String) keyAlgorithm[0]).intern());
            // Updates the counter that decrypt and the static initializer also change.
            int state = branchState + 27;
            branchCounter = state % 128;
            return keySpec;
        } catch (NoSuchAlgorithmException e) {
        } catch (Exception e) {
            e.getMessage();
        }
        int state = branchCounter + 35;
        branchState = state % 128;
        if (state % 2 != 0) {
            return null;
        }
        // throws ArithmeticException
        int failure = 46 / 0;
        return null;
    }

    /**
     * Returns the plaintext of data as a String, or null if splitting, Base64 decoding, key
     * creation or deciphering throws.
     */
    private static String decrypt(String data, String key) {
        String decryptedString = null;
        try {
            SecretKeySpec keySpec = createKeySpec(key);
            int start = (ViewConfiguration.getMaximumFlingVelocity() >> 16) + 1839852313;
            int length = -44 - KeyEvent.normalizeMetaState(0);
            long elapsedRealtime = SystemClock.elapsedRealtime();
            short shift = (short) ((elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1) - 10);
            int first = -177405782 - Drawable.resolveOpacity(0, 0);
            byte mask = (byte) (ViewConfiguration.getKeyRepeatTimeout() >> 16);
            Object[] separator = new Object[1];
            decodeString(start, length, shift, first, mask, separator);
            // split iv and encrypted value
            String[] parts = data.split(((String) separator[0]).intern());

            // parts[1] is the IV and parts[0] the ciphertext; if data holds no separator, reading
            // parts[1] throws and the generic catch leaves the result null.
            byte[] iv = Base64.decode(parts[1], Base64.NO_WRAP);
            byte[] encryptedData = Base64.decode(parts[0], Base64.NO_WRAP);
            int cipherStart = (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 1839852294;
            float scrollFriction = ViewConfiguration.getScrollFriction();
            int cipherLength = -24 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1);
            short cipherShift = (short) (148 - AndroidCharacter.getMirror('0'));
            int cipherFirst = TextUtils.getOffsetBefore("", 0) - 177405762;
            byte cipherMask = (byte) ExpandableListView.getPackedPositionGroup(0L);
            Object[] transformation = new Object[1];
            decodeString(cipherStart, cipherLength, cipherShift, cipherFirst, cipherMask, transformation);
            Cipher cipher = Cipher.getInstance(((String) transformation[0]).intern());
            // The same IV used to encrypt has to be supplied here, or deciphering yields wrong
            // bytes or a padding failure.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
            byte[] decryptedBytes = cipher.doFinal(encryptedData);
            // Bytes are turned into text with the platform default charset, not with the decoded
            // charset used for the key.
            decryptedString = new String(decryptedBytes);
        } catch (NoSuchAlgorithmException e) {
        } catch (NoSuchPaddingException e) {
        } catch (BadPaddingException e) {
        } catch (InvalidKeyException e) {
        } catch (IllegalBlockSizeException e) {
        } catch (Exception e) {
            e.getMessage();
        }
        int state = branchState + 83;
        branchCounter = state % 128;
        if (state % 2 != 0) {
            // throws NullPointerException
            int length = ((Object[]) null).length;
        }
        return decryptedString;
    }

    /**
     * Installs the decoding table and offsets read by decodeString; with tableOffset -1839852284,
     * a start of 1839852313 maps to index 29 of the 41-entry table.
     */
    static void setValues() {
        charBase = 177405827;
        lengthOffset = 45;
        encodedBytes = new byte[]{80, 44, 55, 68, 27, 29, 31, 6, 19, 15, -107, -95, -95, -100, -97, -115, -75, -128, -84, -108, -105, -67, -120, -99, -101, -80, 120, -86, -96, -90, -81, -85, -90, -72, -86, -37, 0, 0, 0, 0, 0};
        tableOffset = -1839852284;
    }

    /**
     * Decrypts the stored secret with key, uses the plaintext as an HMAC key over msg, and returns
     * the MAC Base64-encoded without line breaks, or null on any exception.
     */
    public final String sign(String msg, String key) {
        try {
            String decryptedSecret = decrypt(secret, key);
            // If decrypt returned null, this call throws and the catch below returns null.
            byte[] secretBytes = decryptedSecret.getBytes();
            int start = 1839852313 - (ViewConfiguration.getMaximumFlingVelocity() >> 16);
            int length = TextUtils.indexOf("", '0', 0, 0) - 36;
            short shift = (short) (74 - TextUtils.getOffsetAfter("", 0));
            int first = View.getDefaultSize(0, 0) - 177405755;
            byte mask = (byte) (TextUtils.lastIndexOf("", '0', 0, 0) + 1);
            Object[] keyAlgorithm = new Object[1];
            decodeString(start, length, shift, first, mask, keyAlgorithm);
            // The decoded key algorithm name is attached to the secret bytes; Mac.init needs a key
            // its algorithm accepts.
            SecretKeySpec signingKey = new SecretKeySpec(secretBytes, ((String) keyAlgorithm[0]).intern());

            int macStart = (android.os.Process.myPid() >> 22) + 1839852313;
            int macLength = TextUtils.lastIndexOf("", '0', 0, 0) - 36;
            short macShift = (short) (TextUtils.lastIndexOf("", '0', 0) + 75);
            long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
            int macFirst = (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1) - 177405755;
            byte macMask = (byte) (ViewConfiguration.getScrollBarSize() >> 8);
            Object[] macAlgorithm = new Object[1];
            decodeString(macStart, macLength, macShift, macFirst, macMask, macAlgorithm);
            Mac mac = Mac.getInstance(((String) macAlgorithm[0]).intern());
            mac.init(signingKey);

            // The message is encoded with the platform default charset, so callers that verify the
            // signature must encode it the same way.
            byte[] hmac = mac.doFinal(msg.getBytes());
            String encoded = Base64.encodeToString(hmac, Base64.NO_WRAP);
            // Advances the shared state only on the success path.
            int state = branchCounter + 13;
            branchState = state % 128;
            return encoded;
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }

}
