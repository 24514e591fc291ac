/*
 * Keeps one shared container of Rx subscriptions: enqueue adds to it, and release disposes
 * everything added so far.
 */
package app.recorder;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

public class RecorderManager {
    private static CompositeDisposable session = null;

    public static void enqueue(Disposable d){
        getSession().add(d);
    }
    /**
     * The next enqueue gets a fresh container, since adding to a disposed CompositeDisposable
     * disposes the item at once.
     */
    public static void release(){
        getSession().dispose();
    }

    // Recreates the container once the previous one has been released
    private static CompositeDisposable getSession(){
        if(session==null || session.isDisposed()){
            session = new CompositeDisposable();
        }
        return session;
    }
}
