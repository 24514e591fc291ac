/*
 * Receives each event that AppEventBus delivers, always on the main thread.
 */
package bus;

public interface AppEventListener {
    void onAppEvent(Object event);
}
