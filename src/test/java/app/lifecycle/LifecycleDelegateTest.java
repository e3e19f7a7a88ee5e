/*
 * Robolectric tests for LifecycleDelegate's queue. Until a delegate arrives through the
 * StateListener captured in initialize, lifecycle calls are queued, trimmed by later teardown
 * calls and then replayed in order with their arguments; after that they go straight through. A
 * dynamic proxy plays the delegate and logs each method name into calls and its arguments into
 * args. The last tests check the frame shown while no delegate exists, and the resolution button
 * it offers when Play services report a resolvable problem.
 */
package app.lifecycle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LifecycleDelegateTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final LayoutInflater inflater = LayoutInflater.from(context);
    /**
     * Method names in call order, cleared by owner() at the start of each scenario.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Last argument array per method name; a repeated call overwrites the earlier entry.
     */
    private final Map<String, Object[]> args = new HashMap<>();
    /**
     * Set each time the proxy answers onCreateView, so a test can check that this exact view was
     * placed in the frame.
     */
    private View delegateView;
    /**
     * Listener that the latest owner passed to initialize; a test calls onReady on it to hand over
     * the delegate.
     */
    private StateListener ready;
    // Records every call it receives; onCreateView answers a new view.
    private final LifecycleListener delegate = (LifecycleListener) Proxy.newProxyInstance(
            LifecycleListener.class.getClassLoader(), new Class<?>[] {LifecycleListener.class}, (p, m, a) -> {
                calls.add(m.getName());
                args.put(m.getName(), a);
                // Each onCreateView gets a fresh view, kept in delegateView; every other method
                // answers null.
                return m.getName().equals("onCreateView") ? delegateView = new View(context) : null;
            });

    /**
     * Clears the log before building, so calls holds only what the new owner replays or forwards.
     * initialize only captures the listener and makes no delegate, so the owner stays in its
     * queuing state until a test calls ready.onReady.
     */
    private LifecycleDelegate owner() {
        calls.clear();
        return new LifecycleDelegate() {
            @Override
            protected void initialize(StateListener listener) {
                ready = listener;
            }
        };
    }

    /**
     * Drives a fresh owner through inflate, create, createView, start, resume and low memory with
     * no delegate, applies trim, then hands over the delegate and returns the names replayed to
     * it.
     */
    private List<String> replayedAfter(Consumer<LifecycleDelegate> trim) {
        LifecycleDelegate owner = owner();
        owner.onInflate(null, new Bundle(), new Bundle());
        owner.onCreate(null);
        owner.onCreateView(inflater, null, null);
        owner.onStart();
        owner.onResume();
        // onLowMemory is absent from every expected replay, so it is not queued before the
        // delegate exists.
        owner.onLowMemory();
        trim.accept(owner);
        // Nothing reaches the proxy while calls are queued, so everything recorded later comes
        // from replay.
        assertEquals(List.of(), calls);
        ready.onReady(delegate);
        // Copied so that the next owner() call, which clears calls, does not change the returned
        // list.
        return new ArrayList<>(calls);
    }

    @Test
    public void queuedCallsAreReplayedInOrderAndTrimmedByStage() {
        // With no trim all five queued calls replay. Each teardown call drops more from the end:
        // onPause drops onResume, onStop also drops onStart, onDestroyView also drops
        // onCreateView, and onDestroy leaves only onInflate.
        assertEquals(List.of("onInflate", "onCreate", "onCreateView", "onStart", "onResume"), replayedAfter(o -> {}));
        assertEquals(List.of("onInflate", "onCreate", "onCreateView", "onStart"), replayedAfter(LifecycleDelegate::onPause));
        assertEquals(List.of("onInflate", "onCreate", "onCreateView"), replayedAfter(LifecycleDelegate::onStop));
        assertEquals(List.of("onInflate", "onCreate"), replayedAfter(LifecycleDelegate::onDestroyView));
        assertEquals(List.of("onInflate"), replayedAfter(LifecycleDelegate::onDestroy));
    }

    @Test
    public void replayPassesTheQueuedArguments() {
        LifecycleDelegate owner = owner();
        // The same saved bundle goes to both calls; Bundle does not override equals, so
        // assertArrayEquals checks that the very same objects were replayed.
        Bundle attrs = new Bundle(), saved = new Bundle();
        ViewGroup parent = new FrameLayout(context);
        owner.onInflate(null, attrs, saved);
        owner.onCreateView(inflater, parent, saved);
        ready.onReady(delegate);
        // Arguments come back in the order onInflate took them: the activity, null here, then the
        // two bundles.
        assertArrayEquals(new Object[] {null, attrs, saved}, args.get("onInflate"));
        assertArrayEquals(new Object[] {inflater, parent, saved}, args.get("onCreateView"));
    }

    @Test
    public void delegateArrivingAfterOnStartReplacesTheErrorViewAndGetsOnStart() {
        // onReady comes after onStart here, so replay must both swap the view in the frame and
        // deliver onStart.
        LifecycleDelegate owner = owner();
        owner.onCreate(null);
        FrameLayout frame = (FrameLayout) owner.onCreateView(inflater, null, null);
        owner.onStart();
        // Before the delegate exists, the frame's first child is the error layout, whose first
        // child is the message text read by message().
        assertTrue("the error view", frame.getChildAt(0) instanceof LinearLayout);
        ready.onReady(delegate);
        assertEquals(List.of("onCreate", "onCreateView", "onStart"), calls);
        // A single child shows the error view was removed, not just covered by the delegate's
        // view.
        assertEquals(1, frame.getChildCount());
        assertSame(delegateView, frame.getChildAt(0));
    }

    @Test
    public void onceTheDelegateExistsCallsGoStraightThrough() {
        LifecycleDelegate owner = owner();
        owner.onCreate(null);
        ready.onReady(delegate);
        // Cleared so that a second initialize call, which would set it again, shows up in the last
        // assertion.
        ready = null;
        FrameLayout frame = (FrameLayout) owner.onCreateView(inflater, null, null);
        // Once the delegate exists, onCreateView puts the delegate's view straight into the frame,
        // with no error view.
        assertEquals(1, frame.getChildCount());
        assertSame(delegateView, frame.getChildAt(0));
        owner.onStart();
        owner.onResume();
        owner.onLowMemory();
        owner.onSaveInstanceState(new Bundle());
        owner.onPause();
        owner.onStop();
        owner.onDestroyView();
        owner.onDestroy();
        // Every call is forwarded at once and in order, including onLowMemory and
        // onSaveInstanceState, which are never replayed from the queue.
        assertEquals(List.of("onCreate", "onCreateView", "onStart", "onResume", "onLowMemory",
                "onSaveInstanceState", "onPause", "onStop", "onDestroyView", "onDestroy"), calls);
        assertNull("initialize is not asked again", ready);
    }

    @Test
    public void savedStateIsMergedWhileQueuedAndLeftToTheDelegateAfterwards() {
        LifecycleDelegate owner = owner();
        Bundle first = new Bundle(), second = new Bundle(), out = new Bundle();
        first.putString("a", "1");
        first.putString("b", "1");
        second.putString("a", "2");
        // While queued, onSaveInstanceState writes the bundles given to onCreate and onCreateView
        // into out, later ones winning key by key: a is 1 then 2 and ends as 2, and b keeps 1.
        owner.onCreate(first);
        owner.onCreateView(inflater, null, second);
        owner.onSaveInstanceState(out);
        assertEquals("2", out.getString("a"));
        assertEquals("1", out.getString("b"));
        ready.onReady(delegate);
        Bundle after = new Bundle();
        owner.onSaveInstanceState(after);
        // After onReady the owner adds nothing of its own; the call goes to the proxy, which
        // writes nothing, so the bundle stays empty.
        assertTrue(after.isEmpty());
        assertEquals("onSaveInstanceState", calls.get(calls.size() - 1));
    }

    /**
     * Reads the error layout's message: the first child of the frame's first child, as a TextView.
     */
    private String message(FrameLayout frame) {
        return ((TextView) ((ViewGroup) frame.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void errorViewWithoutResolutionShowsOnlyTheMessage() {
        // The bare Robolectric device has no Play Store: SERVICE_INVALID, which has no resolution.
        assertEquals(ConnectionResult.SERVICE_INVALID, GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context));
        FrameLayout frame = (FrameLayout) owner().onCreateView(inflater, null, null);
        assertTrue(message(frame), message(frame).contains("not supported by your device"));
        // With no resolution, no button with id android.R.id.button1 is added.
        assertNull(frame.findViewById(android.R.id.button1));
    }

    @Test
    public void errorViewWithResolutionHasAButtonThatStartsIt() {
        // With the Play Store but no Play services: SERVICE_MISSING, resolved in the Play Store.
        PackageInfo store = new PackageInfo();
        // Installing a package with the store's name is enough for the availability check to
        // report SERVICE_MISSING instead of SERVICE_INVALID.
        store.packageName = "com.android.vending";
        shadowOf(context.getPackageManager()).installPackage(store);
        assertEquals(ConnectionResult.SERVICE_MISSING, GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context));
        // A fragment's inflater has its activity as context, from which the intent can be started.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity's inflater gives the button's click listener an activity as its context;
        // Robolectric still records the start on the application's shadow, which is read below.
        FrameLayout frame = (FrameLayout) owner().onCreateView(LayoutInflater.from(activity), null, null);
        assertTrue(message(frame), message(frame).contains("missing from your device"));
        Button button = frame.findViewById(android.R.id.button1);
        // For SERVICE_MISSING the button is labeled Install.
        assertEquals("Install", button.getText().toString());
        button.performClick();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals("com.android.vending", started.getPackage());
        // The intent targets the store's package and opens the details page of the Play services
        // package.
        assertTrue(started.getDataString(), started.getDataString().startsWith("market://details?id=com.google.android.gms"));
    }
}
