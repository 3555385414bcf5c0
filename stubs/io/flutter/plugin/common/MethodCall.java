/*
 * Stand-in for Flutter's MethodCall (the Flutter engine is served by no registry this machine
 * reaches): a method name and its arguments, passed in memory without a codec.
 */
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) asMap().get(key);
    }

    public boolean hasArgument(String key) {
        return arguments != null && asMap().containsKey(key);
    }

    private Map<?, ?> asMap() {
        if (arguments instanceof Map) {
            return (Map<?, ?>) arguments;
        }
        throw new ClassCastException("arguments are not a Map: " + arguments.getClass().getName());
    }
}
