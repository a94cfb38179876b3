// Stand-in for the crash-reporting library's notification settings that CrashActivity reads
// (title and padding of the crash notice); no Maven artifact has it.
package com.notification.settings;

import android.content.res.Resources;

public class NotificationSettings {
    private static final NotificationSettings INSTANCE = new NotificationSettings();

    private static final String title = "Crash Report";

    /** 10 dp in pixels of the current display. */
    private final int padding = Math.round(10 * Resources.getSystem().getDisplayMetrics().density);

    public static NotificationSettings getInstance() {
        return INSTANCE;
    }

    public int getPadding() {
        return padding;
    }

    public static String getTitle() {
        return title;
    }
}
