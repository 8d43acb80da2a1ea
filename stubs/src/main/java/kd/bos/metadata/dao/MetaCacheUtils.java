// Stand-in for the platform: clears the cached design metadata of given numbers.
package kd.bos.metadata.dao;

public class MetaCacheUtils {

    private MetaCacheUtils() {
    }

    public static void removeDistributeCache(String[] numbers) {
        MetadataReader.removeCache(numbers);
    }
}
