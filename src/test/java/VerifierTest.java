import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evlarix.ageverifier.Verifier;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import playstore.AgeSignalsService;

@RunWith(RobolectricTestRunner.class)
public class VerifierTest {

    private Activity player;

    @Before
    public void setUp() throws Exception {
        player = UnityHostExample.startPlayer();
    }

    @Test
    public void playAnswerReachesTheListener() throws Exception {
        UnityHostExample.bindAgeSignals(AgeSignalsService.answering(Verifier.USER_STATUS_SUPERVISED, 13, 15, "install-7", 1L));

        // The supervised status is expected to reach the listener as 1, with the install id as the
        // message; the approval date never reaches it.
        assertEquals(List.of(1, "install-7", 13, 15), UnityHostExample.checkAge(player));
    }

    @Test
    public void missingValuesAreMapped() throws Exception {
        UnityHostExample.bindAgeSignals(AgeSignalsService.answering(null, null, null, null, null));

        // An empty answer maps to status 6, an empty message and -1 for both age bounds.
        assertEquals(List.of(6, "", -1, -1), UnityHostExample.checkAge(player));
    }

    @Test
    public void playErrorReachesTheListenerAsText() throws Exception {
        UnityHostExample.bindAgeSignals(AgeSignalsService.failing(-3));

        List<Object> received = UnityHostExample.checkAge(player);
        assertEquals(-1, received.get(0));
        // The error code from the service appears only inside the message text.
        assertTrue(String.valueOf(received.get(1)), String.valueOf(received.get(1)).contains("-3"));
        assertEquals(List.of(-1, -1), received.subList(2, 4));
    }

    @Test
    public void nullContextIsReported() throws Exception {
        // No service is bound here; the null context is caught before any binding.
        assertEquals(List.of(-1, "Context is null", -1, -1), UnityHostExample.checkAge(null));
    }
}
