/*
 * Callback through which a subclass hands over its delegate, which ends the queuing phase.
 */
package app.lifecycle;

/**
 * Handed to LifecycleDelegate.initialize; the subclass calls onReady once its delegate exists, and
 * the queued lifecycle calls are then replayed to it.
 */
public interface StateListener {
    void onReady(LifecycleListener delegate);
}
