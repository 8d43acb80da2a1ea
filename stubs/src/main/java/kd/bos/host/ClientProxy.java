// Stand-in for the platform: the client channel of a view; keeps every call for reading.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.IClientViewProxy;

public class ClientProxy implements IClientViewProxy {

    /** One call to the client: target (control or field key, or action name), method or property, arguments. */
    public static class Call {

        private final String target;

        private final String method;

        private final List<Object> args;

        Call(String target, String method, Object... args) {
            this.target = target;
            this.method = method;
            this.args = Arrays.asList(args);
        }

        public String getTarget() {
            return target;
        }

        public List<Object> getArgs() {
            return args;
        }
    }

    private final List<Call> calls = new ArrayList<>();

    @Override
    public void invokeControlMethod(String key, String methodName, Object... args) {
        calls.add(new Call(key, methodName, args));
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
        calls.add(new Call(key, property, value));
    }

    @Override
    public void addAction(String actionName, Object param) {
        calls.add(new Call(actionName, null, param));
    }

    /** The last call of this method (control method, field property or action name); null if none. */
    public Call getLastCall(String method) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            Call call = calls.get(i);
            if (method.equals(call.method) || call.method == null && method.equals(call.target)) {
                return call;
            }
        }
        return null;
    }
}
