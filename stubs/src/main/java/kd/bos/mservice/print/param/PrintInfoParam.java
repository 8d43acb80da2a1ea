// Stand-in for the platform: what to record after printing bills (entity, records, record model, user).
package kd.bos.mservice.print.param;

import java.util.List;

public class PrintInfoParam {

    private String entityTypeId;
    private List<Object> pkIds;
    private String recordModel;
    /** -1 表示当前请求的用户。 */
    private long userId = -1;

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }

    /** "PRINT" 或 "OPERATE"。 */
    public String getRecordModel() {
        return recordModel;
    }

    public void setRecordModel(String recordModel) {
        this.recordModel = recordModel;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
