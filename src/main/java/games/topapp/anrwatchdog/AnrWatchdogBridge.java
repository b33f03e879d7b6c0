/*
 * Detects app-not-responding stalls and keeps a report of each one on disk for the game to
 * collect. init starts an ANRWatchDog on the main Looper once per process and registers activity
 * callbacks that set sPaused. Every detection goes through onAnr, which reads the static ad,
 * context and pause flags, appends one record to a file in the app's files directory, and may kill
 * the process. The game writes the volatile flags through the setters, and the watchdog threads
 * read them. getPendingReports returns the raw file and clearPendingReports deletes it, so callers
 * read before clearing.
 */
package games.topapp.anrwatchdog;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Debug;
import android.os.SystemClock;
import android.util.Log;

import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Entry point the game calls.
 *
 * <p>An {@link ANRWatchDog} watches the android main Looper. A Unity game-thread
 * heartbeat monitor ({@link #startUnityHeartbeatWatchdog}) is also available but is
 * not started by {@link #init}. Reports are persisted to disk so they can be sent to
 * Crashlytics on the next launch.
 */
public final class AnrWatchdogBridge {

    private static final String TAG = "AnrWatchdog";

    // ---- watchdog source tags -------------------------------------------
    /** Reported by the ANRWatchDog that watches the android main Looper thread. */
    static final String SOURCE_MAIN = "main";
    /** Reported by the Unity heartbeat watchdog that watches the Unity game thread. */
    static final String SOURCE_UNITY = "unity";

    // ---- report file format ---------------------------------------------
    static final char RECORD_SEP = 2;  // between records
    /**
     * Values are written without escaping, so a reader splitting on char 1 and char 2 assumes that
     * no value contains either one.
     */
    static final char FIELD_SEP = 1;   // between key=value fields

    private static final String REPORT_FILE = "anr_pending_reports.log";

    /**
     * compareAndSet makes init single-shot even under concurrent calls. Nothing resets it, so the
     * watchdog cannot be restarted within the process.
     */
    private static final AtomicBoolean sStarted = new AtomicBoolean(false);

    /**
     * Defaults are enabled, in the foreground, and report-only for both states until a kill flag
     * is set.
     */
    private static volatile boolean sEnabled = true;
    private static volatile boolean sPaused = false;
    private static volatile boolean sKillInForeground = false;
    private static volatile boolean sKillInBackground = false;

    /**
     * The setters map null to an empty string, so persist never writes "null" for these fields.
     */
    private static volatile String sContext = "";
    private static volatile boolean sAdRequested = false;
    private static volatile String sAdPlacement = "";
    private static volatile String sAdNetwork = "";

    /**
     * Stays null until init succeeds. Until then reportFile returns null, so reads give "" and
     * persist skips writing.
     */
    private static Context sAppContext; // application context, for the file path
    private static ANRWatchDog sWatchDog;

    /** elapsedRealtime() of the last {@link #heartbeat()} from the Unity thread. */
    private static final AtomicLong sLastHeartbeatMs = new AtomicLong(0L);
    /** The Unity game thread, captured on the first heartbeat. */
    private static volatile Thread sUnityThread = null;

    private AnrWatchdogBridge() {
    }

    /**
     * Start the watchdog. Idempotent.
     *
     * @param context               any context (application context is captured)
     * @param timeoutMs             ANR threshold in ms
     * @param killInForeground      if {@code true}, an ANR detected while the app is in the
     *                              foreground kills the process
     */
    public static void init(Context context, int timeoutMs, boolean killInForeground) {
        // Uses the default ignoreDebugger = false.
        init(context, timeoutMs, killInForeground, false);
    }

    public static void init(Context context, int timeoutMs, boolean killInForeground, boolean ignoreDebugger) {
        if (context == null) {
            Log.w(TAG, "init: null context, ignored");
            return;
        }
        // The kill policy is updated even on a duplicate call.
        sKillInForeground = killInForeground;
        // A duplicate call still updates the foreground kill flag above, but its timeoutMs and
        // ignoreDebugger are ignored.
        if (!sStarted.compareAndSet(false, true)) {
            Log.i(TAG, "init: already running, ignoring duplicate call");
            return; // single-shot per process
        }
        // The application context is kept, so no Activity stays referenced by this static field.
        sAppContext = context.getApplicationContext();
        registerLifecycle(sAppContext);
        Log.i(TAG, "init: main-thread watchdog starting timeout=" + timeoutMs
                + "ms killInForeground=" + killInForeground
                + " ignoreDebugger=" + ignoreDebugger
                + " debuggerConnected=" + Debug.isDebuggerConnected());
        startMainThreadWatchdog(timeoutMs, ignoreDebugger);
        // The Unity heartbeat monitor is not started.
        Log.i(TAG, "init: main-thread monitor started (Looper); unity heartbeat monitor OFF");
    }

    /**
     * Called from the Unity game thread. Records that thread on the first call and
     * the time of the latest heartbeat.
     */
    public static void heartbeat() {
        // Whichever thread calls first is recorded and never replaced, so only the Unity thread
        // may call this.
        if (sUnityThread == null) {
            sUnityThread = Thread.currentThread();
            Log.i(TAG, "heartbeat: Unity game thread identified: "
                    + sUnityThread.getName() + " id=" + sUnityThread.getId());
        }
        // elapsedRealtime keeps counting in deep sleep and is not moved by wall-clock changes, so
        // the silence measured from it is a true elapsed time.
        sLastHeartbeatMs.set(SystemClock.elapsedRealtime());
    }

    /** Text context (scene/script) recorded alongside every report. */
    public static void setContext(String context) {
        sContext = context == null ? "" : context;
    }

    /**
     * Whether to kill the process or just report an ANR while the app is in the foreground.
     *
     * @param kill {@code true} = kill on foreground ANR, {@code false} = report-only
     */
    public static void setKillInForeground(boolean kill) {
        sKillInForeground = kill;
    }

    /**
     * Same as {@link #setKillInForeground} but flag applies when the app is in the background.
     */
    public static void setKillInBackground(boolean kill) {
        sKillInBackground = kill;
    }

    /**
     * Global enable/disable flag. While disabled, ANRs are ignored.
     *
     * @param enabled the new state
     */
    public static void setEnabled(boolean enabled) {
        sEnabled = enabled;
        Log.i(TAG, "setEnabled: " + enabled);
    }

    /**
     * Marks whether an ad is currently requested; recorded in every report.
     * Clearing it also clears the ad network.
     *
     * @param requested new state
     * @param placement ad placement label (or empty/null)
     */
    public static void setAdRequested(boolean requested, String placement) {
        sAdRequested = requested;
        // Example: setAdRequested(false, null) leaves requested false, placement "" and network
        // "".
        sAdPlacement = placement == null ? "" : placement;
        if (!requested) sAdNetwork = "";
    }

    /**
     * Ad network recorded in every report.
     *
     * @param network network label (or empty/null)
     */
    public static void setAdNetwork(String network) {
        sAdNetwork = network == null ? "" : network;
    }

    // ---- report-file access ------------------------------------------------

    /**
     * Raw concatenated pending-report records (RECORD_SEP-delimited). Empty when nothing is queued.
     */
    public static String getPendingReports() {
        // Before init this is null, and the method returns "" without touching disk.
        File f = reportFile();
        if (f == null) {
            Log.w(TAG, "getPendingReports: no app context yet, returning empty");
            return "";
        }
        if (!f.exists()) {
            Log.i(TAG, "getPendingReports: no report file at " + f.getAbsolutePath() + " (nothing pending)");
            return "";
        }
        try {
            byte[] b = readAll(f);
            // Decoded as UTF-8, matching the encoding persist writes with.
            String report = new String(b, Charset.forName("UTF-8"));
            int records = 0;
            // Every complete record ends with RECORD_SEP, so this counts complete records; a
            // partly written tail is not counted.
            for (int i = 0; i < report.length(); i++) {
                if (report.charAt(i) == RECORD_SEP) records++;
            }
            Log.i(TAG, "getPendingReports: " + f.getAbsolutePath()
                    + " size=" + f.length() + "B records=" + records);
            return report;
        } catch (Throwable t) {
            Log.w(TAG, "getPendingReports failed: " + t.getMessage());
            return "";
        }
    }

    /**
     * Removes the report file.
     */
    public static void clearPendingReports() {
        File f = reportFile();
        if (f != null && f.exists()) {
            // A failed delete is only logged, so the same records are returned on the next read.
            boolean deleted = f.delete();
            Log.i(TAG, "clearPendingReports: " + f.getAbsolutePath() + " deleted=" + deleted);
        } else {
            Log.i(TAG, "clearPendingReports: nothing to delete");
        }
    }

    // ---- internals --------------------------------------------------------

    /**
     * Watches the android main Looper thread and reports via {@code onAnr(SOURCE_MAIN, ...)}.
     */
    private static void startMainThreadWatchdog(int timeoutMs, boolean ignoreDebugger) {
        // The listener runs on the watchdog's own thread, and it passes the stall length from the
        // ANRError to onAnr.
        sWatchDog = new ANRWatchDog(timeoutMs)
                // report only the main thread's stack
                .setReportMainThreadOnly()
                .setIgnoreDebugger(ignoreDebugger)
                .setANRListener(new ANRWatchDog.ANRListener() {
                    @Override
                    public void onAppNotResponding(ANRError error) {
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        // The ANRError's stack trace carries the main thread's stack at the moment
                        // of detection.
                        error.printStackTrace(pw);
                        onAnr(SOURCE_MAIN, error.duration, sw.toString());
                    }
                });
        // A daemon thread does not keep the process alive on its own.
        sWatchDog.setDaemon(true);
        sWatchDog.start();
        Log.i(TAG, "main-thread monitor started (Looper, thread=" + sWatchDog.getName() + ")");
    }

    /**
     * Watches the Unity game thread via the heartbeat. A stall longer than
     * {@code timeoutMs} is reported once via {@code onAnr(SOURCE_UNITY, ...)} with the
     * Unity thread's stack.
     */
    private static void startUnityHeartbeatWatchdog(final int timeoutMs) {
        // Because a check runs only every timeoutMs, a stall is flagged between one and almost two
        // thresholds after the last heartbeat. Example with 5000: heartbeat at t=0, a check at
        // 4900 sees 4900 < 5000, then a check at 9900 sees 9900 and reports.
        final int pollMs = timeoutMs; // poll cadence = detection threshold
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "unity heartbeat monitor started, poll=" + pollMs + "ms");
                // Wait until the first heartbeat arrives so we never flag the ANR
                // before Unity has even booted.
                while (sLastHeartbeatMs.get() == 0L) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                Log.i(TAG, "unity monitor: first heartbeat received, monitoring started");

                boolean reported = false; // report a single ANR per stall
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        Thread.sleep(pollMs);
                    } catch (InterruptedException e) {
                        return;
                    }
                    // While disabled no check is made, and the next stall after re-enabling is
                    // reported fresh.
                    if (!sEnabled) {
                        // while disabled, reset the stall state
                        reported = false;
                        continue;
                    }
                    long silentMs = SystemClock.elapsedRealtime() - sLastHeartbeatMs.get();
                    Log.d(TAG, "unity monitor: silenceMs=" + silentMs + " threshold=" + timeoutMs);
                    // A single report per stall: later polls during the same freeze only log, and
                    // a fresh heartbeat re-arms the report.
                    if (silentMs >= timeoutMs) {
                        if (!reported) {
                            reported = true;
                            onAnr(SOURCE_UNITY, silentMs, captureUnityThreadStack());
                        } else {
                            Log.w(TAG, "unity monitor: still frozen (silenceMs=" + silentMs + ")");
                        }
                    } else {
                        if (reported) {
                            Log.i(TAG, "unity monitor: recovered after " + silentMs + "ms");
                        }
                        reported = false; // heartbeat is alive again
                    }
                }
                Log.i(TAG, "unity heartbeat monitor stopped");
            }
        });
        // Gives the monitor thread a recognisable name in thread dumps.
        t.setName("|ANR-WatchDog-Unity|");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Captures the Unity game thread's stack trace (the thread that calls
     * {@link #heartbeat()}). If the thread was never identified, returns a note
     * explaining why. Meant to be called from the watchdog thread so the snapshot
     * shows where the game thread is blocked.
     */
    private static String captureUnityThreadStack() {
        Thread unity = sUnityThread;
        // Covers a monitor that runs before any heartbeat call.
        if (unity == null) {
            return "(Unity thread not yet identified — heartbeat() was never called)";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Unity game thread (").append(unity.getName())
                .append(" id=").append(unity.getId()).append(")\n");
        // Taken from the watchdog thread, so it shows where the Unity thread is at that instant;
        // the array can be empty, for example if the thread has ended.
        StackTraceElement[] stack = unity.getStackTrace();
        if (stack.length == 0) {
            sb.append("  (no stack trace available)\n");
        } else {
            for (StackTraceElement el : stack) {
                sb.append("  at ").append(el).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * Single sink for every ANR detection. Persists the report and performs the kill
     * when allowed.
     *
     * @param source "main" (android main Looper) or "unity" (Unity game thread)
     * @param ms     duration of the ANR (ms)
     * @param stack  stack trace
     */
    private static void onAnr(String source, long ms, String stack) {
        // Logged before the enabled check, so even ignored detections leave a log line.
        Log.e(TAG, "onAnr CALLED: source=" + source + " duration=" + ms + "ms"
                + " enabled=" + sEnabled + " paused=" + sPaused + " context=" + sContext);
        if (!sEnabled) {
            Log.w(TAG, "onAnr: watchdog disabled (setEnabled(false)), ignoring");
            return;
        }
        // Read once, so the persisted value and the choice of kill flag agree even if a lifecycle
        // callback changes sPaused during this call.
        boolean paused = sPaused;
        Log.e(TAG, "ANR DETECTED [" + source + "]: duration>=" + ms + "ms"
                + " paused=" + paused
                + " adRequested=" + sAdRequested + " adPlacement=" + sAdPlacement
                + " adNetwork=" + sAdNetwork
                + " context=" + sContext
                + " killInForeground=" + sKillInForeground
                + " killInBackground=" + sKillInBackground);
        Log.e(TAG, "ANR [" + source + "] stack:\n" + stack);

        // Persisting comes before any kill, and its errors are swallowed, so a failed write never
        // prevents the kill.
        try {
            persist(source, ms, paused, stack);
            Log.i(TAG, "onAnr: report persisted (source=" + source + ")");
        } catch (Throwable t) {
            Log.w(TAG, "onAnr: persist failed: " + t);
        }

        // Example: paused true uses sKillInBackground; paused false uses sKillInForeground.
        boolean kill = paused ? sKillInBackground : sKillInForeground;
        if (kill) {
            Log.e(TAG, "onAnr: terminating process (source=" + source + " paused=" + paused + ")");
            android.os.Process.killProcess(android.os.Process.myPid());
            // Runs only if killProcess returns, which ends the process with status 10.
            System.exit(10);
        } else {
            Log.w(TAG, "onAnr: kill disabled — process continues " +
                    "(source=" + source + ", kill flags both false → observe-only)");
        }
    }

    /**
     * Appends one record (fields separated by FIELD_SEP, ended by RECORD_SEP) to the report file.
     *
     * @param source  "main" | "unity"
     * @param ms      duration of the ANR (ms)
     * @param paused  value of sPaused
     * @param stack   stack trace of the ANR
     * @throws Exception IOException while writing to disk
     */
    private static void persist(String source, long ms, boolean paused, String stack) throws Exception {
        File f = reportFile();
        if (f == null) {
            Log.w(TAG, "persist: no app context — cannot write report to disk");
            return;
        }
        StringBuilder rec = new StringBuilder();
        // Wall-clock milliseconds since the epoch, unlike the elapsedRealtime values used for
        // heartbeats.
        rec.append("time=").append(System.currentTimeMillis()).append(FIELD_SEP);
        rec.append("source=").append(source).append(FIELD_SEP);
        rec.append("duration=").append(ms).append(FIELD_SEP);
        rec.append("paused=").append(paused).append(FIELD_SEP);
        rec.append("adRequested=").append(sAdRequested).append(FIELD_SEP);
        rec.append("adPlacement=").append(sAdPlacement).append(FIELD_SEP);
        rec.append("adNetwork=").append(sAdNetwork).append(FIELD_SEP);
        rec.append("context=").append(sContext).append(FIELD_SEP);
        // The stack is the last field and may span many lines; only RECORD_SEP marks where the
        // record ends.
        rec.append("stack=").append(stack);
        rec.append(RECORD_SEP);

        // Opened in append mode, creating the file if it is missing, so each record is added after
        // earlier ones.
        FileOutputStream out = new FileOutputStream(f, true);
        try {
            out.write(rec.toString().getBytes(Charset.forName("UTF-8")));
            out.flush();
            // fsync so the report survives an immediate System.exit()/process death.
            out.getFD().sync();
        } finally {
            out.close();
        }
        // The length is counted in characters, not encoded bytes.
        Log.i(TAG, "persist: wrote report (source=" + source + " " + rec.length()
                + " chars) to " + f.getAbsolutePath()
                + " — will be sent to Crashlytics on next launch");
    }

    private static File reportFile() {
        return sAppContext == null ? null : new File(sAppContext.getFilesDir(), REPORT_FILE);
    }

    private static byte[] readAll(File f) throws Exception {
        // The buffer is sized from the length at this moment. The loop reads until it is full or
        // read reports end of stream, so bytes appended later are not read.
        int len = (int) Math.max(0L, f.length());
        byte[] buf = new byte[len];
        FileInputStream in = new FileInputStream(f);
        try {
            int off = 0;
            while (off < len) {
                int n = in.read(buf, off, len - off);
                if (n <= 0) break;
                off += n;
            }
        } finally {
            in.close();
        }
        return buf;
    }

    private static void registerLifecycle(Context app) {
        // Without an Application the callbacks are never registered. sPaused then stays false, and
        // every stall uses the foreground kill flag.
        if (!(app instanceof Application)) {
            Log.w(TAG, "app context is not Application; lifecycle pause disabled");
            return;
        }
        ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // A switch between two activities pauses one and then resumes the other, so the
                // flag ends up false again.
                sPaused = false;
                Log.d(TAG, "lifecycle: foreground");
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Set on any activity pause, including a brief one such as a dialog activity on
                // top.
                sPaused = true;
                Log.d(TAG, "lifecycle: background/paused");
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
