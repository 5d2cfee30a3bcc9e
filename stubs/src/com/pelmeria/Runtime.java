package com.pelmeria;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the script runtime (a host program that is not rebuilt here). The host supplies
 * the script methods of a generated class with {@link #supply}; {@link #initInstance} binds a new
 * instance to the methods supplied for its class, and {@link #callJSMethod} calls one of them.
 */
public final class Runtime {

    /** A script method: receives the bound instance and the call's arguments in order. */
    public interface ScriptMethod {
        Object call(Object self, Object[] args);
    }

    private static final Map<Class<?>, Map<String, ScriptMethod>> supplied = new HashMap<>();
    private static final Map<Object, Map<String, ScriptMethod>> bound =
            Collections.synchronizedMap(new WeakHashMap<>());

    private Runtime() {
    }

    /** The host side supplies the script method {@code name} for instances of {@code type}. */
    public static synchronized void supply(Class<?> type, String name, ScriptMethod method) {
        supplied.computeIfAbsent(type, t -> new HashMap<>()).put(name, method);
    }

    public static synchronized void initInstance(Object instance) {
        bound.put(instance, supplied.getOrDefault(instance.getClass(), Collections.emptyMap()));
    }

    /**
     * Calls the script method {@code name} bound to {@code instance}. A script number is converted
     * to int where the class expects one; a void method returns null.
     */
    public static Object callJSMethod(Object instance, String name, Class<?> returnType, Object[] args) {
        Map<String, ScriptMethod> methods = bound.get(instance);
        if (methods == null) {
            throw new IllegalStateException("No script instance is bound to "
                    + instance.getClass().getName() + "; Runtime.initInstance was not called");
        }
        ScriptMethod method = methods.get(name);
        if (method == null) {
            throw new IllegalStateException("No script method '" + name + "' was supplied for "
                    + instance.getClass().getName());
        }
        Object result = method.call(instance, args);
        if (returnType == void.class) {
            return null;
        }
        if (returnType == int.class && result instanceof Number) {
            return ((Number) result).intValue();
        }
        return result;
    }
}
