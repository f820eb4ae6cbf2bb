/*
 * Calls a public method by name on the target's runtime class, passing lookup and invocation
 * failures on to the caller.
 */
package com.lorredex.push;

final class ReflectionHelper {
    private ReflectionHelper() {
    }

    static Object invokeMethod(Object target, String name, Class<?>[] paramTypes, Object[] args) throws Exception {
        return target.getClass().getMethod(name, paramTypes).invoke(target, args);
    }
}
