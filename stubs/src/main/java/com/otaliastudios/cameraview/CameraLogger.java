/* Stand-in for CameraView's CameraLogger: only the log level the app sets. */
package com.otaliastudios.cameraview;

public final class CameraLogger {
    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_INFO = 1;
    public static final int LEVEL_WARNING = 2;
    public static final int LEVEL_ERROR = 3;

    private static int sLevel = LEVEL_ERROR;

    private CameraLogger() {
    }

    /**
     * Only stored: nothing in this stub logs, so the level filters no output.
     */
    public static void setLogLevel(int level) {
        sLevel = level;
    }

    public static int getLogLevel() {
        return sLevel;
    }
}
