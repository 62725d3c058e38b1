/*
 * Fills the empty row-number column of sales contract entries with the text of their sequence
 * number, for contracts whose bill status is B or C. The upgrade entry point hands
 * updateSalContract to a pool task and reports success immediately without waiting for it. The
 * entries are streamed and collected into parameter batches of BATCH_COUNT. The batches are
 * written through doUpdate, which rolls back and logs a failing batch and lets the remaining
 * batches continue.
 */
package kd.scmc.conm.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;

public class SalContractRowNumUpGrade implements IUpgradeService {

    private Log logger = LogFactory.getLog(SalContractRowNumUpGrade.class);
    private static final int BATCH_COUNT = 5000;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // 异步执行升级操作
        ThreadPools.executeOnce("SalContractRowNumUpGrade",()->{
            updateSalContract();
        });

        // The result does not reflect the asynchronous update, which may still be running or may
        // have failed.
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        return result;
    }


    public void updateSalContract() {
        logger.info("start upgrade t_conm_salcontractentry rownum.");

        String headSql="select fid from t_conm_salcontract where fbillstatus='B' or fbillstatus='C'";
        DataSet head = DB.queryDataSet(this.getClass().getName(),new DBRoute("scm"),headSql);

        String entrySql = "select fid, fentryid, fseq from t_conm_salcontractentry where frownum is null or frownum = ' '";
        DataSet entry = DB.queryDataSet(this.getClass().getName(),new DBRoute("scm"),entrySql);

        // The left join returns a null entry id for contracts with no blank-row entries; the where
        // clause drops those rows so only real entries are updated.
        DataSet res = head.leftJoin(entry).on("fid","fid").select(new String[]{"fentryid","fseq"}).finish().where("fentryid <> null");


        //字段填充行号
        String sql = "update t_conm_salcontractentry set frownum = ? where fentryid = ?";

        List<Object[]> param = new ArrayList<Object[]>(BATCH_COUNT);
        int rowCount = 0;
        for (Row row : res) {
            Long entryid = row.getLong("fentryid");
            Long fseq = row.getLong("fseq");
            // Rows with a missing or zero entry id or sequence are skipped, so sequence 7 on entry
            // 1001 becomes the pair "7", 1001, while sequence 0 is ignored.
            if (entryid != null && entryid != 0 && fseq != null && fseq != 0) {
                param.add(new Object[] { String.valueOf(fseq),entryid });
                rowCount++;
                // Flushes after every 5000 accepted rows; the remainder is written after the loop.
                if (rowCount%BATCH_COUNT == 0) {
                    //执行持久化，并清空集合
                    doUpdate(sql, param);
                    param.clear();
                }
            }
        }

        if (!param.isEmpty()) {
            doUpdate(sql, param);
            logger.info("end upgrade t_conm_salcontractentry rownum. The upgrade "+rowCount);
        }
        param.clear();
        res.close();
    }

    private void doUpdate(String sql, List<Object[]> param) {

        // The batch runs inside a transaction scope; an exception marks it for rollback and is
        // logged rather than rethrown.
        try (TXHandle h = TX.required(this.getClass().getName())) {
            try {
                DB.executeBatch(new DBRoute("scm"),sql, param);
            } catch (Exception ex) {
                // 标记当前事务回滚
                h.markRollback();
                String err ="database execution failed,errorInfo" + ex.getMessage();
                logger.info(err);
            }
        }
    }
}
