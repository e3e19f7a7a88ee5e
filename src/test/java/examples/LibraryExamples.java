/*
 * Three examples of the app's library classes that only print; Robolectric runs them in name
 * order, so the output reads example1, example2, example3. The first drives a LifecycleDelegate
 * subclass by hand through host lifecycle calls before any delegate exists. It then hands in a
 * PrintingDelegate through the StateListener it kept, printing what the frame shows before and
 * after. The second passes null, a local ObjectWrapperStub and a plain Binder to asInterface. The
 * third adds a suppressed exception and rolls a die with strategy(). Nothing is asserted, so these
 * examples fail only if a call throws.
 */
package examples;

import android.app.Activity;
import android.os.Binder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.lifecycle.LifecycleDelegate;
import app.lifecycle.LifecycleListener;
import app.lifecycle.ObjectWrapper;
import app.lifecycle.StateListener;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import util.throwable.SuppressionHelper;

/**
 * Runnable examples of the library pieces; they only print. Run them with
 * mvn -B -q test -Dtest=LibraryExamples -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LibraryExamples {

    /** A delegate that prints the calls it receives; its view is a TextView. */
    static class PrintingDelegate implements LifecycleListener {
        /**
         * Each call prints one line indented by two spaces, so the delegate's calls show nested
         * under the host lines that the examples print.
         */
        public void onInflate(Activity a, Bundle b1, Bundle b2) { System.out.println("  delegate.onInflate"); }
        public void onCreate(Bundle b) { System.out.println("  delegate.onCreate"); }
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle b) {
            System.out.println("  delegate.onCreateView");
            // A TextView with fixed text, so that shows() can tell this view apart from the error
            // view, which is a ViewGroup.
            TextView view = new TextView(inflater.getContext());
            view.setText("the delegate's view");
            return view;
        }
        public void onStart() { System.out.println("  delegate.onStart"); }
        public void onResume() { System.out.println("  delegate.onResume"); }
        public void onPause() { System.out.println("  delegate.onPause"); }
        public void onStop() { System.out.println("  delegate.onStop"); }
        public void onDestroyView() { System.out.println("  delegate.onDestroyView"); }
        public void onDestroy() { System.out.println("  delegate.onDestroy"); }
        public void onLowMemory() { System.out.println("  delegate.onLowMemory"); }
        public void onSaveInstanceState(Bundle b) { System.out.println("  delegate.onSaveInstanceState"); }
    }

    /** Keeps the StateListener so that the delegate can be handed in later, as after a load. */
    static class LateDelegate extends LifecycleDelegate {
        /**
         * Set only by initialize. example1 dereferences it after onStart, so LifecycleDelegate
         * must have called initialize by then, or the example throws NullPointerException.
         */
        StateListener listener;

        @Override
        protected void initialize(StateListener listener) {
            this.listener = listener;
        }
    }

    static String shows(FrameLayout frame) {
        // Only the frame's first child is inspected; an empty frame gives null here, and the
        // getClass call below then throws.
        View child = frame.getChildAt(0);
        if (child instanceof ViewGroup) { // the error view: a message, and a button when there is a resolution
            ViewGroup error = (ViewGroup) child;
            return "error view \"" + ((TextView) error.getChildAt(0)).getText() + "\""
                    + (error.getChildCount() > 1 ? " + button \"" + ((TextView) error.getChildAt(1)).getText() + "\"" : " (no button)");
        }
        // Any child that is not a ViewGroup is cast to TextView, so another view type throws
        // ClassCastException.
        return child.getClass().getSimpleName() + " \"" + ((TextView) child).getText() + "\"";
    }

    @Test
    public void example1_lifecycleDelegateWhoseDelegateArrivesAfterOnStart() {
        System.out.println("== LifecycleDelegate: the delegate arrives after onStart");
        // setup() takes the activity through create, start and resume, giving LayoutInflater.from
        // a context to inflate with.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LateDelegate owner = new LateDelegate();
        System.out.println("host: onCreate, onCreateView, onStart (no delegate yet, nothing reaches it)");
        owner.onCreate(null);
        // There is no parent and no saved state; the cast assumes the view LifecycleDelegate
        // returns is a FrameLayout.
        FrameLayout frame = (FrameLayout) owner.onCreateView(LayoutInflater.from(activity), null, null);
        owner.onStart();
        System.out.println("frame shows: " + shows(frame));
        System.out.println("subclass: listener.onReady(delegate) -> queued calls replayed:");
        // The delegate is handed in only after onCreate, onCreateView and onStart have already run
        // on the owner.
        owner.listener.onReady(new PrintingDelegate());
        System.out.println("frame shows: " + shows(frame));
        System.out.println("host: onResume, onPause, onStop (straight through):");
        owner.onResume();
        owner.onPause();
        owner.onStop();
    }

    @Test
    public void example2_objectWrapperAsInterface() {
        System.out.println("== ObjectWrapper.ObjectWrapperStub.asInterface");
        ObjectWrapper.ObjectWrapperStub local = new ObjectWrapper.ObjectWrapperStub() {};
        Binder foreign = new Binder();
        // A Binder that is not an ObjectWrapperStub, so the printout shows what asInterface wraps
        // it in and whether asBinder gives the same binder back.
        ObjectWrapper wrapped = ObjectWrapper.ObjectWrapperStub.asInterface(foreign);
        System.out.println("asInterface(null)         -> " + ObjectWrapper.ObjectWrapperStub.asInterface(null));
        System.out.println("asInterface(local stub)   -> the stub itself: " + (ObjectWrapper.ObjectWrapperStub.asInterface(local) == local));
        System.out.println("asInterface(plain Binder) -> " + wrapped.getClass().getSimpleName()
                + " around that binder: " + (wrapped.asBinder() == foreign));
    }

    @Test
    public void example3_suppressionHelper() {
        System.out.println("== SuppressionHelper");
        SuppressionHelper helper = new SuppressionHelper() {};
        Exception cause = new java.io.IOException("write failed");
        helper.addSuppressed(cause, new IllegalStateException("close failed too"));
        System.out.println("addSuppressed -> " + cause + " suppresses " + Arrays.toString(cause.getSuppressed()));
        kotlin.random.Random random = helper.strategy();
        // Kotlin's nextInt(from, until) excludes until, so nextInt(1, 7) gives 1 to 6.
        System.out.println("strategy() -> " + random.getClass().getName() + ", a die roll nextInt(1, 7) = " + random.nextInt(1, 7));
    }
}
