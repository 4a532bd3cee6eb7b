package net.velberio;

/**
 * The app's build configuration, as its Android build writes it.
 */
public final class BuildConfig {
    public static final String VERSION_NAME = "1.0.0";
}
