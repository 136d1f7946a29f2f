package unnamed;

/** Told the outcome of StartupCheck: false closes the app. */
public interface StartupCheckListener {
    void onStartupCheckDone(boolean result);
}
