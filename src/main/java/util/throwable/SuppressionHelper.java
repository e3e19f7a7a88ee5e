/*
 * Calls Throwable.addSuppressed through a Method that ReflectionCache looks up once by reflection.
 * If the lookup found nothing, the call does nothing. Anything thrown along the way is rethrown
 * unchanged by sneakyThrow, without being declared or wrapped. strategy() is separate and only
 * builds a random generator.
 */
package util.throwable;

import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.Intrinsics;

import java.lang.reflect.Method;

public abstract class SuppressionHelper {
    /**
     * Null arguments fail the Intrinsics checks inside the try and are rethrown as they are.
     * Errors from addSuppressed itself come out wrapped by Method.invoke. For example, passing the
     * same throwable twice makes addSuppressed throw IllegalArgumentException, which escapes as an
     * InvocationTargetException.
     */
    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            Intrinsics.checkNotNullParameter(cause, "cause");
            Intrinsics.checkNotNullParameter(exception, "exception");
            Method method = ReflectionCache.addSuppressedMethod;
            if (method != null) {
                method.invoke(cause, exception);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    /**
     * Builds a new instance on every call; nothing is cached.
     */
    public kotlin.random.Random strategy() {
        return new kotlin.random.FallbackThreadLocalRandom();
    }

    // Rethrows the given throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type parameter is erased at run time, so the throw passes any checked
        // exception without a throws clause. The RuntimeException return type lets callers write
        // "throw sneakyThrow(...)", although the method never returns.
        throw (T) thrown;
    }

    // Looks up Throwable's suppression methods once by reflection
    private static final class ReflectionCache {
        public static final ReflectionCache INSTANCE = new ReflectionCache();
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;
        static {
            // The static block runs once, when the JVM initializes the class on first use.
            // getMethods returns only public methods, including inherited ones.
            Method[] methods = Throwable.class.getMethods();
            Intrinsics.checkNotNull(methods);
            int length = methods.length;
            int i = 0;
            Method method;
            Method candidate;
            while (true) {
                // method is reset on each pass and is still null after the loop, which leaves it
                // ready for the getSuppressed search below.
                method = null;
                if (i >= length) {
                    candidate = null;
                    break;
                }
                candidate = methods[i];
                if (Intrinsics.areEqual(candidate.getName(), "addSuppressed")) {
                    Class[] parameterTypes = candidate.getParameterTypes();
                    Intrinsics.checkNotNullExpressionValue(parameterTypes, "getParameterTypes(...)");
                    // singleOrNull returns null unless there is exactly one parameter, so only an
                    // overload taking a single Throwable matches; candidate stays null if none
                    // does.
                    if (Intrinsics.areEqual(ArraysKt.singleOrNull(parameterTypes), Throwable.class)) {
                        break;
                    }
                }
                i++;
            }
            addSuppressedMethod = candidate;
            // getSuppressed is matched by name alone, and the first match wins.
            for (Method getter : methods) {
                if (Intrinsics.areEqual(getter.getName(), "getSuppressed")) {
                    method = getter;
                    break;
                }
            }
            getSuppressedMethod = method;
        }
    }
}
