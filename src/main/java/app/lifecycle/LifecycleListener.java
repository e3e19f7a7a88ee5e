/*
 * Callbacks the real delegate implements. LifecycleDelegate calls them directly once a delegate
 * exists; before that, it calls them through queued actions that are replayed when the delegate
 * becomes ready.
 */
package app.lifecycle;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface LifecycleListener {
    void onCreate(Bundle bundle);

    View onCreateView(LayoutInflater layoutInflater,
                      ViewGroup viewGroup,
                      Bundle bundle);

    void onDestroy();

    void onDestroyView();

    void onInflate(Activity activity,
                   Bundle bundle1,
                   Bundle bundle2);

    void onLowMemory();

    void onPause();

    void onResume();

    void onSaveInstanceState(Bundle bundle);

    void onStart();

    void onStop();
}
