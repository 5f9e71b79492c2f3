package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Map;

/**
 * Implements listener interfaces known only at run time with java.lang.reflect.Proxy. A call is
 * handed to the handler registered under its method name; a call with no handler is ignored and
 * returns null, so only interfaces whose methods return void are fit. equals is identity, hashCode
 * the identity hash, and toString names the interface.
 */
@AnyThread
final class ReflectionProxyUtils {

    /** Handles one call of a proxied method; args is null for a method without parameters. */
    interface VoidMethodHandler {
        void handle(@NonNull Object proxy, @NonNull Method method, @Nullable Object[] args);
    }

    private ReflectionProxyUtils() {}

    /** A proxy that ignores every call. */
    @NonNull
    static Object newNoOpProxy(@NonNull final ClassLoader classLoader, @NonNull final Class<?> iface) {
        return newVoidListenerProxy(classLoader, iface, Collections.emptyMap());
    }

    /** A proxy that hands the calls of one method to the handler and ignores the rest. */
    @NonNull
    static Object newVoidListenerProxy(@NonNull final ClassLoader classLoader,
                                       @NonNull final Class<?> iface,
                                       @NonNull final String methodName,
                                       @NonNull final VoidMethodHandler handler) {
        return newVoidListenerProxy(classLoader, iface, Collections.singletonMap(methodName, handler));
    }

    @NonNull
    static Object newVoidListenerProxy(@NonNull final ClassLoader classLoader,
                                       @NonNull final Class<?> iface,
                                       @NonNull final Map<String, VoidMethodHandler> handlersByMethodName) {
        return Proxy.newProxyInstance(classLoader, new Class<?>[]{iface}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                switch (method.getName()) {
                    case "equals":
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    default:
                        return "Proxy(" + iface.getName() + ")@" + Integer.toHexString(System.identityHashCode(proxy));
                }
            }
            final VoidMethodHandler handler = handlersByMethodName.get(method.getName());
            if (handler != null) {
                handler.handle(proxy, method, args);
            }
            return null;
        });
    }
}
