// Stand-in for the platform: form services (which app a form belongs to).
package kd.bos.mservice.form;

public interface FormService {

    /** 表单所属应用的 id；表单不存在时为 null。 */
    String getAppId(String formId);
}
