/*
 * Does the Unity host's part: builds the player activity with Robolectric and makes the game's
 * calls into the three plugins, printing each answer that comes back. The class name keeps it out
 * of surefire's default test patterns; the README gives its start command.
 */
import android.app.Activity;

import com.alriria.googlesignin.PluginCallback;
import com.alriria.googlesignin.SignIn;
import com.alriria.googlesignin.SignInHelper;
import com.evlarix.ageverifier.Verifier;

import games.topapp.anrwatchdog.AnrWatchdogBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        Activity player = Robolectric.buildActivity(Activity.class).setup().get();

        AnrWatchdogBridge.init(player, 2000, false);
        System.out.println("anr: init done, pending reports=" + AnrWatchdogBridge.getPendingReports().length() + " chars");

        Verifier verifier = new Verifier();
        verifier.setVerifierCallbackListener((status, message, min, max) ->
                System.out.println("age: status=" + status + " message=" + message + " min=" + min + " max=" + max));
        verifier.checkAge(player);

        SignIn signIn = SignInHelper.CreateSignIn("example-web-client-id");
        SignInHelper.LogIn(signIn, player, new PluginCallback() {
            @Override
            public void onSuccess(int result) {
                System.out.println("sign-in: onSuccess(" + result + ")");
            }

            @Override
            public void onError(String message) {
                System.out.println("sign-in: onError(" + message + ")");
            }
        });
        System.out.println("sign-in: IsSigned=" + signIn.IsSigned());
    }
}
