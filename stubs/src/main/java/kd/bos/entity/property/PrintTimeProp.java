// Stand-in for the platform: the field recording when a record was last printed.
package kd.bos.entity.property;


public class PrintTimeProp extends DateTimeProp {

    public PrintTimeProp(String name) {
        super(name);
    }
}
