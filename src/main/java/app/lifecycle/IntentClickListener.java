/*
 * Click handler that starts a stored intent from a stored context.
 */
package app.lifecycle;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

/**
 * Starts the error view's resolution intent when its button is clicked.
 */
final class IntentClickListener implements View.OnClickListener {
    final Context context;
    final Intent intent;

    IntentClickListener(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public final void onClick(View view) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If no activity can take the intent, the failure is logged under the
            // LifecycleDelegate tag and the click does nothing more, so a device without a
            // matching app does not crash.
            Log.e("LifecycleDelegate", "Failed to start resolution intent", e);
        }
    }
}
