/*
 * Stand-in for the external-service protocol stack library, which no package registry serves.
 * The service returns this binder from onBind. A client in the same process says hello with its
 * parameters and a receiver for events and reverse invocations, then invokes the registered
 * @Invocable functions by name with a JSON array of arguments.
 */
package jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.v3;

import android.content.Context;
import android.os.Binder;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;
import jp.co.galmemex.biz.lib.externalserviceprotocolstack.protocol.EventInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExternalServiceStub extends Binder {

    public interface OnHandshakingListener {
        void onHandshaking();
    }

    /** The client's side: where events and reverse invocations go. */
    public interface Client {
        void onEvent(String name, String json);

        void onReverseInvoke(String function, Map<String, Object> args);
    }

    public static class Builder {
        private final Context context;
        private OnHandshakingListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setServiceName(String serviceName) {
            return this;
        }

        public Builder setOnHandshakingListener(OnHandshakingListener listener) {
            this.listener = listener;
            return this;
        }

        public ExternalServiceStub build() {
            return new ExternalServiceStub(context, listener);
        }
    }

    /** The invocable functions, each under its prefix + method name. */
    public static class FunctionStore {
        private final Map<String, List<Method>> functions = new LinkedHashMap<>();
        private final Map<Method, Object> targets = new LinkedHashMap<>();

        public void add(Object target) {
            add(target, "");
        }

        public void add(Object target, String prefix) {
            for (Method m : target.getClass().getMethods()) {
                if (m.isAnnotationPresent(Invocable.class)) {
                    functions.computeIfAbsent(prefix + m.getName(), k -> new ArrayList<>()).add(m);
                    targets.put(m, target);
                }
            }
        }

        Object invoke(String name, JSONArray args) throws Exception {
            List<Method> candidates = functions.get(name);
            if (candidates == null) {
                throw new NoSuchMethodException("no such function: " + name);
            }
            for (Method m : candidates) {
                if (m.getParameterCount() == args.length()) {
                    return call(m, targets.get(m), convert(m.getParameterTypes(), args), null);
                }
            }
            for (Method m : candidates) {
                // Kotlin compiles default arguments into a static name$default(self, params...,
                // mask, marker); each bit of mask marks a parameter left to its default.
                Method withDefaults = findDefaults(m);
                if (withDefaults != null && args.length() < m.getParameterCount()) {
                    Class<?>[] types = m.getParameterTypes();
                    Object[] values = new Object[types.length + 3];
                    Object[] given = convert(types, args);
                    values[0] = targets.get(m);
                    int mask = 0;
                    for (int i = 0; i < types.length; i++) {
                        if (i < args.length()) {
                            values[i + 1] = given[i];
                        } else {
                            values[i + 1] = zero(types[i]);
                            mask |= 1 << i;
                        }
                    }
                    values[types.length + 1] = mask;
                    return call(withDefaults, null, values, m);
                }
            }
            throw new IllegalArgumentException("wrong number of arguments for " + name + ": " + args.length());
        }

        private static Method findDefaults(Method m) {
            for (Method d : m.getDeclaringClass().getDeclaredMethods()) {
                if (d.getName().equals(m.getName() + "$default")
                        && d.getParameterCount() == m.getParameterCount() + 3) {
                    return d;
                }
            }
            return null;
        }

        private static Object call(Method m, Object target, Object[] values, Method declared) throws Exception {
            try {
                m.setAccessible(true);
                Object result = m.invoke(target, values);
                Class<?> returned = (declared != null ? declared : m).getReturnType();
                return returned == void.class ? null : result;
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                throw cause instanceof Exception ? (Exception) cause : new RuntimeException(cause);
            }
        }

        private static Object[] convert(Class<?>[] types, JSONArray args) {
            Object[] values = new Object[Math.min(types.length, args.length())];
            for (int i = 0; i < values.length; i++) {
                Object arg = args.opt(i);
                Class<?> type = types[i];
                try {
                    if (type == int.class || type == Integer.class) {
                        values[i] = ((Number) arg).intValue();
                    } else if (type == long.class || type == Long.class) {
                        values[i] = ((Number) arg).longValue();
                    } else if (type == double.class || type == Double.class) {
                        values[i] = ((Number) arg).doubleValue();
                    } else if (type == float.class || type == Float.class) {
                        values[i] = ((Number) arg).floatValue();
                    } else if (type == boolean.class || type == Boolean.class) {
                        values[i] = (Boolean) arg;
                    } else if (type == String.class) {
                        values[i] = (String) arg;
                    } else {
                        values[i] = arg;
                    }
                } catch (ClassCastException e) {
                    throw new IllegalArgumentException("argument " + (i + 1) + " must be " + type.getSimpleName() + ": " + arg);
                }
            }
            return values;
        }

        private static Object zero(Class<?> type) {
            if (type == boolean.class) return false;
            if (type == double.class) return 0d;
            if (type == float.class) return 0f;
            if (type == long.class) return 0L;
            if (type.isPrimitive()) return 0;
            return null;
        }
    }

    private final Context context;
    private final OnHandshakingListener handshakingListener;
    private final FunctionStore functionStore = new FunctionStore();
    private JSONArray helloParams;
    private volatile Client client;

    private ExternalServiceStub(Context context, OnHandshakingListener listener) {
        this.context = context;
        this.handshakingListener = listener;
    }

    /** The client's handshake: its hello parameters, then the service registers its functions. */
    public void hello(JSONArray params, Client client) {
        this.helloParams = params;
        this.client = client;
        if (handshakingListener != null) {
            handshakingListener.onHandshaking();
        }
    }

    /** Calls a function: {"result": value} or {"error": the exception's message}. */
    public JSONObject invoke(String name, JSONArray args) {
        JSONObject answer = new JSONObject();
        try {
            try {
                Object result = functionStore.invoke(name, args);
                answer.put("result", result == null ? JSONObject.NULL : result);
            } catch (Exception e) {
                answer.put("error", e.getMessage() != null ? e.getMessage() : e.getClass().getName());
            }
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        return answer;
    }

    public JSONArray getHelloParams() {
        return helloParams;
    }

    public FunctionStore getFunctionStore() {
        return functionStore;
    }

    public Context getContext() {
        return context;
    }

    public void postEvent(EventInfo event) {
        Client c = client;
        if (c != null) {
            c.onEvent(event.name, event.json);
        }
    }

    public void postEvent(String name, Map<String, Object> body) {
        postEvent(new EventInfo(name, new JSONObject(body).toString()));
    }

    public void reverseInvoke(String function, Map<String, Object> args) {
        Client c = client;
        if (c != null) {
            c.onReverseInvoke(function, args);
        }
    }

    /** After this the client gets nothing more. */
    public void dispose() {
        client = null;
    }
}
