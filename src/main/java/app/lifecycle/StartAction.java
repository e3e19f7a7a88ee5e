package app.lifecycle;

final class StopAction implements LifecycleAction {
    final LifecycleDelegate owner;

    StopAction(LifecycleDelegate delegate) {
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
