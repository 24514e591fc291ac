/*
 * Callback that receives a bus event already split into type and payload.
 */
package events;

public interface EventListener {
    void onEvent(AppEventType type, Object data);
}
