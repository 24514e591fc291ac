package events;

import io.reactivex.rxjava3.observers.DisposableObserver;

/**
 * Hands each event of the bus to its listener; disposing it ends the subscription.
 */
public class EventSubscriber extends DisposableObserver<AppEvent> {
    private final EventListener listener;

    public EventSubscriber(EventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onNext(AppEvent event) {
        listener.onEvent(event.type, event.data);
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }
}
