// Stand-in for the platform: an error code with its message text or format.
package kd.bos.exception;

import java.io.Serializable;

/**
 * 错误码：编码和消息（消息可以是 String.format 的格式串，参数由异常给出）。
 */
public class ErrorCode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return code + ": " + message;
    }
}
