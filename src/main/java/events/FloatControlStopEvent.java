package events;

/** Asks the floating control service to hide its floating button. */
public class FloatControlStopEvent {
}
