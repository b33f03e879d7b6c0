package games.topapp.anrwatchdog;

public final class R {
    private R() {
        // no instances
    }
}
