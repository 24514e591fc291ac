package listeners;

public interface StateListener<T> {
    void onStateChanged(T state);
}
