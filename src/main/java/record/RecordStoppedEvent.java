package record;

/** The recording has stopped. */
public class RecordStoppedEvent {
}
