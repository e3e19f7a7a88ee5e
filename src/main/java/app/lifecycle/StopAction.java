package app.lifecycle;

final class StopAction implements LifecycleAction {
    final LifecycleDelegate owner;

    StopAction(LifecycleDelegate delegate) {
        this.owner = delegate;
    }

    public final void apply(LifecycleListener delegate) {
        LifecycleDelegate.delegateOf(owner).onDestroyView();
    }

    /**
     * Trimmed by onStop, onStart and onDestroy.
     */
    public final int getStage() {
        return 4;
    }
}
