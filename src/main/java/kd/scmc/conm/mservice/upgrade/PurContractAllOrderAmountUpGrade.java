/*
 * Fills the total ordered amount on effective purchase contracts whose stored total is zero or
 * null. The total is the sum of the tax-inclusive amounts of purchase order entries in status C
 * that were sourced from those contracts. When sqlFileName is empty, amounts are split by whether
 * the order's settlement currency matches the contract's, orders in another currency are converted
 * with both exchange rates, and the two parts are summed per contract. Otherwise amounts are
 * summed per contract with no currency handling. updateData gathers the non-zero totals into
 * batches and submit hands each batch to a thread pool, so the writes run on pool threads and are
 * not awaited before the result is returned.
 */
package kd.scmc.conm.mservice.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.threads.ThreadPools;

public class PurContractAllOrderAmountUpGrade implements IUpgradeService {

    private Log logger = LogFactory.getLog(PurContractAllOrderAmountUpGrade.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        logger.info("syn UpGrade PurContract AllOrderAmount");
        if (StringUtils.isEmpty(sqlFileName))
        {
           DataSet contract =  DB.queryDataSet("conm_allorderamount_update_1",new DBRoute("scm"),
                   "select f.fid as id,f.fsettlecurrencyid as settlecurrency, f.fexchangerate as exchangerate from t_conm_purcontract_f f inner join t_conm_purcontract t on f.fid= t.fid where t.fvalidstatus = 'B' and (f.forderallamount =0 or f.forderallamount is null)");
           DataSet order =  DB.queryDataSet("conm_allorderamount_update_2",new DBRoute("scm"),
                   "select p.fbillno as billno, p.fid as pid , p.fsettlecurrencyid as psettlecurrency ,p.fexchangerate as pexchangerate ,r.fsrcbillid as srcbillid ,e.famountandtax as amountandtax from t_pm_purorderbill p inner join t_pm_purorderbillentry e on p.fid = e.fid inner join t_pm_purorderbillentry_r r on r.fentryid = e.fentryid where r.fsrcbillentity = 'conm_purcontract' and p.fbillstatus = 'C'");
           // An inner join keeps only contracts with at least one matching order entry, so
           // contracts without orders are left untouched.
           DataSet contract_order = contract.join(order, JoinType.INNER).on("id","srcbillid")
                   .select(new String[]{"id","settlecurrency","exchangerate"},new String[]{"pid","amountandtax","psettlecurrency","pexchangerate"})
                   .finish();
           // 同币种金额累加
            DataSet sameCurrency_contract_order = contract_order.copy().filter("settlecurrency = psettlecurrency").groupBy(new String[]{"id"})
                    .sum("amountandtax").finish();
            // 异币种金额累加
            DataSet diffCurrency_contract_order = contract_order.filter("settlecurrency != psettlecurrency").groupBy(new String[]{"id","exchangerate","pid","pexchangerate"})
                    .sum("amountandtax").finish();
            // 异币种金额换算
            diffCurrency_contract_order = diffCurrency_contract_order.select(new String[]{"id","case when exchangerate !=0 then amountandtax*pexchangerate/exchangerate else amountandtax*pexchangerate end amountandtax"})
                    .groupBy(new String[]{"id"})
                    .sum("amountandtax").finish();
            // 同币种和异币种累加
            DataSet finallyData = sameCurrency_contract_order.union(diffCurrency_contract_order)
                    .groupBy(new String[]{"id"})
                    .sum("amountandtax").finish();
            // 更新到合同表
            updateData(finallyData);
        }
        else
        {
            DataSet contract =  DB.queryDataSet("conm_allorderamount_update_3",new DBRoute("scm"),
                    "select f.fid as id from t_conm_purcontract_f f inner join t_conm_purcontract t on f.fid= t.fid where t.fvalidstatus = 'B' and (f.forderallamount =0 or f.forderallamount is null)");
            // This branch reads no currency or exchange-rate columns, so every order amount is
            // added as is.
            DataSet order =  DB.queryDataSet("conm_allorderamount_update_4",new DBRoute("scm"),
                    "select p.fid as pid ,r.fsrcbillid as srcbillid ,e.famountandtax as amountandtax from t_pm_purorderbill p inner join t_pm_purorderbillentry e on p.fid = e.fid inner join t_pm_purorderbillentry_r r on r.fentryid = e.fentryid where r.fsrcbillentity = 'conm_purcontract' and p.fbillstatus = 'C'");
            DataSet contract_order = contract.join(order, JoinType.INNER).on("id","srcbillid")
                    .select(new String[]{"id"},new String[]{"amountandtax"})
                    .finish();
            // 按合同累加订单金额
            DataSet finallyData  = contract_order.groupBy(new String[]{"id"}).sum("amountandtax").finish();
            // 更新到合同表
            updateData(finallyData);

        }
        return result;
    }

    private void updateData(DataSet data)
    {
        // Rows are sent in batches of up to 5000 parameter arrays.
        int batchNum = 5000;
        List<Object[]> param  = new ArrayList<>(batchNum);
        List<List<Object[]> > threadTask  = new ArrayList<>();
        while(data.hasNext())
        {

            Row row = data.next();
            BigDecimal amountandtax = row.getBigDecimal("amountandtax");
            Long id = row.getLong("id");
            // Contracts whose total sums to zero are skipped and keep their stored value.
            if(BigDecimal.ZERO.compareTo(amountandtax) != 0) {
                Object[] obj = {amountandtax, id};
                param.add(obj);
                // A batch is closed once it reaches 5000 entries or the current row is the last
                // one; otherwise reading continues.
                if(param.size() < batchNum && data.hasNext())
                {
                    continue;
                }
                // A copy is stored because param is cleared and reused for the next batch.
                threadTask.add(new ArrayList<>(param));
                param.clear();
            }
        }
        // 最后一行金额为零时，剩余未提交的数据
        if (!param.isEmpty())
        {
            threadTask.add(new ArrayList<>(param));
            param.clear();
        }
        for(final List<Object[]> datas : threadTask)
        {
            // Each batch is a separate pool task, so batches may run concurrently and in any
            // order, and this method does not wait for them.
            submit(datas);
        }
    }

    private void submit(final List<Object[]> datas)
    {
        ThreadPools.executeOnce("conm_threadpools", new Runnable() {
            public void run() {
                String sql = "update t_conm_purcontract_f set forderallamount = ? where fid = ?";
                // Each task runs its own batch update on the scm route; the parameter order is the
                // amount first, then the contract id.
                DB.executeBatch(new DBRoute("scm"),sql,datas);
            }
        });
    }

}
