// Stand-in for the platform: reads a query's ResultSet into a result.
package kd.bos.db;

import java.sql.ResultSet;

/**
 * 查询结果处理器。
 */
@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
