/*
 * Scans the apps seen as running and lists them. A button press then kills the background
 * processes of running tasks and services while animations play. On Lollipop and later, onCreate
 * first checks for usage access. It then wires the views, starts ScanRunningApp, and starts a
 * one-second timer that shows used RAM. ScanRunningApp fills runningAppPackages off the UI thread
 * and shows each label as it goes; its onPostExecute then builds AppHolder entries for AppAdapter.
 * The clean button runs CoolingAsynctask, which swaps the list for the snow layout, kills
 * processes, and finally shows the completion layout.
 */
package com.ralveren.slickcooler.cool;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.ads.VideoOptions;
import com.ldoublem.loadingviewlib.view.LVGhost;
import com.ralveren.slickcooler.R;
import com.ralveren.slickcooler.adapter.AppAdapter;
import com.ralveren.slickcooler.adapter.AppHolder;
import com.ralveren.slickcooler.manager.RamManagement;

import info.hoang8f.widget.FButton;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CoolerActivity extends AppCompatActivity {
    private TextView appTextView;
    private LinearLayout mScanLayout;
    private LinearLayout mAppLayout;
    private RecyclerView mAppRecyclerView;
    private AppAdapter adapter;
    private ArrayList<AppHolder> data;
    private LVGhost lvGhost;
    /**
     * Filled by ScanRunningApp.doInBackground on a worker thread and read by its onPostExecute on
     * the UI thread. AsyncTask runs those two steps in that order.
     */
    private List<String> runningAppPackages = new ArrayList<>();
    private TextView mUsagedRamSize;
    FrameLayout mSnowLayout;
    PackageManager mPackageManager;
    LinearLayout mCompleteCoolingLayout;
    TextView mCleaningAppName;
    /**
     * Both scan branches share this field, and each iteration overwrites it. When a lookup throws,
     * it keeps the previous app's value, or null if no lookup has succeeded yet.
     */
    ApplicationInfo applicationInfo;
    /**
     * Started in onCreate and cancelled in onDestroy, so the repeating RAM update ends with the
     * activity.
     */
    Timer progressTimer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cooler);

        // getSupportActionBar returns null when the theme has no action bar, hence the check.
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        mPackageManager = getPackageManager();

        // Usage access matters only from Lollipop on, where the scan reads UsageStatsManager;
        // older versions use getRunningTasks instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!isPermissionGiven()) {
                Toast.makeText(getApplicationContext(), getString(R.string.grand_usage_access_setting_toast), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                startActivity(intent);
                // finish only requests closing, so the rest of onCreate, including the scan, still
                // runs in this pass.
                finish();
            }
        }
        lvGhost = findViewById(R.id.lv_ghost);
        appTextView = findViewById(R.id.running_app_textview);
        mScanLayout = findViewById(R.id.scan_layout);
        mAppLayout = findViewById(R.id.clean_layout);
        mAppRecyclerView = findViewById(R.id.recyclerview_app);
        mUsagedRamSize = findViewById(R.id.usaged_ram_size);
        FButton mCleanRamButton = findViewById(R.id.clean_ram_button);
        mSnowLayout = findViewById(R.id.snow_layout);
        mCompleteCoolingLayout = findViewById(R.id.complete_cooling_layout);
        mCleaningAppName = findViewById(R.id.cleaning_app_name);
        // An AsyncTask instance can execute once, so every click creates a new CoolingAsynctask.
        mCleanRamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new CoolingAsynctask().execute();
            }
        });
        // data must exist before the scan's onPostExecute appends holders to it.
        data = new ArrayList<>();
        new ScanRunningApp().execute();
        progressTimer = new Timer();
        // The task first runs after 1 ms, then every 1000 ms on the Timer's own thread. The text
        // change is posted with runOnUiThread because views may only be touched on the UI thread.
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Used RAM is the total minus the free size, both taken from RamManagement
                        // and shown through formatFileSize.
                        mUsagedRamSize.setText(formatFileSize(RamManagement.totalRamSize(getApplicationContext()) - RamManagement.getFreeMemorySize(getApplicationContext())));
                    }
                });
            }
        }, 1, 1000);


        final NativeExpressAdView adView = findViewById(R.id.adView);
        adView.loadAd(buildAdRequest());

        adView.setVideoOptions(new VideoOptions.Builder()
                .setStartMuted(true)
                .build());

        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The ad view keeps its layout's initial visibility until an ad has loaded.
                adView.setVisibility(View.VISIBLE);

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this cancel, the timer thread would keep posting text updates after the activity
        // is gone.
        progressTimer.cancel();
    }

    /**
     * Registers two test devices on the request, so those devices receive test ads.
     */
    private AdRequest buildAdRequest() {
        return new AdRequest.Builder()
                .addTestDevice("631F7B157A029E29126C367ACF1ACE15")
                .addTestDevice("EE61EE21859D01BC393878FE9788FFAB")
                .build();
    }


    private class ScanRunningApp extends AsyncTask<Void, String, Void> {
        /**
         * Counts the packages added in doInBackground; the Lollipop branch resets it to 0 first.
         */
        int count = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The ghost animation runs from here until onPostExecute stops it.
            lvGhost.startAnim();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Below Lollipop, up to 128 running tasks come from getRunningTasks. From Lollipop on,
            // packages with usage stats in the last minute are taken instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ActivityManager manager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
                int maxNum = 128;
                List<ActivityManager.RunningTaskInfo> runningTaskInfo = manager.getRunningTasks(maxNum);
                for (ActivityManager.RunningTaskInfo task : runningTaskInfo) {
                    //Name
                    String taskName = task.baseActivity.toShortString();
                    runningAppPackages.add(task.baseActivity.getPackageName().toString());
                    count++;

                    // toShortString gives "{pkg/class}". For "{com.example/.Main}" the slash is at
                    // index 12, so substring(1, 12) yields "com.example".
                    int lastIndex = taskName.indexOf("/");
                    if (-1 != lastIndex) {
                        taskName = taskName.substring(1, lastIndex);
                    }
                    PackageManager packageManager = getPackageManager();

                    // A missing package is ignored here, and the label below is then built from
                    // whatever applicationInfo already holds.
                    try {
                        applicationInfo = packageManager.getApplicationInfo(taskName, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    try {
                        // The 50 ms pause per app keeps each label on screen briefly.
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // publishProgress hands the label to onProgressUpdate, which runs on the UI
                    // thread.
                    publishProgress("" + packageManager.getApplicationLabel(applicationInfo));
                }
            } else {
                mPackageManager = getPackageManager();
                UsageStatsManager usage = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
                // 1000 * 60 is 60,000 ms, so the query covers the last minute.
                long interval = 1000 * 60;
                Date date = new Date();
                List<UsageStats> stats = null;
                count = 0;
                stats = usage.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, date.getTime() - interval, date.getTime());
                for (UsageStats stat : stats) {
                    String taskName = stat.getPackageName();
                    // Apps that isSystemApp judges to be system apps, by signature, are left out.
                    if (!isSystemApp(taskName)) {
                        count++;
                        // A package that appears in several stats entries is added once per entry.
                        runningAppPackages.add(taskName);
                        // A package name holds no slash, so indexOf returns -1 here and taskName
                        // stays the package name.
                        int lastIndex = taskName.indexOf("/");
                        if (-1 != lastIndex) {
                            taskName = taskName.substring(1, lastIndex);
                        }
                        PackageManager packageManager = getPackageManager();
                        try {
                            applicationInfo = packageManager.getApplicationInfo(taskName, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Any exception while building the label skips only this progress update.
                        try {
                            publishProgress("" + packageManager.getApplicationLabel(applicationInfo));
                        } catch (Exception e) {
                        }

                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Each update replaces the previous label with the first value passed in.
            appTextView.setText(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            lvGhost.stopAnim();
            // Replaces the scanning view with the app list.
            mScanLayout.setVisibility(View.GONE);
            mAppLayout.setVisibility(View.VISIBLE);
            List<String> APP_TITLE = new ArrayList<>();
            List<String> PACKAGE_NAME = new ArrayList<>();
            List<String> APP_SIZE = new ArrayList<>();
            List<Drawable> APP_ICON = new ArrayList<>();

            for (String name : runningAppPackages) {
                // Skips this app's own package. Because contains matches substrings, any name that
                // includes that package name is skipped too.
                if (!name.contains(getPackageName())) {
                    try {
                        APP_ICON.add(getPackageManager().getApplicationIcon(name));
                        APP_TITLE.add(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(name, PackageManager.GET_META_DATA)).toString());
                        PACKAGE_NAME.add(name);
                        APP_SIZE.add("");
                        // Every AppHolder gets the same four shared lists, which keep growing.
                        // Holder i is then read at index i. A name whose package is not found is
                        // left out of the lists, and no holder is created for it.
                        data.add(new AppHolder(PACKAGE_NAME, APP_TITLE, APP_ICON, APP_SIZE));

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            }
            // A span count of 1 lays the cards out in a single column.
            GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 1);
            mAppRecyclerView.setHasFixedSize(true);
            mAppRecyclerView.setLayoutManager(layoutManager);
            // The adapter receives the data list itself, so it displays the holders added above.
            adapter = new AppAdapter(getApplicationContext(), data);
            mAppRecyclerView.setAdapter(adapter);
        }
    }


    /**
     * Picks the unit from floor(log base 1024 of size). For 1536 that is about 1.06, so group 1
     * applies: 1536/1024 = 1.5, giving "1.5 kB". For 1023 it is group 0, giving "1,023 B". A size
     * of zero or below returns "0" with no unit.
     */
    public static String formatFileSize(long size) {
        String hrSize = null;
        if (size <= 0) {
            hrSize = "0";
        } else {
            String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
            int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
            // The pattern #,##0.# groups thousands and keeps at most one decimal digit.
            hrSize = new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];        }
        return hrSize;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean isPermissionGiven() {
        boolean value = false;

        UsageStatsManager queryUsageStats = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        List<UsageStats> stats = queryUsageStats
                .queryUsageStats(UsageStatsManager.INTERVAL_BEST, 0,
                        System.currentTimeMillis());

        if (stats.isEmpty()) {
            value = false;
        } else {
            value = true;
        }

        return value;
    }

    public boolean isSystemApp(String packageName) {

        boolean isSystem = false;

        try {
            // An app counts as a system app when it is signed with the platform ("android") signature
            PackageInfo targetPkgInfo = mPackageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            PackageInfo sys = mPackageManager.getPackageInfo("android", PackageManager.GET_SIGNATURES);
            // A package without signature data stays non-system. Only the first signature of each
            // package is compared.
            if (targetPkgInfo != null && targetPkgInfo.signatures != null) {
                isSystem = sys.signatures[0].equals(targetPkgInfo.signatures[0]);
            }

        } catch (PackageManager.NameNotFoundException e) {
        }
        // A package name that is not installed throws NameNotFoundException, which is swallowed,
        // so the method returns false.
        return isSystem;
    }



    private class CoolingAsynctask extends AsyncTask<Void, String, Void> {
        /**
         * Caps the task list and the service list at 64 entries each.
         */
        int maxNum = 64;
        ActivityManager manager;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Fetched on the UI thread before doInBackground uses it.
            manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // The snow layout takes the place of the app list while the kill loop runs.
            mAppLayout.setVisibility(View.GONE);
            mSnowLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // A label lookup that fails skips only that app's name; an interruption ends all kills.
            try {
                // Both lists are read once, before any kill, so changes made during the loop are
                // not seen.
                List<ActivityManager.RunningTaskInfo> runningTasks = manager.getRunningTasks(maxNum);
                List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(maxNum);
                for (ActivityManager.RunningTaskInfo ri : runningTasks) {
                    Thread.sleep(50);
                    // Kills background processes by package name, then publishes that app's label.
                    manager.killBackgroundProcesses(ri.baseActivity.getPackageName());
                    try {
                        String application = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(ri.baseActivity.getPackageName(), PackageManager.GET_META_DATA)).toString();
                        publishProgress(application);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                // Services are handled the same way as tasks, so a package that appears in both
                // lists is killed twice.
                for (ActivityManager.RunningServiceInfo ri : services) {
                    Thread.sleep(50);
                    manager.killBackgroundProcesses(ri.service.getPackageName());
                    try {
                        String application = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(ri.service.getPackageName(), PackageManager.GET_META_DATA)).toString();
                        publishProgress(application);
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // Shows the label of the app most recently killed.
            mCleaningAppName.setText(values[0]);

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mSnowLayout.setVisibility(View.GONE);
            // The completion view replaces the snow layout once doInBackground returns, whether
            // the loop finished or an exception ended it early.
            mCompleteCoolingLayout.setVisibility(View.VISIBLE);
        }


    }
}
