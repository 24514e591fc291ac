/*
 * A bus message made of its type and a payload that may be null.
 */
package events;

public class AppEvent {
    public final AppEventType type;
    public final Object data;

    public AppEvent(AppEventType type, Object data) {
        this.type = type;
        this.data = data;
    }
}
