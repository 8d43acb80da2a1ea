// Stand-in for the platform: the print counter field; its record model says which prints it counts.
package kd.bos.entity.property;

public class PrintCountProp extends IntegerProp {

    private String recordModel;

    public PrintCountProp(String name) {
        super(name);
    }

    /** "PRINT", "OPERATE" or empty. */
    public String getRecordModel() {
        return recordModel;
    }

    public void setRecordModel(String recordModel) {
        this.recordModel = recordModel;
    }

    public enum PrintRecordModel {
        PRINT("PRINT"), OPERATE("OPERATE");

        private final String value;

        PrintRecordModel(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
