/*
 * Holds an onStart call until the delegate exists, then replays it to whatever
 * LifecycleDelegate.delegateOf returns for its owner; a pause leaves it queued.
 */
package app.lifecycle;

final class StartAction implements LifecycleAction {
    final LifecycleDelegate owner;

    StartAction(LifecycleDelegate delegate) {
        this.owner = delegate;
    }

    public final void apply(LifecycleListener delegate) {
        LifecycleDelegate.delegateOf(owner).onStart();
    }

    /**
     * Trimmed by onStop, onDestroyView and onDestroy.
     */
    public final int getStage() {
        return 4;
    }
}
