/*
 * Queued stage-2 action that, once the delegate is ready, fills the FrameLayout the owner already
 * returned from onCreateView with the delegate's own view. It uses the inflater, parent and bundle
 * captured at that call.
 */
package app.lifecycle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

final class CreateViewAction implements LifecycleAction {
    final LifecycleDelegate owner;
    final FrameLayout container;
    final LayoutInflater inflater;
    final Bundle savedState;
    final ViewGroup parent;

    CreateViewAction(LifecycleDelegate delegate, FrameLayout frameLayout, LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        owner = delegate;
        container = frameLayout;
        inflater = layoutInflater;
        parent = viewGroup;
        savedState = bundle;
    }

    public final void apply(LifecycleListener delegate) {
        // Clears the error view that showErrorView put in this frame while no delegate existed.
        container.removeAllViews();
        View view = LifecycleDelegate.delegateOf(owner).onCreateView(inflater, parent, savedState);
        container.addView(view);
    }

    /**
     * Trimmed by onDestroyView and onDestroy.
     */
    public final int getStage() {
        return 2;
    }
}
