import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.alriria.googlesignin.HelperFragment;
import com.alriria.googlesignin.PluginCallback;
import com.alriria.googlesignin.SignIn;
import com.alriria.googlesignin.SignInHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import playservices.SignInScreen;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Each callback answer is kept as text, in arrival order, so the tests compare whole
     * sequences.
     */
    private final List<String> answers = new ArrayList<>();
    private final PluginCallback callback = new PluginCallback() {
        @Override
        public void onSuccess(int result) {
            answers.add("success " + result);
        }

        @Override
        public void onError(String message) {
            answers.add("error " + message);
        }
    };
    private Activity player;
    private SignIn signIn;

    @Before
    public void setUp() throws Exception {
        player = UnityHostExample.startPlayer();
        signIn = SignInHelper.CreateSignIn("web-client-id");
    }

    @After
    public void releasePendingRequest() {
        // finishRequest only clears the slot when this signIn is still the pending request, so it
        // does nothing once a sign-in has finished.
        HelperFragment.finishRequest(signIn);
    }

    private void signInAs(String id) {
        SignInHelper.LogIn(signIn, player, callback);
        // The screen is answered only after LogIn, because answerSignIn idles the looper and reads
        // the intent that LogIn started.
        UnityHostExample.answerSignIn(player, SignInScreen.chosen(id, "Name " + id, id + "@example.com", "token-" + id));
    }

    @Test
    public void signInGivesTheChosenAccount() {
        signInAs("42");

        // A successful sign-in reports result 0 and nothing else.
        assertEquals(List.of("success 0"), answers);
        assertTrue(signIn.IsSigned());
        assertEquals("Name 42", SignInHelper.GetName(signIn));
        assertEquals("42@example.com", SignInHelper.GetEmail(signIn));
        assertEquals("42", SignInHelper.GetId(signIn));
        assertEquals("token-42", SignInHelper.GetAuthToken(signIn));
    }

    @Test
    public void signOutClearsTheProfile() {
        signInAs("42");
        SignInHelper.SignOut(signIn, player);

        assertFalse(signIn.IsSigned());
        assertNull(SignInHelper.GetName(signIn));
        assertNull(SignInHelper.GetEmail(signIn));
        assertNull(SignInHelper.GetId(signIn));
        assertNull(SignInHelper.GetAuthToken(signIn));
    }

    @Test
    public void cancelledSignInReachesOnError() {
        SignInHelper.LogIn(signIn, player, callback);
        UnityHostExample.answerSignIn(player, SignInScreen.failed(12501));

        assertEquals(1, answers.size());
        assertTrue(answers.get(0), answers.get(0).startsWith("error 12501"));
        assertFalse(signIn.IsSigned());
    }

    @Test
    public void oneRequestRunsAtATime() {
        // A null activity and a pending request both make startRequest return false, and the test
        // expects the same error text for both.
        SignInHelper.LogIn(signIn, null, callback);
        assertEquals(List.of("error request not started"), answers);
        SignInHelper.LogIn(signIn, player, callback);
        SignInHelper.LogIn(signIn, player, callback);
        assertEquals("error request not started", answers.get(1));

        UnityHostExample.answerSignIn(player, SignInScreen.chosen("1", "One", "one@example.com", "t1"));
        // The refused second LogIn never started a sign-in screen, so only one intent was waiting.
        assertNull(shadowOf(player).getNextStartedActivityForResult());
        assertEquals("success 0", answers.get(2));

        // Once the first has finished, a new sign-in starts again.
        signInAs("2");
        assertEquals("success 0", answers.get(3));
        assertEquals("2", SignInHelper.GetId(signIn));
    }

    @Test
    public void resultForAnotherRequestLeavesTheStateUntouched() {
        SignInHelper.LogIn(signIn, player, callback);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling runs the commit that adds the HelperFragment, which is the activity's only
        // fragment.
        HelperFragment helper = (HelperFragment) player.getFragmentManager().getFragments().get(0);

        // Request code 1 stands for a result the sign-in did not start; it reaches the pending
        // request, which ignores it.
        helper.onActivityResult(1, Activity.RESULT_OK, SignInScreen.chosen("9", "Nine", "nine@example.com", "t9"));

        assertTrue(answers.isEmpty());
        assertFalse(signIn.IsSigned());
        // The request is still pending after the foreign result, so a new LogIn is refused and is
        // the only answer.
        SignInHelper.LogIn(signIn, player, callback);
        assertEquals(List.of("error request not started"), answers);
    }
}
