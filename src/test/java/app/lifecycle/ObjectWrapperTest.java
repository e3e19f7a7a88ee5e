/*
 * Checks ObjectWrapper.ObjectWrapperStub.asInterface on its three kinds of input: null gives null,
 * a stub living in this process comes back as itself, and any other binder is wrapped in an
 * ObjectWrapperProxy.
 */
package app.lifecycle;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObjectWrapperTest {
    @Test
    public void asInterfaceGivesNullForNull() {
        assertNull(ObjectWrapper.ObjectWrapperStub.asInterface(null));
    }

    @Test
    public void asInterfaceGivesAnObjectOfThisProcessItself() {
        ObjectWrapper.ObjectWrapperStub local = new ObjectWrapper.ObjectWrapperStub() {};
        assertSame(local, ObjectWrapper.ObjectWrapperStub.asInterface(local));
    }

    @Test
    public void asInterfaceWrapsAForeignBinderInAProxy() {
        Binder plain = new Binder();
        Binder other = new Binder();
        // The second binder has a local interface attached under the wrapper descriptor, yet that
        // interface is not an ObjectWrapper, so asInterface must still build a proxy rather than
        // return it.
        IInterface notAWrapper = () -> other;
        other.attachInterface(notAWrapper, "com.google.android.gms.dynamic.IObjectWrapper");
        for (Binder binder : new Binder[] {plain, other}) {
            ObjectWrapper wrapper = ObjectWrapper.ObjectWrapperStub.asInterface(binder);
            assertTrue(wrapper instanceof ObjectWrapperProxy);
            // The proxy hands back the binder it wraps.
            assertSame(binder, wrapper.asBinder());
        }
    }
}
