package lib;

/**
 * The shared state of PlusNetworking's decodeString, which holds the lock while it uses it.
 */
public final class DecoderState {
    public static final Object lock = new Object();
    public static int position;
    public static int count;
    public static char current;
    public static char previous;
}
