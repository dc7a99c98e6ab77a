package com.yolanda.health.qnblesdk.out;

/**
 * Scan settings, read when a scan starts.
 */
public class QNConfig {

    /** Scan time in milliseconds; 0 scans until stopped, anything else lasts at least 3 s. */
    private int duration;
    /** Whether a device already reported in this scan is reported again. */
    private boolean allowDuplicates;
    /** Whether only scales with the screen on are reported. */
    private boolean onlyScreenOn;

    /**
     * A new QNConfig scans until stopped, reports each device once and keeps scales in any screen
     * state.
     */
    public int getDuration() {
        return duration;
    }

    /**
     * The value is stored as given; the 0 and 3 s rules apply when a scan reads it.
     */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    public boolean isAllowDuplicates() {
        return allowDuplicates;
    }

    public void setAllowDuplicates(boolean allowDuplicates) {
        this.allowDuplicates = allowDuplicates;
    }

    public boolean isOnlyScreenOn() {
        return onlyScreenOn;
    }

    public void setOnlyScreenOn(boolean onlyScreenOn) {
        this.onlyScreenOn = onlyScreenOn;
    }
}
