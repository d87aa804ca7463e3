/*
 * Checks once per process, off the UI thread, whether a newer app version exists and offers it in
 * a dialog. checkOnLaunch reads the installed version code and hands a fetch task to the given
 * executor or else to the static worker. That task calls UpdateClient.newerThan and, on a result,
 * hops back to the UI thread into showIfNewer, which re-checks the version and the activity state
 * before building the dialog. The dialog's positive button leads to openDownload. The guard flag
 * and the worker are static state shared by every caller, and errors go to CrashLog instead of
 * propagating.
 */
package com.dallanix.shqr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.dallanix.shqr.core.UpdateClient;
import com.dallanix.shqr.core.UpdateInfo;

import java.util.concurrent.Executor;

/**
 * Launch-time version check with an in-app alert.
 * <p>
 * Runs a single background check per process (guarded flag) and posts an AlertDialog on the UI
 * thread only when the fetched version is strictly newer than the installed versionCode. The "go"
 * button opens the downloadUrl in an external browser. Failures are logged via CrashLog instead of
 * being thrown. The fetch runs on a given Executor or, as fallback, on an injectable Worker
 * (default: a named daemon thread).
 */
public final class UpdatePrompt {

    /** Runs the version fetch off the UI thread. Real impl = daemon Thread; tests inject a sync run(). */
    interface Worker { void run(Runnable task); }

    /**
     * The thread is a daemon, so a fetch still waiting on the network does not keep the VM from
     * exiting.
     */
    private static final Worker THREAD_WORKER = new Worker() {
        @Override public void run(Runnable task) {
            Thread t = new Thread(task, "sh-qr-update");
            t.setDaemon(true);
            t.start();
        }
    };

    /**
     * Package-visible and mutable so the fetch strategy can be swapped; resetForTest puts
     * THREAD_WORKER back.
     */
    static Worker worker = THREAD_WORKER;
    /**
     * Static, so the first call from any Activity consumes the single check for the whole process.
     */
    private static boolean checkedThisProcess;

    private UpdatePrompt() {}

    /** Test seam: reset the once-per-process guard and restore the default worker between tests. */
    static void resetForTest() {
        checkedThisProcess = false;
        worker = THREAD_WORKER;
    }

    /**
     * Kick one background version check (at most once per process). The guard makes repeat calls
     * no-ops. Never throws; never blocks the caller on network.
     */
    static void checkOnLaunch(final Activity activity) {
        checkOnLaunch(activity, null);
    }

    /**
     * Variant that runs the fetch on an explicit executor. The worker is only the fallback if the
     * executor is missing or fails.
     */
    static void checkOnLaunch(final Activity activity, final Executor executor) {
        if (activity == null || checkedThisProcess) return;
        // The guard is set before the version read and the hand-off, so a check that fails or
        // stays silent is still never retried in this process.
        checkedThisProcess = true;
        final long current = currentVersionCode(activity);
        // currentVersionCode signals failure with -1; any negative value ends the check here.
        if (current < 0) return; // can't read our own version -> stay silent
        final Runnable fetch = new Runnable() {
            @Override public void run() {
                final UpdateInfo update = UpdateClient.newerThan(current);
                if (update == null) return; // no newer version -> no alert
                // The dialog must be created on the UI thread. By the time this runs the activity
                // may be finishing, which showIfNewer rejects.
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() {
                        showIfNewer(activity, update, current);
                    }
                });
            }
        };
        // handed becomes true only if execute returns normally; an executor that throws, for
        // example by rejecting the task, sends the fetch to the worker instead.
        boolean handed = false;
        if (executor != null) {
            try {
                executor.execute(fetch);
                handed = true;
            } catch (Throwable t) {
                CrashLog.append(activity, "UpdatePrompt.executor", t); // fall through to worker fallback
            }
        }
        if (!handed) {
            try {
                worker.run(fetch);
            } catch (Throwable t) {
                CrashLog.append(activity, "UpdatePrompt.checkOnLaunch", t);
            }
        }
    }

    /**
     * Show the update dialog ONLY when {@code update} is strictly newer than {@code current}.
     * Skips finishing/destroyed activities. Returns true when a dialog was shown.
     */
    static boolean showIfNewer(Activity activity, UpdateInfo update, long current) {
        if (activity == null || update == null) return false;
        // Repeats the comparison on the UI thread, so a direct caller passing an equal or older
        // version gets false and no dialog.
        if (!update.isNewerThan(current)) return false;
        // Showing a dialog on a finishing or destroyed activity has no valid window to attach to,
        // so both cases return false first.
        if (activity.isFinishing()) return false;
        if (activity.isDestroyed()) return false;
        try {
            buildDialog(activity, update).show();
            return true;
        } catch (Throwable t) {
            CrashLog.append(activity, "UpdatePrompt.show", t);
            return false;
        }
    }

    /**
     * Build (without showing) the update dialog. "Later" just dismisses. "Go" opens the browser download.
     */
    static AlertDialog buildDialog(final Activity activity, final UpdateInfo update) {
        return new AlertDialog.Builder(activity)
                .setMessage(update.promptText())
                .setNegativeButton(R.string.update_later, null)
                .setPositiveButton(R.string.update_go, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // The listener captures the activity, so the browser is started from the
                        // same context that showed the dialog.
                        openDownload(activity, update.downloadUrl);
                    }
                })
                .create();
    }

    /**
     * Fire ACTION_VIEW on the downloadUrl (user's browser). URLs rejected by UpdateInfo.isWebUrl are
     * never fired. Never throws; on failure shows a toast instead of crashing.
     */
    static boolean openDownload(Activity activity, String downloadUrl) {
        if (activity == null) return false;
        // An invalid URL gets the same toast as a failed launch, so the user sees one message for
        // every failure.
        if (!UpdateInfo.isWebUrl(downloadUrl)) {
            Toast.makeText(activity, R.string.update_open_failed, Toast.LENGTH_LONG).show();
            return false;
        }
        try {
            // Trimming keeps surrounding whitespace in the fetched URL out of the parsed Uri.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl.trim()));
            // CATEGORY_BROWSABLE limits matches to activities that accept links opened from a
            // browser-like context.
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            activity.startActivity(i); // no FLAG_ACTIVITY_NEW_TASK: launched from a live Activity context
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.update_open_failed, Toast.LENGTH_LONG).show();
            return false;
        } catch (Throwable t) {
            CrashLog.append(activity, "UpdatePrompt.openDownload", t);
            Toast.makeText(activity, R.string.update_open_failed, Toast.LENGTH_LONG).show();
            return false;
        }
    }

    /** Our own installed versionCode, or -1 if it can't be read (then no alert ever fires). */
    @SuppressWarnings("deprecation")
    static long currentVersionCode(Activity activity) {
        try {
            PackageInfo pi = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            // From API 28 getLongVersionCode includes the major version bits; older releases only
            // have the deprecated int field, hence the suppression.
            if (Build.VERSION.SDK_INT >= 28) return pi.getLongVersionCode();
            return pi.versionCode;
        } catch (Throwable t) {
            CrashLog.append(activity, "UpdatePrompt.currentVersionCode", t);
            return -1L;
        }
    }
}
