/*
 * Tests CoolerActivity by building device state through shadows and Launch's helpers before
 * starting it, then checking views, toasts, started intents and the shadow ActivityManager.
 * AsyncTask background work is captured instead of run, so each test chooses when the scan or the
 * cleaning happens: runBackground drains all of it, while the cooling test runs a single item to
 * see the state in between.
 */
package com.ralveren.slickcooler.cool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Typeface;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.ralveren.slickcooler.Launch;
import com.ralveren.slickcooler.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoolerActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowActivityManager activityManager =
            shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
    /**
     * Background work handed to AsyncTask, kept in submission order; JUnit builds a new instance
     * for each test, so the list starts empty.
     */
    private final List<Runnable> background = new ArrayList<>();

    @Before
    public void holdBackgroundWork() {
        // Runs before each test, so the scan submitted during activity setup is held rather than
        // run.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    /** Runs the AsyncTasks' background work that is waiting, then what it posts to the UI. */
    private void runBackground() {
        // Loops until the list is empty rather than over a snapshot, so work queued by running
        // work also runs; remove(0) keeps submission order.
        while (!background.isEmpty()) {
            background.remove(0).run();
        }
        // The idle then delivers the results the work posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CoolerActivity start() {
        return Robolectric.buildActivity(CoolerActivity.class).setup().get();
    }

    private static String text(CoolerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A label in bold, as an app's resources may give it. */
    private static CharSequence bold(String label) {
        SpannableString styled = new SpannableString(label);
        // The span covers every character; toString() drops it, so text() comparisons see the
        // plain label.
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styled;
    }

    /**
     * Builds a bare package with only signatures; (Signature[]) null leaves signatures null, which
     * models an unsigned package.
     */
    private static void install(String packageName, Signature... signatures) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = signatures;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void startShowsTheScanWithoutActionBar() {
        Launch.putApp("com.example.mail", "Mail");
        CoolerActivity activity = start();

        assertFalse(activity.isFinishing());
        assertFalse(activity.getSupportActionBar().isShowing());
        // The scan layout stays up because its background work is still held.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scan_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.clean_layout).getVisibility());
    }

    @Test
    public void withoutUsageAccessAsksForItAndFinishes() {
        CoolerActivity activity = start();

        // With no usage stats at all, the activity toasts, opens the usage access settings and
        // finishes.
        assertEquals(context.getString(R.string.grand_usage_access_setting_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    private void setMemory(long total, long available) {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.totalMem = total;
        memoryInfo.availMem = available;
        activityManager.setMemoryInfo(memoryInfo);
    }

    @Test
    public void showsUsedRamOnceTheTimerTicksUntilDestroyed() throws InterruptedException {
        // Total 4 GiB (4 << 30) minus available 1.5 GiB (3 << 29) leaves 2.5 GiB used, shown as
        // "2.5 GB".
        setMemory(4L << 30, 3L << 29);
        Launch.putApp("com.example.mail", "Mail");
        ActivityController<CoolerActivity> controller = Robolectric.buildActivity(CoolerActivity.class).setup();
        CoolerActivity activity = controller.get();

        // Real time must pass for the activity's timer to fire; the idle runs its posted update.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2.5 GB", text(activity, R.id.usaged_ram_size));

        controller.destroy();
        // Used memory is now 3 GiB, yet after more than a second the text still reads 2.5 GB,
        // because the destroyed activity's timer no longer updates it.
        setMemory(4L << 30, 1L << 30);
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2.5 GB", text(activity, R.id.usaged_ram_size));
    }

    @Test
    public void showsTheAdOnceLoaded() {
        Launch.putApp("com.example.mail", "Mail");
        CoolerActivity activity = start();

        // NativeExpressAdView posts its load result, so the looper must idle before the ad view
        // shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void scanListsRecentAppsButItselfSystemAndUninstalledOnes() {
        // isSystemApp compares with the android package's signature, so a package carrying the
        // same one is left off as a system app.
        install("android", new Signature("0a0b"));
        // Given an icon and label first, so only the platform signature keeps it off the list.
        Launch.putApp("com.example.system", "System");
        install("com.example.system", new Signature("0a0b"));
        Launch.putApp("com.example.mail", "Mail");
        // The app's own package and com.example.gone, which is used but never installed, get usage
        // stats only; both must stay off the list.
        Launch.used(context.getPackageName());
        Launch.used("com.example.gone");
        Launch.putApp("com.example.maps", bold("Maps"));
        CoolerActivity activity = start();

        // Running the held scan and idling replaces the scan layout with the clean layout.
        runBackground();
        assertEquals(View.GONE, activity.findViewById(R.id.scan_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clean_layout).getVisibility());
        RecyclerView apps = activity.findViewById(R.id.recyclerview_app);
        assertEquals(2, apps.getAdapter().getItemCount());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            View row = apps.findViewHolderForAdapterPosition(i).itemView;
            titles.add(((TextView) row.findViewById(R.id.app_title)).getText().toString());
            assertTrue(row.findViewById(R.id.app_icon).getBackground() != null);
        }
        // Sorted because row order is not what this test checks.
        Collections.sort(titles);
        assertEquals(Arrays.asList("Mail", "Maps"), titles);
    }

    @Test
    public void coolingKillsRunningTasksAndServices() {
        Launch.putApp("com.example.mail", bold("Mail"));
        Launch.putApp("com.example.maps", "Maps");
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName("com.example.mail", "com.example.mail.Main");
        activityManager.setTasks(Collections.singletonList(task));
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName("com.example.maps", "com.example.maps.Sync");
        activityManager.setServices(Collections.singletonList(service));
        CoolerActivity activity = start();
        runBackground();

        // The click shows the snow layout at once and holds the cleaning work in the list.
        activity.findViewById(R.id.clean_ram_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.snow_layout).getVisibility());
        // Only the cleaning work runs, without idling, so its kills are checked before the UI
        // reacts.
        background.remove(0).run();
        // The shadow records the last package passed to killBackgroundProcesses, so Maps, from the
        // service, was killed last.
        assertEquals("com.example.maps", activityManager.getBackgroundPackage());
        // The idle delivers the cleaning's UI results: Maps' plain label and the completion
        // layout.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Maps", text(activity, R.id.cleaning_app_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.complete_cooling_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.snow_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.clean_layout).getVisibility());
    }

    @Test
    public void formatFileSizeUsesBinaryUnits() {
        // Zero and negative sizes give "0"; 1536 is 1.5 × 1024, giving "1.5 kB", and 1048576 is
        // exactly 1024², giving "1 MB" with no decimal.
        assertEquals("0", CoolerActivity.formatFileSize(0));
        assertEquals("0", CoolerActivity.formatFileSize(-1));
        assertEquals("1.5 kB", CoolerActivity.formatFileSize(1536));
        assertEquals("1 MB", CoolerActivity.formatFileSize(1048576));
    }

    @Test
    public void isSystemAppComparesWithThePlatformSignature() {
        install("android", new Signature("0a0b"));
        install("com.example.system", new Signature("0a0b"));
        install("com.example.other", new Signature("0c0d"));
        install("com.example.unsigned", (Signature[]) null);
        Launch.putApp("com.example.mail", "Mail");
        CoolerActivity activity = start();

        // Only a matching signature gives true; a different one, a null array or an uninstalled
        // package gives false.
        assertTrue(activity.isSystemApp("com.example.system"));
        assertFalse(activity.isSystemApp("com.example.other"));
        assertFalse(activity.isSystemApp("com.example.unsigned"));
        assertFalse(activity.isSystemApp("com.example.unknown"));
    }
}
