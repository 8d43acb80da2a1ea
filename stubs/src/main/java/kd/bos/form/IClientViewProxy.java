// Stand-in for the platform: the channel from a view to its client (control methods, field properties, actions).
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);

    void setFieldProperty(String key, String property, Object value);

    void addAction(String actionName, Object param);
}
