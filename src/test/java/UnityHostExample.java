/*
 * Does the Unity host's part: builds the player activity with Robolectric, provides what the host
 * app's merged manifest and the phone provide, and makes the game's calls into the three plugins,
 * printing each answer that comes back. The class name keeps it out of surefire's default test
 * patterns; the README gives its start command. The tests reuse its host steps.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import com.alriria.googlesignin.PluginCallback;
import com.alriria.googlesignin.SignIn;
import com.alriria.googlesignin.SignInHelper;
import com.evlarix.ageverifier.Verifier;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import games.topapp.anrwatchdog.AnrWatchdogBridge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import playservices.SignInScreen;
import playstore.AgeSignalsService;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        Activity player = startPlayer();
        bindAgeSignals(AgeSignalsService.answering(Verifier.USER_STATUS_SUPERVISED, 13, 15,
                "example-install-id", 1765843200000L));

        SignIn signIn = SignInHelper.CreateSignIn("example-web-client-id.apps.googleusercontent.com");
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
        answerSignIn(player, SignInScreen.chosen("104857600", "Ada Player", "ada@example.com", "example-id-token"));
        System.out.println("sign-in: name=" + SignInHelper.GetName(signIn) + " email=" + SignInHelper.GetEmail(signIn)
                + " id=" + SignInHelper.GetId(signIn) + " token=" + SignInHelper.GetAuthToken(signIn)
                + " IsSigned=" + signIn.IsSigned());
        SignInHelper.SignOut(signIn, player);
        System.out.println("sign-out: name=" + SignInHelper.GetName(signIn) + " IsSigned=" + signIn.IsSigned());

        System.out.println("age: onDataReceived" + checkAge(player));

        AnrWatchdogBridge.init(player, 500, false);
        AnrWatchdogBridge.setContext("level-3");
        AnrWatchdogBridge.setAdRequested(true, "interstitial");
        AnrWatchdogBridge.setAdNetwork("example-network");
        System.out.println("anr: main thread stalls past 500 ms");
        System.out.println("anr: pending reports:\n" + awaitReport()
                .replace((char) 1, '\n').replace((char) 2, '\n'));
        AnrWatchdogBridge.clearPendingReports();
        System.out.println("anr: after clearPendingReports: \"" + AnrWatchdogBridge.getPendingReports() + "\"");
    }

    /**
     * What the host app and the phone provide: the player activity, with the Play services version
     * that the merged manifest carries on the app's ApplicationInfo, and Google Play services and
     * the Play Store installed and signed with Google's certificate.
     */
    static Activity startPlayer() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.google.android.gms.version",
                GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        installGooglePackage("com.google.android.gms", GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        installGooglePackage("com.android.vending", 84000000);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void installGooglePackage(String packageName, long versionCode) throws IOException {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.setLongVersionCode(versionCode);
        info.signatures = new Signature[] {new Signature(Files.readAllBytes(Paths.get("stubs/playstore-cert.der")))};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The Play Store's age-signals service on the phone is this one. */
    static void bindAgeSignals(AgeSignalsService service) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.finsky.ageverification.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "AgeSignalsService"), service);
    }

    /** The sign-in screen answers the sign-in intent that the plugin started. */
    static void answerSignIn(Activity player, Intent answer) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent screen = shadowOf(player).getNextStartedActivityForResult().intent;
        shadowOf(player).receiveResult(screen, Activity.RESULT_OK, answer);
    }

    /** Runs the game's age check and returns the four values that reach its listener. */
    static List<Object> checkAge(Activity player) throws InterruptedException {
        List<Object> received = new ArrayList<>();
        Verifier verifier = new Verifier();
        verifier.setVerifierCallbackListener((status, message, min, max) -> received.addAll(List.of(status, message, min, max)));
        verifier.checkAge(player);
        // The answer hops between the library's thread and the main looper.
        for (int i = 0; i < 500 && received.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return received;
    }

    /** Leaves the main looper stalled until the watchdog has recorded it. */
    static String awaitReport() throws InterruptedException {
        for (int i = 0; i < 100 && AnrWatchdogBridge.getPendingReports().isEmpty(); i++) {
            Thread.sleep(50);
        }
        return AnrWatchdogBridge.getPendingReports();
    }
}
