package util.throwable;

import V2.h_2;

import i3.l_2;

import java.lang.reflect.Method;

/**
 * Adds a suppressed exception through a reflectively found Throwable.addSuppressed, so this works
 * even where that method cannot be called directly.
 */
public abstract class SuppressionHelper {
    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            l_2.e(cause, "cause");
            l_2.e(exception, "exception");
            Method method = ReflectionCache.addSuppressedMethod;
            // If no matching addSuppressed was found, the call does nothing.
            if (method != null) {
                method.invoke(cause, exception);
            }
        } catch (Throwable thrown) {
            // Any failure, including the InvocationTargetException from invoke, is rethrown
            // unchecked.
            throw sneakyThrow(thrown);
        }
    }
    public k3.c_2 strategy() {
        return new k3.b_2();
    }

    // Rethrows the given throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked throwable escape undeclared. The RuntimeException
        // return type only lets callers write "throw".
        throw (T) thrown;
    }

    // Looks up Throwable's suppression methods once by reflection
    private static final class ReflectionCache {
        public static final ReflectionCache INSTANCE = new ReflectionCache();
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;
        static {
            Method[] methods = Throwable.class.getMethods();
            l_2.b(methods);
            int length = methods.length;
            int i = 0;
            Method method;
            Method candidate;
            // Keeps the first public method named addSuppressed whose parameter-type check matches
            // Throwable. candidate stays null if there is none.
            while (true) {
                method = null;
                if (i >= length) {
                    candidate = null;
                    break;
                }
                candidate = methods[i];
                if (l_2.a(candidate.getName(), "addSuppressed")) {
                    Class[] parameterTypes = candidate.getParameterTypes();
                    l_2.d(parameterTypes, "getParameterTypes(...)");
                    if (l_2.a(h_2.E(parameterTypes), Throwable.class)) {
                        break;
                    }
                }
                i++;
            }
            addSuppressedMethod = candidate;
            // getSuppressed is matched by name only, and the first hit wins.
            for (Method getter : methods) {
                if (l_2.a(getter.getName(), "getSuppressed")) {
                    method = getter;
                    break;
                }
            }
            getSuppressedMethod = method;
        }
    }
}
