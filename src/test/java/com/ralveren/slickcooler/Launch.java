/*
 * Seeds the shadow package, usage-stats and activity managers before any activity exists, then
 * drives the app's real launcher activity and prints what it shows rather than asserting.
 * AsyncTask work runs inline, so the scan and the cleaning finish within setup and the click, and
 * the main looper is idled before views are read.
 */
package com.ralveren.slickcooler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start here, with Robolectric as the phone: puts the apps named in -Dapps
 * (package:label, comma-separated) on the device, installed, used a moment ago and running as
 * tasks, reports this machine's memory as the device's, starts the launcher activity, taps
 * clean_ram_button as a user would and prints what the screen shows.
 * Run: mvn -q test -Dtest=Launch -Dapps=com.example.mail:Mail,com.example.maps:Maps
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        // Each AsyncTask's background work runs at once on the calling thread instead of on a
        // pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        // Items without a colon are skipped, including the single empty item of an unset property;
        // "com.example.mail:Mail" splits at its first colon into package and label.
        for (String app : System.getProperty("apps", "").split(",")) {
            if (app.contains(":")) {
                String packageName = app.substring(0, app.indexOf(':'));
                putApp(packageName, app.substring(app.indexOf(':') + 1));
                ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
                task.baseActivity = new ComponentName(packageName, packageName + ".Main");
                tasks.add(task);
            }
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setTasks(tasks);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // Sizes in meminfo are in kB, so "MemTotal: 16384000 kB" gives 16384000 × 1024 =
        // 16777216000 bytes; a missing line leaves its field at 0.
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            String[] field = line.split("\\s+");
            if (field[0].equals("MemTotal:")) memoryInfo.totalMem = Long.parseLong(field[1]) * 1024;
            if (field[0].equals("MemAvailable:")) memoryInfo.availMem = Long.parseLong(field[1]) * 1024;
        }
        // Every later getMemoryInfo call, such as those in RamManagement, then gets these figures.
        shadowOf(activityManager).setMemoryInfo(memoryInfo);

        // The activity is built from the manifest's launcher intent, and setup() runs create,
        // start and resume.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        // CoolerActivityTest shows this finishing path for a device with no usage stats, as with
        // an empty -Dapps; in that case only the toast and the started intent are printed.
        if (activity.isFinishing()) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            System.out.println("opened: " + shadowOf(activity).getNextStartedActivity().getAction());
            return;
        }
        // Real time must pass for the timer-driven used-RAM update to come due; the idle then runs
        // what it posted.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("used RAM: " + ((TextView) activity.findViewById(R.id.usaged_ram_size)).getText());
        RecyclerView apps = activity.findViewById(R.id.recyclerview_app);
        // getChildCount covers only the rows laid out, not every adapter item.
        for (int i = 0; i < apps.getChildCount(); i++) {
            System.out.println("app: " + ((TextView) apps.getChildAt(i).findViewById(R.id.app_title)).getText());
        }

        // This is a tap through the button's listener; the cleaning runs inside this call, and the
        // idle delivers its UI results.
        activity.findViewById(R.id.clean_ram_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("cleaning: " + ((TextView) activity.findViewById(R.id.cleaning_app_name)).getText());
        // Prints which of the four stage layouts are visible.
        for (int id : new int[]{R.id.scan_layout, R.id.clean_layout, R.id.snow_layout, R.id.complete_cooling_layout}) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                System.out.println("shows: " + context.getResources().getResourceEntryName(id));
            }
        }
    }

    /** Installs an app with its label and a plain icon, used a moment ago as the app queries it. */
    public static void putApp(String packageName, CharSequence label) {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel is used as is when the label loads, so spans such as bold survive.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
        shadowOf(context.getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.GREEN));
        used(packageName);
    }

    /** Gives the package usage stats from a moment ago, for each interval that the app queries. */
    public static void used(String packageName) {
        Context context = RuntimeEnvironment.getApplication();
        // The stats cover the last second up to now.
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE));
        // The shadow keeps usage stats per interval, so the same stats go under both intervals.
        for (int interval : new int[]{UsageStatsManager.INTERVAL_BEST, UsageStatsManager.INTERVAL_DAILY}) {
            usage.addUsageStats(interval, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                    .setPackageName(packageName).setFirstTimeStamp(now - 1000).setLastTimeStamp(now).build());
        }
    }
}
