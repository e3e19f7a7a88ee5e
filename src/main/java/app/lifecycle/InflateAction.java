/*
 * Holds one onInflate call made while no delegate exists yet: the activity and both bundles are
 * kept until apply replays them.
 */
package app.lifecycle;

import android.app.Activity;
import android.os.Bundle;

final class InflateAction implements LifecycleAction {
    final LifecycleDelegate owner;
    final Activity activity;
    final Bundle persistentState;
    final Bundle savedState;

    /**
     * bundle1 is kept as savedState and bundle2 as persistentState. apply passes them back in that
     * same order.
     */
    InflateAction(LifecycleDelegate delegate, Activity activity, Bundle bundle1, Bundle bundle2) {
        this.owner = delegate;
        this.activity = activity;
        this.savedState = bundle1;
        this.persistentState = bundle2;
    }

    public final void apply(LifecycleListener delegate) {
        // The receiver is whatever LifecycleDelegate.delegateOf returns for owner at the time
        // apply runs.
        LifecycleDelegate.delegateOf(owner).onInflate(activity, savedState, persistentState);
    }

    /**
     * Stage 0 is below every trim threshold, so this action is never dropped.
     */
    public final int getStage() {
        return 0;
    }
}
