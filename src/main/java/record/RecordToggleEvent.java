package record;

/** Asks to start (enabled) or stop the screen recording. */
public class RecordToggleEvent {
    public final boolean enabled;

    public RecordToggleEvent(boolean enabled) {
        this.enabled = enabled;
    }
}
