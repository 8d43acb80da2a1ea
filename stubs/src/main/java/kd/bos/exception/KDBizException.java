// Stand-in for the platform: the business exception whose message is shown to the user.
package kd.bos.exception;

/**
 * 业务异常：消息直接提示给用户。
 */
public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    private static final String BIZ_CODE = "bos.bizException";

    public KDBizException(String message) {
        super(new ErrorCode(BIZ_CODE, message));
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode, args);
    }

    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
