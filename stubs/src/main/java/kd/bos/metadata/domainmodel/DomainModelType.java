// Stand-in for the platform: the version of the design domain model, set by the host (null when unset).
package kd.bos.metadata.domainmodel;

public class DomainModelType {

    private static volatile String version;

    private DomainModelType() {
    }

    public static String getVersion() {
        return version;
    }

    public static void setVersion(String value) {
        version = value;
    }
}
