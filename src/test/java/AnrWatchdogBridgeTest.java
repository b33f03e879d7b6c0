import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import games.topapp.anrwatchdog.AnrWatchdogBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The watchdog starts once per process, and Robolectric drops its pending tick between tests, so
 * one test runs the stalls in turn. A stall is the main looper left unidled past the timeout;
 * idling it lets the watchdog's tick run and arms it for the next stall.
 */
@RunWith(RobolectricTestRunner.class)
public class AnrWatchdogBridgeTest {

    private static final int TIMEOUT_MS = 300;

    @Test
    public void stallsAreRecordedWithTheTagsAndPolicyOfTheirTime() throws Exception {
        ActivityController<Activity> player = Robolectric.buildActivity(Activity.class).setup();
        AnrWatchdogBridge.init(player.get(), TIMEOUT_MS, false);
        AnrWatchdogBridge.setContext("scene-1");
        AnrWatchdogBridge.setAdRequested(true, "rewarded");
        AnrWatchdogBridge.setAdNetwork("network-a");
        AnrWatchdogBridge.clearPendingReports();

        String report = UnityHostExample.awaitReport();
        String[] fields = report.substring(0, report.length() - 1).split("\u0001");
        assertEquals('\u0002', report.charAt(report.length() - 1));
        assertEquals("source=main", fields[1]);
        assertTrue(fields[2], fields[2].startsWith("duration="));
        assertEquals("paused=false", fields[3]);
        assertEquals("adRequested=true", fields[4]);
        assertEquals("adPlacement=rewarded", fields[5]);
        assertEquals("adNetwork=network-a", fields[6]);
        assertEquals("context=scene-1", fields[7]);
        assertTrue(fields[8], fields[8].startsWith("stack=com.github.anrwatchdog.ANRError"));
        AnrWatchdogBridge.clearPendingReports();
        assertEquals("", AnrWatchdogBridge.getPendingReports());

        // Disabled: a stall is ignored.
        AnrWatchdogBridge.setEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(TIMEOUT_MS * 4);
        assertEquals("", AnrWatchdogBridge.getPendingReports());

        // Paused: the lifecycle callbacks mark the record; clearing the ad request clears its network.
        AnrWatchdogBridge.setEnabled(true);
        AnrWatchdogBridge.setAdRequested(false, null);
        player.pause();
        shadowOf(Looper.getMainLooper()).idle();
        report = UnityHostExample.awaitReport();
        assertTrue(report, report.contains("\u0001paused=true\u0001adRequested=false\u0001adPlacement=\u0001adNetwork=\u0001"));
        AnrWatchdogBridge.clearPendingReports();
    }
}
