package events;

/** Asks the floating control service to show its floating button. */
public class FloatControlStartEvent {
}
