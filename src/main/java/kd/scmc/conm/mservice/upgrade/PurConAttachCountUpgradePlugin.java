/*
 * Recomputes the attachment count stored on each purchase contract during an upgrade and writes it
 * back in batches. The upgrade entry point builds an UpgradeResult and delegates to upgrade.
 * upgrade reads every contract id from the scm route, counts base attachments of bill type
 * conm_purcontract from the basedata route, and counts rows of t_conm_purcontractaentry per
 * contract. It left-joins both counts onto the ids, keeps the per-contract total in a map keyed by
 * the id string, and sends the ids through updateData in pages of PAGE_SIZE. upgrade reports
 * failure by returning false and appending the message to the shared StringBuilder rather than
 * throwing.
 */
package kd.scmc.conm.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * <p>
 *  采购合同附件数升级任务
 * <p>
 *
 */

public class PurConAttachCountUpgradePlugin implements IUpgradeService {

    /**
     * Maximum number of contracts written in one executeBatch call.
     */
    private static final int PAGE_SIZE = 2000;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            //执行升级业务逻辑
            boolean upgradeResult = upgrade(pProcessInfo, dbKey);
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(pProcessInfo.append(ResManager.loadKDString("采购合同附件数已升级完成。", "PurConAttachCountUpgradePlugin_0", "scmc-conm-mservice", new Object[0])).toString());
            return result;
        } catch (Exception e) {
            // Reached only by exceptions thrown outside upgrade's own try block; the message is
            // appended to the collected process text and rethrown inside a KDBizException carrying
            // that text.
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            throw new KDBizException(result.getErrorInfo());
        }
    }

    private boolean upgrade(StringBuilder pProcessInfo, String dbKey) {
        final DBRoute purdbRoute = new DBRoute("scm");
        final DBRoute basedataRoute = new DBRoute("basedata");
        try {
            //1、查出总数据，并转换为string类型
            String sqlAll = "select fid from t_conm_purcontract";
            // Contracts are selected with no filter, so contracts without any attachments still
            // get a row and are written with a count of zero.
            DataSet totalData = DB.queryDataSet("PurConAttachCountUpgradePlugin.beforeExecuteSqlWithResult", purdbRoute, sqlAll, (Object[]) null);
            // The id is cast to String so that it matches the string keys used in countMap;
            // Long.parseLong turns it back into a number for the update.
            DataSet mainSet = totalData.select("cast(fid as String) fid");
            //2、统计合同基础附件个数
            String basAttachSql = "select finterid,count(finterid) count from t_bas_attachment where fbilltype = 'conm_purcontract' group by finterid";
            DataSet basAttach = DB.queryDataSet("PurConAttachCountUpgradePlugin.beforeExecuteSqlWithResult", basedataRoute, basAttachSql, null);
            // A left join keeps contracts with no base attachments, leaving their count null
            // rather than dropping them.
            DataSet tempDataset = mainSet.join(basAttach, JoinType.LEFT).on("fid", "finterid")
                    .select(new String[]{"fid", "count"}).finish();

            //3、统计合同协作附件个数
            String collaAttachSql = "select fid, count(fid)  collacount from t_conm_purcontractaentry  group by fid";
            DataSet collaAttach = DB.queryDataSet("PurConAttachCountUpgradePlugin.beforeExecuteSqlWithResult", purdbRoute, collaAttachSql, null);
            // The entry table's fid is cast to String so it can be joined against the string
            // contract id.
            collaAttach=collaAttach.select(new String[]{"cast(fid as String) fid", "collacount"});
            DataSet rows = tempDataset.join(collaAttach, JoinType.LEFT).on("fid", "fid").select(new String[]{"fid", "count", "collacount"}).finish();
            //4、更新附件数：基础附件 + 协作附件
            HashMap<String, Integer> countMap = new HashMap<>();
            List<String> idList = new ArrayList<>(16);
            // The branches run in order and later puts overwrite earlier ones. With count 3 and
            // collacount 2 the map ends at 5. With only one side present it holds that side, and
            // with both null it holds 0.
            rows.forEach(row ->{
                if(row.getString("fid")!=null){
                    if (row.getInteger("count")!=null){
                        idList.add(row.getString("fid"));
                        countMap.put(row.getString("fid"),row.getInteger("count"));
                    }
                    if (row.getInteger("collacount")!=null){
                        idList.add(row.getString("fid"));
                        countMap.put(row.getString("fid"),row.getInteger("collacount"));
                    }
                    if(row.getInteger("count")!=null && row.getInteger("collacount")!=null){
                        idList.add(row.getString("fid"));
                        countMap.put(row.getString("fid"),row.getInteger("count")+row.getInteger("collacount"));
                    }
                    if (row.getInteger("count")==null && row.getInteger("collacount")==null){
                        idList.add(row.getString("fid"));
                        countMap.put(row.getString("fid"),0);
                    }
                }
            } );

            //分页逻辑
            int count = idList.size();
            // Ceiling division: 4500 ids give 2 full pages plus a remainder of 500, so totalPages
            // becomes 3.
            int totalPages = count / PAGE_SIZE;
            if (count % PAGE_SIZE != 0) {
                totalPages++;
            }
            // 分页更新
            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                List<String> subIdList;
                // The last page is cut at idList.size(); for 4500 ids, page index 2 covers
                // positions 4000 to 4500.
                if ((pageIndex + 1) * PAGE_SIZE > idList.size()) {
                    subIdList = idList.subList(pageIndex * PAGE_SIZE, idList.size());
                } else {
                    subIdList = idList.subList(pageIndex * PAGE_SIZE, (pageIndex + 1) * PAGE_SIZE);
                }
                if (!subIdList.isEmpty()) {
                    List<Object[]> parms = new ArrayList<>(subIdList.size());
                    for(String fid : subIdList) {
                        //获得要更新的值
                        parms.add(new Object[]{countMap.get(fid),Long.parseLong(fid)});
                    }
                    //更新
                    updateData(purdbRoute, parms);
                }
            }
            return true;
        } catch (Exception e) {
            pProcessInfo.append(e.getMessage());
            return false;
        }
    }
    /**
     * Runs one batched update on the given route with one parameter array per contract; any
     * exception propagates to upgrade's catch.
     */
    private void updateData(DBRoute dbRoute, List<Object[]> parms) {
        DB.executeBatch(dbRoute, "update t_conm_purcontract set fattchmentcount = ? where fid = ?", parms);
    }
}
