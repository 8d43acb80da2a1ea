// Stand-in for the platform: the platform's own error codes the module and the DB stand-in raise.
package kd.bos.exception;

/**
 * 平台错误码。
 */
public final class BosErrorCode {

    /** SQL 执行出错，参数为错误描述。 */
    public static final ErrorCode sQL = new ErrorCode("bos.sQL", "SQL执行出错：%s");

    /** 违反唯一约束（主键或唯一索引重复），参数为错误描述。 */
    public static final ErrorCode sQLDuplicateKey = new ErrorCode("bos.sQLDuplicateKey", "数据重复，违反唯一约束：%s");

    /** 文件下载（写出）失败。 */
    public static final ErrorCode downloadFailed = new ErrorCode("bos.downloadFailed", "文件下载失败。");

    private BosErrorCode() {
    }
}
