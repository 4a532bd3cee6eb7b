package common;

/**
 * The shared state of CryptoHelper's decodeString, which holds the lock while it uses it.
 */
public final class DecodeState {
    public static final Object lock = new Object();
    public static int index;
    public static int count;
    public static char current;
    public static char previous;
}
