// Stand-in for the platform: one error or validation message of an operation, with the row it is about.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();

    Object getPkValue();
}
