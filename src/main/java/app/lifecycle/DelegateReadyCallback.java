/*
 * Receives the ready delegate and stores it on the owner, then replays each queued action in queue
 * order. Afterwards it empties the queue and drops the merged saved state.
 */
package app.lifecycle;

import java.util.Iterator;

final class DelegateReadyCallback implements StateListener {
    final  LifecycleDelegate owner;

    DelegateReadyCallback(LifecycleDelegate owner) {
        this.owner = owner;
    }

    @Override
    public final void onReady(LifecycleListener delegate) {
        // This must come first, because each action reads the delegate back from the owner.
        LifecycleDelegate.setDelegateOf(owner, delegate);
        Iterator localIterator = LifecycleDelegate.pendingActionsOf(owner).iterator();
        while (localIterator.hasNext()) {
            ((LifecycleAction) localIterator.next())
                    .apply(LifecycleDelegate.delegateOf(owner));
        }
        LifecycleDelegate.pendingActionsOf(owner).clear();
        LifecycleDelegate.clearSavedStateOf(owner, null);
    }
}
