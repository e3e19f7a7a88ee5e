/*
 * Stands in for a LifecycleListener that may not exist yet. Each lifecycle call is either
 * forwarded to the delegate or, while the delegate is null, queued as a LifecycleAction and
 * followed by a call to initialize. When the listener passed to initialize reports ready, the
 * delegate is set and the queue is replayed. Teardown calls made before that point trim queued
 * actions by stage instead, and incoming bundles are merged so onSaveInstanceState can still hand
 * them back.
 */
package app.lifecycle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.internal.ConnectionErrorMessages;

public abstract class LifecycleDelegate {
    /**
     * Null until DelegateReadyCallback installs it; the lifecycle methods branch on this.
     */
    private LifecycleListener delegate;
    private final StateListener stateListener = new DelegateReadyCallback(this);
    /**
     * Created lazily by addPendingAction; it is ordered oldest first and trimmed from the tail.
     */
    private LinkedList<LifecycleAction> pendingActions;
    /**
     * Merge of the non-null bundles passed while queuing; cleared once the queue is replayed.
     */
    private Bundle savedState;


    /**
     * Builds the error view from the current Google Play services availability result. It is a
     * vertical layout holding the error message. A button with its click handled by
     * IntentClickListener is added only when Play services supplies a resolution intent for that
     * result.
     */
    public static void buildErrorView(final FrameLayout layout){
        GoogleApiAvailability apiAvailability
                = GoogleApiAvailability.getInstance();
        final Context context = layout.getContext();
        final int resultCode
                = apiAvailability.isGooglePlayServicesAvailable(context);
        String resultCodeToErrorMessage
                = ConnectionErrorMessages.getErrorMessage(context, resultCode);
        String resultCodeToErrorTitle
                = ConnectionErrorMessages.getErrorDialogButtonMessage(context, resultCode);

        LinearLayout errorRootView = new LinearLayout(layout.getContext());
        errorRootView.setOrientation(LinearLayout.VERTICAL);
        errorRootView.setLayoutParams(
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT)
        );
        layout.addView(errorRootView);

        TextView textView = new TextView(layout.getContext());
        textView.setLayoutParams(
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT)
        );
        textView.setText(resultCodeToErrorMessage);
        errorRootView.addView(textView);

        final Intent intent
                = apiAvailability.getErrorResolutionIntent(context, resultCode, null);

        if (intent != null) {
            Button tryAgain
                    = new Button(context);
            tryAgain.setId(android.R.id.button1);
            tryAgain.setLayoutParams(
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                            FrameLayout.LayoutParams.WRAP_CONTENT)
            );
            tryAgain.setText(resultCodeToErrorTitle);
            errorRootView.addView(tryAgain);
            tryAgain.setOnClickListener(
                    new IntentClickListener(context, intent)
            );
        }
    }

    /**
     * These package-level accessors let the action and callback classes in this package reach the
     * private fields.
     */
    static LifecycleListener delegateOf(LifecycleDelegate owner) {
        return owner.delegate;
    }

    static LinkedList<LifecycleAction> pendingActionsOf(LifecycleDelegate owner) {
        return owner.pendingActions;
    }

    static void setDelegateOf(LifecycleDelegate owner, LifecycleListener delegate) {
        owner.delegate = delegate;
    }

    // The saved state is always cleared; the passed bundle is not used.
    static void clearSavedStateOf(LifecycleDelegate owner, Bundle bundle) {
        owner.savedState = null;
    }

    // Drops queued actions whose stage is at or beyond the given one
    private final void trimPendingActions(int priority) {
        while (!pendingActions.isEmpty()
                && pendingActions.getLast().getStage() >= priority) {
            pendingActions.removeLast();
        }
    }

    protected abstract void initialize(StateListener listener);

    /**
     * Runs the action at once if the delegate exists. Otherwise it queues the action, merges the
     * bundle and calls initialize again, so initialize may be called once per queued call.
     */
    private final void addPendingAction(Bundle savedState,
                                        LifecycleAction action) {
        LifecycleListener currentDelegate = this.delegate;
        if (currentDelegate != null) {
            action.apply(delegate);
            return;
        }
        if (pendingActions == null) {
            pendingActions = new LinkedList<LifecycleAction>();
        }
        pendingActions.add(action);
        if (savedState != null) {
            if (this.savedState == null) {
                // The first bundle is cloned and later ones are merged with putAll, so a key
                // repeated in a later bundle overwrites the earlier value.
                this.savedState = ((Bundle) savedState.clone());
            } else {
                this.savedState.putAll(savedState);
            }
        }
        initialize(stateListener);
    }

    public LifecycleListener getDelegate() {
        return delegate;
    }

    protected void showErrorView(FrameLayout frameLayout) {
        buildErrorView(frameLayout);
    }

    public void onCreate(Bundle bundle) {
        addPendingAction(bundle, new CreateAction(this, bundle));
    }

    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup viewGroup,
                             Bundle bundle) {
        FrameLayout frameLayout = new FrameLayout(layoutInflater.getContext());
        addPendingAction(bundle, new CreateViewAction(this, frameLayout,
                layoutInflater, viewGroup, bundle));
        // There is still no delegate after queuing, so the frame shows the error view until
        // CreateViewAction replaces it.
        if (delegate == null) {
            showErrorView(frameLayout);
        }
        return frameLayout;
    }

    public void onDestroy() {
        LifecycleListener lifecycleListener = delegate;
        if (lifecycleListener != null) {
            lifecycleListener.onDestroy();
        }
        else {
            // Without a delegate, this drops queued tail actions of stage 1 and above, so a later
            // delegate never sees them.
            trimPendingActions(1);
        }
    }

    public void onStart() {
        // Queues a StartAction (stage 4), which calls the delegate's onStart.
        addPendingAction(null, new StartAction(this));
    }

    public void onInflate(final Activity activity,
                          final Bundle bundle1,
                          final Bundle bundle2) {
        addPendingAction(bundle2, new InflateAction(
                this, activity, bundle1, bundle2));
    }

    public void onLowMemory() {
        LifecycleListener lifecycleListener = delegate;
        if (lifecycleListener != null) {
            lifecycleListener.onLowMemory();
        }
    }

    public void onPause() {
        LifecycleListener lifecycleListener = delegate;
        if (lifecycleListener != null) {
            lifecycleListener.onPause();
        }
        else {
            // Stage 5 removes a queued ResumeAction that has not reached the delegate yet.
            trimPendingActions(5);
        }
    }

    public void onResume() {
        addPendingAction(null, new ResumeAction(this));
    }

    public void onSaveInstanceState(Bundle bundle) {
        LifecycleListener lifecycleListener = delegate;
        if (lifecycleListener != null) {
            lifecycleListener.onSaveInstanceState(bundle);
        } else if (savedState != null) {
            bundle.putAll(savedState);
        }
    }

    public void onDestroyView() {
        LifecycleListener lifecycleListener = delegate;
        if (lifecycleListener != null) {
            lifecycleListener.onDestroyView();
        } else {
            // Removes a queued CreateViewAction and any later-stage tail actions, leaving a queued
            // CreateAction in place.
            trimPendingActions(2);
        }
    }

    public void onStop() {
        LifecycleListener lifecycleListener = delegate;
        if (lifecycleListener != null) {
            lifecycleListener.onStop();
        } else {
            // Trims queued actions of stage 4 and up, such as a queued ResumeAction at stage 5.
            trimPendingActions(4);
        }
    }

}
