/*
 * Copies print templates, read from form design rows whose model type is PrintModel, into the
 * print metadata tables as part of an upgrade. afterExecuteSqlWithResult calls upgrate. upgrate
 * first deletes rows migrated by an earlier run, marks template info rows, then loads all template
 * ids and converts them in chunks of 500. Each chunk reads header and localized-name rows from the
 * meta route and batch-inserts them on the base route. A failing chunk is retried in smaller
 * chunks down to single ids, and each failing id goes to handErrTpl. totalSum, errSum and errList
 * are instance state that is reset on each run and then folded into one summary message.
 */
package kd.bos.print.business.upgrade;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class UpgradeOldTplService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(UpgradeOldTplService.class);

    //总计
    private int totalSum;
    //错误条数
    private int errSum;
    //错误信息
    private List<String> errList;


    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is set to warning up front. An exception from upgrate marks the result failed
        // with its message; otherwise the summary that upgrate writes becomes the error info.
        result.setEl("warning");
        try {
            upgrate(result);
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("模版迁移失败", e);
        }
        return result;
    }

    //插入数据
    private void upgrate(UpgradeResult result) {
        // These counters are fields on the service instance, so they must be reset here or a
        // second run would add to the first run's totals.
        totalSum = 0;
        errSum = 0;
        errList = new ArrayList<>();
        //先清空
        String delSql = "delete from t_svc_printmeta where ftype='A' ";
        // The localized rows find their ids through t_svc_printmeta rows of type A, so they must
        // be deleted before those header rows. Reversing the order would leave the localized rows
        // behind. Both deletes run in one transaction.
        String delLSql = "delete from t_svc_printmeta_l where fid in(select fid from t_svc_printmeta where ftype='A'  )";
        try (TXHandle tx = TX.required()) {
            DB.execute(DBRoute.basedata, delLSql, null);
            DB.execute(DBRoute.basedata, delSql, null);
        }

        String updateSql = "update t_bas_printtplinfo set ftype='A' where ftype <> 'B'";
        DB.execute(DBRoute.basedata, updateSql, null);

        //查询所有的模版ID
        List<String> pkList = getAllPkIds();
        totalSum = pkList.size();
        //转换模版
        transOldTpl(pkList, 500);
        //清除t_svc_printmeta缓存
        DataEntityCacheManager cacheManager = new DataEntityCacheManager("t_svc_printmeta");
        // The cache for t_svc_printmeta is cleared after all inserts so readers load the rewritten
        // rows instead of cached entries from before the migration.
        cacheManager.removeByDt();

        //汇总报错结果
        errList.add(0, String.format(ResManager.loadKDString("模版迁移完成,总计(%1$s),失败（%2$s)。", "UpgradeOldTplService_0", "bos-print-business", new Object[0]), totalSum, errSum));
        String lastMsg = StringUtils.join(errList.toArray(), ";\n");
        result.setErrorInfo(lastMsg);
        logger.info(lastMsg);
    }


    /**
     * Splits the ids into chunks of at most batchCount and converts each one. For example, 1201
     * ids with a batchCount of 500 give chunks of 500, 500 and 201: the 501st id flushes the first
     * chunk and then starts the next, and the remainder is flushed after the loop.
     */
    private void transOldTpl(List<String> pkList, int batchCount) {
        List<String> queryPks = new ArrayList<>();
        for (String pk : pkList) {
            if (queryPks.size() < batchCount) {
                queryPks.add(pk);
                continue;
            }
            transOldTpl(queryPks);
            queryPks.clear();
            queryPks.add(pk);
        }
        if (!queryPks.isEmpty()) {
            transOldTpl(queryPks);
            queryPks.clear();
        }
    }

    /**
     * Converts one chunk as a single unit of work. If it fails, it either retries the chunk in
     * smaller pieces or passes a single id to handErrTpl.
     */
    private void transOldTpl(List<String> pkIds) {
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select F.fid,F.fnumber,F.fmodifierid,F.fcreatedate,F.fmodifydate,F.fbizappid,F.fisv,E.fnumber fbillformid " +
                "from t_meta_formdesign F left join t_meta_entitydesign E on F.fentityid=E.fid where ");
        sqlBuilder.appendIn("F.fid", pkIds.toArray());
        String insertSql = "insert into t_svc_printmeta(fid,fmasterid,fnumber,fname,fbillformid,fcreatorid,fcreatetime,fmodifierid,fmodifytime," +
                "fbizappid,ftpltype,ftype,fstatus,fenable,fversion) values(?,?,?,?,?,?,?,?,?,?,?,'A','B','1','1') ";
        // Each result row becomes 11 parameters that match the 11 placeholders in insertSql.
        // ftype, fstatus, fenable and fversion are fixed literals in the SQL itself.
        List<Object[]> insertSqlParams = DB.query(DBRoute.meta, sqlBuilder, rSet -> {
            List<Object[]> list = new ArrayList<>(10);
            while (rSet.next()) {
                // A blank or unparsable modifier id falls back to 0. The same value fills both
                // fcreatorid and fmodifierid.
                long modifyid = 0;
                Object modifierId = rSet.getObject("fmodifierid");
                if (!StringUtils.isBlank(modifierId)) {
                    try {
                        modifyid = Long.parseLong(modifierId.toString());
                    } catch (Exception e) {
                        modifyid = 0;
                        logger.info("修改人转换为Long失败：", e);
                    }
                }
                SqlParameter[] sqlParams = new SqlParameter[11];
                sqlParams[0] = new SqlParameter("fid", Types.VARCHAR, rSet.getString("fid"));
                sqlParams[1] = new SqlParameter("fmasterid", Types.VARCHAR, rSet.getString("fid"));
                sqlParams[2] = new SqlParameter("fnumber", Types.VARCHAR, rSet.getString("fnumber"));
                // The header name is a single space; the real names are copied into
                // t_svc_printmeta_L by the second query.
                sqlParams[3] = new SqlParameter("fname", Types.VARCHAR, " ");
                sqlParams[4] = new SqlParameter("fbillformid", Types.VARCHAR, rSet.getString("fbillformid"));
                sqlParams[5] = new SqlParameter("fcreatorid", Types.BIGINT, modifyid);
                sqlParams[6] = new SqlParameter("fcreatetime", Types.TIMESTAMP, rSet.getTimestamp("fcreatedate"));
                sqlParams[7] = new SqlParameter("fmodifierid", Types.BIGINT, modifyid);
                sqlParams[8] = new SqlParameter("fmodifytime", Types.TIMESTAMP, rSet.getTimestamp("fmodifydate"));
                sqlParams[9] = new SqlParameter("fbizappid", Types.VARCHAR, rSet.getString("fbizappid"));
                // ftpltype is "1" when fisv equals "kingdee" ignoring case, otherwise "0".
                String ftpltype = StringUtils.equalsIgnoreCase(rSet.getString("fisv"), "kingdee") ? "1" : "0";
                sqlParams[10] = new SqlParameter("ftpltype", Types.VARCHAR, ftpltype);
                list.add(sqlParams);
            }
            return list;
        });

        SqlBuilder sqlBuilderL = new SqlBuilder();
        sqlBuilderL.append("select fpkid,fid,flocaleid,fname from t_meta_formdesign_l where ");
        sqlBuilderL.appendIn("fid", pkIds.toArray());
        String insertSqlL = "insert into t_svc_printmeta_L(FPKID,FID,FLOCALEID,FNAME) values(?,?,?,?)";
        List<Object[]> insertSqlParamsL = DB.query(DBRoute.meta, sqlBuilderL, rSet -> {
            List<Object[]> list = new ArrayList<>(4);
            while (rSet.next()) {
                SqlParameter[] sqlParams = new SqlParameter[4];
                // A new pkid is generated for each localized row instead of reusing the source
                // fpkid.
                sqlParams[0] = new SqlParameter("fpkid", Types.VARCHAR, DB.genStringId("t_meta_formdesign_l"));
                sqlParams[1] = new SqlParameter("fid", Types.VARCHAR, rSet.getString("fid"));
                sqlParams[2] = new SqlParameter("flocaleid", Types.VARCHAR, rSet.getString("flocaleid"));
                sqlParams[3] = new SqlParameter("fname", Types.VARCHAR, rSet.getString("fname"));
                list.add(sqlParams);
            }
            return list;
        });
        Exception ex = null;
        // Both batch inserts share one transaction and are rolled back together, so a chunk is
        // either fully inserted or not inserted at all.
        try (TXHandle h = TX.required()) {
            try {
                DB.executeBatch(DBRoute.base, insertSql, insertSqlParams);
                if (insertSqlParamsL.size() > 0) {
                    DB.executeBatch(DBRoute.base, insertSqlL, insertSqlParamsL);
                }

            } catch (Exception e) {
                logger.error(e);
                ex = e;
                h.markRollback();
            }
        }
        // Retries shrink the chunk size step by step. For example, a failing chunk of 500 is rerun
        // as five chunks of 100. A failing 100 is rerun as ten chunks of 10, a failing 10 as ten
        // single ids, and a failing single id reaches handErrTpl.
        if (null != ex) {
            int size = pkIds.size();
            if (size == 1) {
                // With one id, the first header row and all of its localized rows are handed over
                // for a last attempt.
                handErrTpl(insertSqlParams.get(0), insertSqlParamsL, ex);
            } else {
                if (size > 100) {
                    transOldTpl(pkIds, 100);
                } else if (size > 10) {
                    transOldTpl(pkIds, 10);
                } else {
                    transOldTpl(pkIds, 1);
                }
            }
        }
    }

    //处理错误的模版
    private void handErrTpl(Object[] insertSqlParams, List<Object[]> insertSqlParamsL, Exception ex) {
        //是不是重复的错误
        boolean handFlag = false;
        // Only a duplicate-key error is retried. Parameter index 2 is fnumber, so "(old)" is
        // appended to the number before inserting once more. For example, a number T01 is retried
        // as T01(old).
        if (ex instanceof KDException) {
            KDException kdException = (KDException) ex;
            ErrorCode errorCode = kdException.getErrorCode();
            if ("bos.sQLDuplicateKey".equals(errorCode.getCode())) {
                SqlParameter insertSqlParam = (SqlParameter) insertSqlParams[2];
                insertSqlParam.setValue(insertSqlParam.getValue() + "(old)");
                handFlag = true;
            }
        }
        if (!handFlag) {
            // Any other error is counted and recorded with its id and number, with no further
            // retry.
            String msg = String.format(ResManager.loadKDString("内码【%1$s】,编号【%2$s】模版迁移失败,错误原因：%3$s。", "UpgradeOldTplService_1", "bos-print-business", new Object[0]),
                    ((SqlParameter) insertSqlParams[0]).getValue(), ((SqlParameter) insertSqlParams[2]).getValue(), ex.getMessage());
            errSum++;
            errList.add(msg);
            return;
        }

        String insertSql = "insert into t_svc_printmeta(fid,fmasterid,fnumber,fname,fbillformid,fcreatorid,fcreatetime,fmodifierid,fmodifytime," +
                "fbizappid,ftpltype,ftype,fstatus,fenable,fversion) values(?,?,?,?,?,?,?,?,?,?,?,'A','B','1','1') ";
        String insertSqlL = "insert into t_svc_printmeta_L(FPKID,FID,FLOCALEID,FNAME) values(?,?,?,?)";
        // The retry runs in its own transaction. A second failure is counted and recorded just
        // like a non-duplicate error.
        try (TXHandle tx = TX.required()) {
            try {
                DB.execute(DBRoute.base, insertSql, insertSqlParams);
                if (insertSqlParamsL.size() > 0) {
                    DB.executeBatch(DBRoute.base, insertSqlL, insertSqlParamsL);
                }
            } catch (Exception e) {
                tx.markRollback();
                String msg = String.format(ResManager.loadKDString("内码【%1$s】,编号【%2$s】模版迁移失败,错误原因：%3$s。", "UpgradeOldTplService_2", "bos-print-business", new Object[0]),
                        ((SqlParameter) insertSqlParams[0]).getValue(), ((SqlParameter) insertSqlParams[2]).getValue(), e.getMessage());
                errSum++;
                errList.add(msg);
                logger.error(msg, e);
            }
        }
    }

    //获取所有的模版ID
    private List<String> getAllPkIds() {
        // Returns the ids of every form design whose model type is PrintModel, in query order.
        // Their count becomes totalSum.
        String selectSql = "select fid from t_meta_formdesign where fmodeltype='PrintModel' ";
        return DB.query(DBRoute.meta, selectSql, rSet -> {
            List<String> list = new ArrayList<>(10);
            while (rSet.next()) {
                list.add(rSet.getString(1));
            }
            return list;
        });
    }

}
