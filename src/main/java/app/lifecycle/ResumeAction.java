/*
 * Queued stage-5 action replaying onResume on the delegate; onPause removes it while no delegate
 * exists.
 */
package app.lifecycle;

final class ResumeAction implements LifecycleAction {
    final LifecycleDelegate owner;

    ResumeAction(LifecycleDelegate delegate) {
        owner = delegate;
    }

    public final void apply(LifecycleListener delegate) {
        LifecycleDelegate.delegateOf(owner).onResume();
    }

    public final int getStage() {
        return 5;
    }
}
