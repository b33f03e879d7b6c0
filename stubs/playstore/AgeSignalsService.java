/*
 * Stand-in for the Play Store's age-signals service, which is not rebuilt. The age-signals
 * library binds it through com.google.android.finsky.ageverification.BIND and calls
 * checkAgeRange; it answers with the player's values it was given, or with an error code.
 * The library binds only to a com.android.vending package signed with ../playstore-cert.der, the
 * Play Store's public certificate.
 */
package playstore;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.play.agesignals.protocol.IAgeSignalsService;
import com.google.android.play.agesignals.protocol.IAgeSignalsServiceCallback;

public class AgeSignalsService extends IAgeSignalsService.Stub {

    private final Bundle answer = new Bundle();
    private final boolean failing;

    private AgeSignalsService(boolean failing) {
        this.failing = failing;
    }

    /** Answers with these values; a null value is left out of the answer. */
    public static AgeSignalsService answering(Integer userStatus, Integer ageLower, Integer ageUpper,
            String installId, Long mostRecentApprovalDate) {
        AgeSignalsService service = new AgeSignalsService(false);
        if (userStatus != null) service.answer.putInt("user.status", userStatus);
        if (ageLower != null) service.answer.putInt("age.range.lower", ageLower);
        if (ageUpper != null) service.answer.putInt("age.range.upper", ageUpper);
        if (installId != null) service.answer.putString("install.id", installId);
        if (mostRecentApprovalDate != null) {
            service.answer.putLong("most.recent.approval.date", mostRecentApprovalDate);
        }
        return service;
    }

    /** Answers every check with this error code. */
    public static AgeSignalsService failing(int errorCode) {
        AgeSignalsService service = new AgeSignalsService(true);
        service.answer.putInt("error.code", errorCode);
        return service;
    }

    @Override
    public void checkAgeRange(String packageName, Bundle request, IAgeSignalsServiceCallback callback)
            throws RemoteException {
        if (failing) {
            callback.onError(answer);
        } else {
            callback.onCompleteCheckAgeSignals(answer);
        }
    }
}
