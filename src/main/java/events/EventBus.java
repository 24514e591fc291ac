/*
 * Holds one app-wide stream of AppEvents, created on the first getInstance call; post pushes an
 * event to every current subscriber, which receives it on the Android main thread.
 */
package events;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import io.reactivex.rxjava3.subjects.Subject;

/**
 * App-wide bus of AppEvents; subscribers hear each event on the main thread.
 */
public class EventBus {
    private static EventBus instance;
    /**
     * Subscribers get only events posted after they subscribe; serializing lets post be called
     * from any thread.
     */
    private final Subject<AppEvent> subject = PublishSubject.<AppEvent>create().toSerialized();

    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public Disposable subscribe(EventSubscriber subscriber) {
        return subject.observeOn(AndroidSchedulers.mainThread()).subscribeWith(subscriber);
    }

    public void post(AppEvent event) {
        subject.onNext(event);
    }
}
