package net.sourceforge.zbar;

/**
 * Stand-in for ZBar's scanner settings (no ZBar binding runs on a JVM here); see ImageScanner.
 */
public class Config {
    public static final int X_DENSITY = 256;
    public static final int Y_DENSITY = 257;
}
