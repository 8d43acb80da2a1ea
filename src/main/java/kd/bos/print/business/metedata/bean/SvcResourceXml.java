package kd.bos.print.business.metedata.bean;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The resources of a template as XML: per resource its key columns and its bytes (base64).
 */
@XmlRootElement(name = "SvcResource")
public class SvcResourceXml {

    private List<ResourceItem> items = new ArrayList<>();

    @XmlElement(name = "item")
    public List<ResourceItem> getItems() {
        return items;
    }

    public void add(ResourceItem item) {
        items.add(item);
    }

    public static class ResourceItem {

        private List<PKCol> pkCols = new ArrayList<>();
        private String data;

        @XmlElement(name = "pkCol")
        public List<PKCol> getPkCols() {
            return pkCols;
        }

        public void setPkCols(List<PKCol> pkCols) {
            this.pkCols = pkCols;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }
    }

    /** Value of a key column of the resource row (its id). */
    public static class PKCol {

        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
