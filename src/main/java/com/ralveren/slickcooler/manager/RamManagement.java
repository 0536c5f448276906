/*
 * Both methods ask the ActivityManager system service to fill a new MemoryInfo on every call and
 * return one field of it: totalMem for all RAM, or availMem for what is available now. Nothing is
 * cached, so repeated calls follow the service's latest figures.
 */
package com.ralveren.slickcooler.manager;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Reads the device's RAM figures, in bytes, as the system's ActivityManager reports them.
 */
public class RamManagement {

    public static long totalRamSize(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    public static long getFreeMemorySize(Context context) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo.availMem;
    }
}
