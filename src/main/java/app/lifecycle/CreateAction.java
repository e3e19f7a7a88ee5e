/*
 * Queued stage-1 action that replays onCreate on the ready delegate with the bundle captured when
 * the owner's onCreate ran.
 */
package app.lifecycle;

import android.os.Bundle;

final class CreateAction implements LifecycleAction {
    final LifecycleDelegate owner;
    final Bundle savedState;

    CreateAction(LifecycleDelegate delegate, Bundle bundle) {
        this.owner = delegate;
        this.savedState = bundle;
    }

    public final void apply(LifecycleListener delegate) {
        LifecycleDelegate.delegateOf(owner).onCreate(savedState);
    }

    public final int getStage() {
        return 1;
    }
}
