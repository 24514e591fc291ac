package record;

/** The recording clock, as "mm:ss". */
public class RecordTimeEvent {
    public final String text;

    public RecordTimeEvent(String text) {
        this.text = text;
    }
}
