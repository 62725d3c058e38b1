/*
 * Updates purchase contracts from payable verification and payment data, and checks payment bills
 * against purchase order and contract totals. The transaction entry point reads a method name and
 * list from a CommonParam and routes it to the payable or amount write-back. The payable
 * write-back sorts verification records into three groups, resolves each to a contract entry and
 * adds quantities and amounts into one map keyed by entry id, then writes them with one batch
 * update. The over-payment check builds order and contract holders from the bills, enriches and
 * filters them, adds historical paid amounts, then compares against totals with a tolerance
 * service.
 */
package kd.scmc.conm.mservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.CommonDtxResponse;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.DefaultEcServiceIdempotentPropHelper;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.DateUtils;
import kd.scmc.conm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.conm.business.service.writeback.PurWriteServiceExecutor;
import kd.scmc.conm.mservice.api.PurConmService;

/**
 * 采购合同API实现类
 */
public class PurConmServiceImpl extends BaseECService implements PurConmService, IdempotentService {
    /**
     * Shared static tracker tagged with the "conm" module. The payable write-back and the
     * dispatcher use it for start, end and before/after snapshots. The deprecated methods and the
     * over-payment query log through the plain logger below instead.
     */
    private static final TrackLogService trackLog = new TrackLogService(PurConmServiceImpl.class, "conm");
    private static final Log log = LogFactory.getLog(PurConmServiceImpl.class);

    /**
     * The idempotency properties are built only from this class name and the raw call parameter;
     * the extra argument plays no part, so two calls with equal parameters produce equal
     * properties.
     */
    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object extra) {
        return DefaultEcServiceIdempotentPropHelper.generate(this.getClass().getName(), param);
    }

    /**
     * The response is set to success before dispatch and is never changed here. Failures therefore
     * leave only as exceptions thrown by the called method. A parameter that is not a CommonParam,
     * an empty method name or an unknown name all return that same success response with no work
     * done.
     */
    @Override
    protected DtxResponse doExecute(Object param, Object extra) throws Exception {
        trackLog.startInfo(JSON.toJSONString(param));
        CommonDtxResponse response = new CommonDtxResponse();
        response.put("success", Boolean.TRUE);
        if (param instanceof CommonParam) {
            CommonParam commonParam = (CommonParam) param;
            String methodName = (String) commonParam.get("method");
            // The list is cast without a check; a list of another shape fails later inside the
            // called method, not at this line.
            List<Map<String, Object>> mapList = (List<Map<String, Object>>) commonParam.get("list");
            if (StringUtils.isNotEmpty(methodName)) {
                switch (methodName) {
                    // 写回采购合同应付信息
                    case "wbPurContAp":
                        this.wbPurContAp(mapList);
                        break;
                    // 采购合同金额回写
                    case "wbPurContAmount":
                        this.wbPurContAmount(mapList);
                        break;
                    default:
                        break;
                }
            }
        }
        trackLog.endInfo(JSON.toJSONString(response));
        return response;
    }

    /**
     * (预)付款单反写采购合同-此接口已废弃
     * @param list { sourcepk, operate, refundamt 退款金额, issuccess 是否调用成功, sourceentrypk, amount, currencypk}
     */
    @Override
    @Deprecated
    public boolean WbPrePaidAmount(List<Map<String, Object>> list) {
        // Each input row is matched to a loaded contract by sourcepk. Rows whose operate is
        // "refund" take money back from prepayment plan rows, starting from the last row. Any
        // other operate value adds a payment to the plan row named by sourceentrypk. Every loaded
        // contract is saved once at the end, including contracts that no row changed.
        log.info("(预)付款单反写采购合同付款计划.已付款金额和单头.已预付金额接口 入参："+ JSON.toJSONString(list));
        BigDecimal ZERO = BigDecimal.ZERO;
        boolean retFlag = false;
        if (list != null && list.size() > 0) {
            // ids is a set, so duplicate sourcepk values load each contract only once. Several
            // rows for one contract are applied in input order to the same in-memory object.
            Set<Object> ids = list.stream().map(item -> item.get("sourcepk")).collect(Collectors.toSet());
            // 根据ID加载采购合同
            DynamicObject[] PurContList = BusinessDataServiceHelper.load(ids.toArray(),
                BusinessDataServiceHelper.newDynamicObject("conm_purcontract").getDynamicObjectType());
            // If none of the ids load, the method logs the ids and returns false, and no save
            // happens.
            if (PurContList != null && PurContList.length != 0) {
                for (Map<String, Object> infoMap : list) {
                    Long sourcepk = (Long) infoMap.get("sourcepk");
                    // A missing or zero id skips only this row. The cast to Long throws
                    // ClassCastException if a caller passes another numeric type, such as Integer.
                    if(sourcepk==null || sourcepk.compareTo(0L)==0){
                        continue;
                    }
                    for (DynamicObject contract : PurContList) {
                        if (sourcepk.equals(contract.getPkValue())) {
                            String operate = (String) infoMap.get("operate");
                            // 根据操作表识 做不同的逻辑处理
                            if("refund".equals(operate)){ //退款操作
                                // 退款金额
                                BigDecimal refundamt = (BigDecimal) infoMap.get("refundamt");
                                // A zero refund would change nothing, so the row is skipped before
                                // the currency checks.
                                if (refundamt == null || refundamt.compareTo(ZERO)==0){
                                    continue;
                                }
                                Long currencypk = (Long) infoMap.get("currencypk");
                                DynamicObject currency = contract.getDynamicObject("settlecurrency");
                                // In the refund branch, a missing currency on either side ends the
                                // whole call with false. Changes already made in memory to earlier
                                // rows are then never saved, because the save only runs after the
                                // loop.
                                if (currency == null || currencypk == null || refundamt.compareTo(BigDecimal.ZERO) == 0) {
                                    log.error("金额换算失败！");
                                    return false;
                                }
                                // A currency mismatch throws a business exception. That exception
                                // also prevents the save at the end of the method.
                                if (Long.compare((Long) currency.getPkValue(), currencypk) != 0) {
                                    throw new KDBizException(ResManager
                                        .loadKDString("反写采购合同时，币种不一致。", "PurConmServiceImpl_0",
                                            "scmc-conm-mservice", new Object[0]));
                                }

                                // The header prepaid total is read once per input row. The loop
                                // below keeps this local value in step whenever it drains a plan
                                // row.
                                BigDecimal paidpreallamount = contract.getBigDecimal("paidpreallamount");
                                paidpreallamount = paidpreallamount == null ? ZERO : paidpreallamount;
                                DynamicObjectCollection payplan = contract.getDynamicObjectCollection("payentry");
                                if (null == payplan || payplan.size()<1) {
                                    continue;
                                }
                                // 合同付款计划逆序
                                for (int i = payplan.size()-1 ; i >= 0 ; i--) {
                                    DynamicObject payplanObj = payplan.get(i);
                                    boolean isprepay = payplanObj.getBoolean("isprepay");
                                    // 只有是预付款，才做逻辑更新
                                    if(isprepay){
                                        BigDecimal paidamount = (BigDecimal) payplanObj.get("paidamount");
                                        paidamount = paidamount == null ? ZERO : paidamount;
                                        BigDecimal joinpayamount = (BigDecimal) payplanObj.get("joinpayamount");
                                        joinpayamount = joinpayamount == null ? ZERO : joinpayamount;
                                        // 退款后的已付款金额
                                        BigDecimal payAmount = paidamount.subtract(refundamt);
                                        // The remaining refund fits in this row. The row, its
                                        // joined amount and the header total are each reduced by
                                        // that remainder, then the loop stops.
                                        if(payAmount.compareTo(ZERO)>=0){
                                            payplanObj.set("paidamount",payAmount);
                                            payplanObj.set("joinpayamount",joinpayamount.subtract(refundamt));
                                            contract.set("paidpreallamount",paidpreallamount.subtract(refundamt));
                                            break;
                                        }else { //条目不够退，找下一条
                                            // This row is too small, so it is drained to zero and
                                            // the remainder moves to the next earlier prepayment
                                            // row. If every prepayment row is drained and some
                                            // refund still remains, that leftover is not applied
                                            // anywhere.
                                            refundamt = refundamt.subtract(paidamount);
                                            payplanObj.set("paidamount",ZERO);
                                            payplanObj.set("joinpayamount",joinpayamount.subtract(paidamount));
                                            // The local total is reassigned inside the same
                                            // statement. A later row then subtracts from the
                                            // already reduced total instead of the original value.
                                            contract.set("paidpreallamount",paidpreallamount = paidpreallamount.subtract(paidamount));
                                        }
                                    }
                                } // 合同付款计划遍历结束
                            }else { //付款操作
                                // 更新付款计划的已付金额和合同的已预付金额
                                // 合同付款计划明细行的分录ID
                                Long sourceentrypk = (Long) infoMap.get("sourceentrypk");
                                // 付款金额
                                BigDecimal amount = (BigDecimal) infoMap.get("amount");
                                // A payment needs both the target plan entry id and an amount.
                                // Otherwise the row is skipped.
                                if (sourceentrypk == null || amount == null) {
                                    continue;
                                }
                                if (amount == null || amount.compareTo(ZERO)==0){
                                    continue;
                                }
                                // 付款是否成功
                                boolean issuccess = (boolean) infoMap.get("issuccess");
                                // A failed call is skipped only when the amount is positive, so a
                                // negative amount is still applied when issuccess is false.
                                // issuccess is unboxed, so a row without that key throws
                                // NullPointerException.
                                if (issuccess == false && amount.compareTo(ZERO) >0 ){
                                    continue;
                                }
                                Long currencypk = (Long) infoMap.get("currencypk");
                                DynamicObject currency = contract.getDynamicObject("settlecurrency");
                                // Here a missing currency only skips this row. The refund branch
                                // returns false in the same case.
                                if (currency == null || currencypk == null
                                    || amount.compareTo(BigDecimal.ZERO) == 0) {
                                    log.error("金额换算失败！");
                                    continue;
                                } else if (Long.compare((Long) currency.getPkValue(),
                                    currencypk) != 0) {
                                    throw new KDBizException(ResManager
                                        .loadKDString("反写采购合同时，币种不一致。", "PurConmServiceImpl_0",
                                            "scmc-conm-mservice", new Object[0]));
                                }

                                BigDecimal paidpreallamount = contract.getBigDecimal("paidpreallamount");
                                paidpreallamount = paidpreallamount == null ? ZERO : paidpreallamount;
                                DynamicObjectCollection payplan = contract.getDynamicObjectCollection("payentry");
                                if (null == payplan || payplan.size()<1) {
                                    continue;
                                }
                                // The amount is added to the plan row whose entry id equals
                                // sourceentrypk and to the header prepaid total. Example:
                                // paidamount 200 and amount 50 give a row value of 250 and raise
                                // the header by 50. If no row matches, nothing changes.
                                for (DynamicObject payplanObj : payplan) {
                                    Object paymentplanId = payplanObj.getPkValue();
                                    if (paymentplanId != null && sourceentrypk != null
                                        && (sourceentrypk.equals(paymentplanId))) {
                                        BigDecimal paidamount = (BigDecimal) payplanObj.get("paidamount");
                                        paidamount = paidamount == null ? ZERO : paidamount;
                                        payplanObj.set("paidamount", paidamount.add(amount));
                                        // update paidpreallamount
                                        contract.set("paidpreallamount",paidpreallamount.add(amount));
                                        break;
                                    }
                                } // 合同付款计划遍历结束
                            } // 付款操作结束
                        } // 找到同ID的合同
                    } // 合同遍历结束
                }// 入参的参数遍历结束
            } else {
                log.error("(预)付款单反写采购合同接口参数中的采购合同ID(sourcepk)不存在:-->" + JSON.toJSONString(ids));
                return false;
            }
            // The save covers every loaded contract. The billno list logs what the save returned.
            Object[] updatePurCont = SaveServiceHelper.save(PurContList);
            List<String> successBillNoList = Arrays.stream(updatePurCont)
                .map(dy -> ((DynamicObject) dy).getString("billno"))
                .collect(Collectors.toList());
            log.info("(预)付款单反写采购合同成功的有:-->" + JSON.toJSONString(successBillNoList));
            retFlag = true;
        } else {
            log.error("(预)付款单反写采购合同接口参数为空");
            return false;
        }
        return retFlag;
    }

    /**
     * 付款单反写采购合同-此接口已废弃
     * @param list { mainbillid, paidamount, currencyid}
     */
    @Deprecated
    @Override
    public boolean WbPaidAmount(List<Map<String, Object>> list) {
        // Adds paidamount to the header paid total of each matching contract after a currency
        // check. The first matched row with no contract settlement currency or no currencyid
        // returns false, and nothing from this call is saved.
        log.info("付款单反写采购合同单头.已付金额接口,入参："+ JSON.toJSONString(list));
        boolean retFlag = false;
        if (list != null && list.size() > 0) {
            Set<Object> ids = list.stream().map(item -> item.get("mainbillid")).collect(Collectors.toSet());
            // 根据ID加载采购合同
            DynamicObject[] PurContList = BusinessDataServiceHelper.load(ids.toArray(),
                BusinessDataServiceHelper.newDynamicObject("conm_purcontract").getDynamicObjectType());
            if (PurContList != null && PurContList.length != 0) {
                for (Map<String, Object> schedule : list) {
                    Long mainbillid = (Long) schedule.get("mainbillid");
                    if (mainbillid == null){
                        continue;
                    }else {
                        for (DynamicObject contract : PurContList) {
                            if (mainbillid != null && (mainbillid.equals(contract.getPkValue()))) {
                                BigDecimal paidamount = (BigDecimal) schedule.get("paidamount");
                                if (paidamount == null || paidamount.compareTo(BigDecimal.ZERO)==0){
                                    // break leaves the contract scan for this row, so a missing or
                                    // zero amount skips the row without touching any contract.
                                    break;
                                }
                                BigDecimal paidallamount = contract.getBigDecimal("paidallamount");
                                paidallamount = paidallamount == null ? BigDecimal.ZERO : paidallamount;
                                Long currencypk = (Long) schedule.get("currencyid");
                                DynamicObject currency = contract.getDynamicObject("settlecurrency");
                                if (currency != null && currencypk != null) {
                                    if (Long.compare((Long) currency.getPkValue(),
                                        currencypk) != 0) {
                                        throw new KDBizException(ResManager
                                            .loadKDString("反写采购合同时，币种不一致。", "PurConmServiceImpl_0",
                                                "scmc-conm-mservice", new Object[0]));
                                    }
                                    // Example: a header paid total of 1000 and an input of 250
                                    // give 1250. Several rows for the same contract keep adding to
                                    // the same in-memory value.
                                    contract.set("paidallamount", paidallamount.add(paidamount));
                                }else {
                                    log.error("付款单反写采购合同id="+mainbillid+"金额换算失败！");
                                    return false;
                                }
                                break;
                            }
                        }// 采购合同遍历结束
                    }
                }// 入参遍历结束
            } else {
                log.error("付款单反写采购合同接口参数中的采购合同ID(mainbillid)不存在:-->" + JSON.toJSONString(ids));
                return false;
            }
            Object[] updatePurCont = SaveServiceHelper.save(PurContList);
            List<String> successBillNoList = Arrays.stream(updatePurCont)
                .map(dy -> ((DynamicObject) dy).getString("billno"))
                .collect(Collectors.toList());
            log.info("付款单反写采购合同成功的有:-->" + JSON.toJSONString(successBillNoList));
            retFlag = true;
        } else {
            log.error("付款单反写采购合同接口参数为空");
            return false;
        }
        return retFlag;
    }

    /**
     * 付款申请单反写采购合同上的关联付款金额接口-此接口已废弃
     * @param list { mainbillid, mainbillentryid, joinamount 关联的付款金额, currencyid}
     */
    @Deprecated
    @Override
    public boolean WbJoinAmount(List<Map<String, Object>> list) {
        // Adds joinamount to the joined payment amount of plan row mainbillentryid on the matching
        // contract. The contract must have both a settlement currency and an exchange-rate table,
        // and the row must carry a currencyid. Otherwise the call returns false and nothing is
        // saved.
        log.info("付款申请单反写采购合同上的关联付款金额接口,入参："+ JSON.toJSONString(list));
        boolean retFlag = false;
        if (list != null && list.size() > 0) {
            Set<Object> ids = list.stream().map(item -> item.get("mainbillid")).collect(Collectors.toSet());
            // 根据ID加载采购合同
            DynamicObject[] PurContList = BusinessDataServiceHelper.load(ids.toArray(),
                BusinessDataServiceHelper.newDynamicObject("conm_purcontract").getDynamicObjectType());
            if (PurContList != null && PurContList.length != 0) {
                for (Map<String, Object> schedule : list) {
                    Long mainbillid = (Long) schedule.get("mainbillid");
                    for (DynamicObject contract : PurContList) {
                        if (mainbillid != null && (mainbillid.equals(contract.getPkValue()))) {
                            Long mainbillentryid = (Long) schedule.get("mainbillentryid");
                            BigDecimal joinamount = (BigDecimal) schedule.get("joinamount");
                            Long currencypk = (Long) schedule.get("currencyid");
                            if (mainbillid != null && mainbillentryid != null && joinamount != null
                                && joinamount.compareTo(BigDecimal.ZERO) != 0) {
                                DynamicObjectCollection paymentplans = contract
                                    .getDynamicObjectCollection("payentry");
                                for (DynamicObject payplanObj : paymentplans) {
                                    // Plan rows are matched by comparing their primary key as a
                                    // long with mainbillentryid.
                                    if (((Long) payplanObj.getPkValue()).longValue() == mainbillentryid.longValue()) {
                                        BigDecimal joinpayamount = (BigDecimal) payplanObj.get("joinpayamount");
                                        joinpayamount = joinpayamount == null ? BigDecimal.ZERO : joinpayamount;
                                        DynamicObject currency = contract.getDynamicObject("settlecurrency");
                                        DynamicObject currencyRate = contract.getDynamicObject("exratetable");
                                        if (currency != null && currencyRate != null && currencypk != null
                                            && joinamount.compareTo(BigDecimal.ZERO) != 0) {
                                            if (Long.compare((Long) currency.getPkValue(),
                                                currencypk) != 0) {
                                                throw new KDBizException(ResManager
                                                    .loadKDString("反写采购合同时，币种不一致。", "PurConmServiceImpl_0",
                                                        "scmc-conm-mservice", new Object[0]));
                                            }
                                            payplanObj.set("joinpayamount", joinpayamount.add(joinamount));
                                            break;
                                        }else {
                                            log.error("金额换算失败！");
                                            return false;
                                        }
                                    }
                                }
                            }
                            // The contract scan stops after the matching contract, whether or not
                            // any plan row matched it.
                            break;
                        }
                    }
                }
            } else {
                log.error("付款申请单反写采购合同接口参数中的采购合同ID(mainbillid)不存在:-->" + JSON.toJSONString(ids));
                return false;
            }
            Object[] updatePurCont = SaveServiceHelper.save(PurContList);
            List<String> successBillNoList = Arrays.stream(updatePurCont)
                .map(dy -> ((DynamicObject) dy).getString("billno"))
                .collect(Collectors.toList());
            log.info("付款申请单反写采购合同成功的有:-->" + JSON.toJSONString(successBillNoList));
            retFlag = true;
        } else {
            log.error("付款申请单反写采购合同上的关联付款金额接口,入参为空");
            return false;
        }
        return retFlag;
    }

    /**
     * 应付单核销反写采购合同-此接口已废弃
     * @param list { mainbillid, mainbillentryid, qty 核销数量}
     */
    @Deprecated
    @Override
    public boolean WbJoinPayableQty(List<Map<String, Object>> list) {
        // Adds qty to the price-unit payable quantity of bill entry mainbillentryid on the
        // matching contract. There is no currency check and no early false return once the list is
        // non-empty. A row missing any id or qty changes nothing.
        log.info("应付单核销反写采购合同上的应付数量接口,入参为："+ JSON.toJSONString(list));
        boolean retFlag = false;
        if (list != null && list.size() > 0) {
            Set<Object> ids = list.stream().map(item -> item.get("mainbillid")).collect(Collectors.toSet());
            // 根据ID加载采购合同
            DynamicObject[] PurContList = BusinessDataServiceHelper.load(ids.toArray(),
                BusinessDataServiceHelper.newDynamicObject("conm_purcontract").getDynamicObjectType());
            // For each input row the whole contract array is scanned. A contract matches when its
            // primary key, cast to Long, compares equal to mainbillid.
            for (Map<String, Object> schedule : list) {
                Long mainbillid = (Long) schedule.get("mainbillid");
                for (DynamicObject contract : PurContList) {
                        Long mainbillentryid = (Long) schedule.get("mainbillentryid");
                        BigDecimal qty = (BigDecimal) schedule.get("qty");
                        Object contractId = contract.getPkValue();
                        if (mainbillid == null || mainbillentryid == null || qty == null
                                || contractId == null) {
                            continue;
                        } else if (mainbillid.compareTo((Long) contractId) == 0) {
                            DynamicObjectCollection billEntries = contract
                                    .getDynamicObjectCollection("billentry");
                            for (DynamicObject billEntry : billEntries) {
                                if (((Long) billEntry.getPkValue()).longValue() == mainbillentryid
                                        .longValue()) {
                                    BigDecimal payablepriceqty = billEntry
                                            .getBigDecimal("payablepriceqty");
                                    // Example: a current payablepriceqty of 8 and a qty of 2 give
                                    // 10.
                                    billEntry.set("payablepriceqty", qty.add(payablepriceqty));
                                    break;
                                }
                            }
                        }
                }
            }
            Object[] updatePurCont = SaveServiceHelper.save(PurContList);
            List<String> successBillNoList = Arrays.stream(updatePurCont)
                .map(dy -> ((DynamicObject) dy).getString("billno"))
                .collect(Collectors.toList());
            log.info("财务应付单反写采购合同成功的有:-->" + JSON.toJSONString(successBillNoList));
            retFlag = true;
        } else {
            log.error("应付单核销反写采购合同上的应付数量接口,入参为空");
            return false;
        }
        return retFlag;
    }

    /**
     * Writes verified payable quantity and amount back to contract entries. Each record is routed
     * by whether it carries non-zero conbillid and conbillentryid. If it does not, it is routed by
     * apMainBillEntity as contract or purchase order, and records with neither are dropped. The
     * three groups are handled in order: direct, main bill, then order. They share contractMap, so
     * an entry loaded by an earlier group is reused, and later records add on top of its updated
     * values instead of reloading it.
     */
    @Override
    public void wbPurContAp(List<Map<String, Object>> mapList){
        trackLog.startInfo(JSON.toJSONString(mapList));
        if (mapList == null || mapList.size() < 1)
            return;
        // 核销信息中有采购合同信息
        List<Map<String, Object>> contractInfo = new ArrayList<>(mapList.size());
        // 业务流中,核销信息单据类型为 合同 -> 合同编号+合同分录
        List<Map<String, Object>> mainBillInfo = new ArrayList<>(mapList.size());
        // 业务流中,核销信息单据类型为 订单 -> 反写 合同编号+合同分录
        List<Map<String, Object>> orderBillInfo = new ArrayList<>(mapList.size());
        // key 合同分录ID及更改后的字段值
        Map<Long, DynamicObject> contractMap = new HashMap<>();
        String orderEntity = "pm_purorderbill";
        String defaultContractEntity = "conm_purcontract";
        for (Map<String, Object> verifyInfo : mapList) {
            // 1. 判断是否存在合同信息
            Long contractId = (Long)verifyInfo.get("conbillid");
            Long contractEntryId = (Long)verifyInfo.get("conbillentryid");
            // The null checks come first, so unboxing the Long values for the zero comparisons
            // cannot throw.
            if (contractId == null || contractEntryId == null || 0l == contractId || 0l == contractEntryId) {
                // 1. 核销信息中无采购合同信息
                String mainEnityType = (String)verifyInfo.get("apMainBillEntity");
                if (defaultContractEntity.equalsIgnoreCase(mainEnityType)) {
                    // 1.1 业务流中,上游单据类型为 合同
                   mainBillInfo.add(verifyInfo); 
                } else if (orderEntity.equalsIgnoreCase(mainEnityType)) {
                    // 1.2 业务流中,上游单据类型为 订单
                    orderBillInfo.add(verifyInfo);
                }
            } else {
                // 2. 核销信息中有采购合同关联信息
                contractInfo.add(verifyInfo);
            }
        }
        // 2. 获取采购合同关联信息,并更新
        dealWithContractInfo(contractInfo, contractMap);
        // 3. 获取业务流中的采购合同信息,并更新
        dealWithMainBillInfo(mainBillInfo, contractMap);
        // 4. 获取订单关联的采购合同信息,并更新
        dealWithOrderBillInfo(orderBillInfo, contractMap);
        // 5. 写回数据库
        if (!contractMap.isEmpty()) {
            // One parameter row is built per touched contract entry. The update writes absolute
            // values, not increments: each is the value read at query time plus every delta
            // applied in memory.
            List<Object[]> paramList = new ArrayList<>(contractMap.size());
            Object[] obj;
            for (DynamicObject entry : contractMap.values()) {
                obj = new Object[4];
                obj[0] = entry.getBigDecimal("billentry.payablepriceqty");
                obj[1] = entry.getBigDecimal("billentry.payablebaseqty");
                obj[2] = entry.getBigDecimal("billentry.payableamount");
                obj[3] = entry.getLong("billentry.id");
                paramList.add(obj);
                // excessWarning only logs. An entry above its contract quantity or amount, or
                // below zero, is still written.
                excessWarning(entry);
            }
            // The entry table is updated directly by entry id with one batch statement on the scm
            // route, not through SaveServiceHelper. The order of placeholders must match the obj
            // array: price qty, base qty, amount, then entry id.
            String sql =
                "update t_conm_purcontractentry_r set fpayablepriceqty = ?,fpayablebaseqty = ? ,fpayableamount = ? where fentryid = ?";
            trackLog.info("prepare to update contract data,sql=" + sql + ",param=" + JSON.toJSONString(paramList));
            if (paramList.size() > 0) {
                try {
                    // Any database failure is logged and rethrown as a business exception. That
                    // exception propagates out of doExecute, so the caller sees a failure rather
                    // than the success flag.
                    DB.executeBatch(DBRoute.of("scm"), sql, paramList);
                } catch (Exception e) {
                    trackLog.error(e.getMessage());
                    throw new KDBizException(ResManager.loadKDString("反写采购合同时，写入数据库失败。",
                        "PurConmServiceImpl_3", "scmc-conm-mservice", new Object[0]));
                }
            }
        }
    }

    /**
     * The amount write-back is handed to PurWriteServiceExecutor. A null or empty list does
     * nothing.
     */
    @Override
    public void wbPurContAmount(List<Map<String, Object>> mapList) {
        if (mapList != null && mapList.size() > 0) {
            PurWriteServiceExecutor serviceExecutor = new PurWriteServiceExecutor();
            serviceExecutor.execute(mapList);
        }
    }

    /**
     * 处理订单的关联采购合同信息
     */
    private void dealWithOrderBillInfo(List<Map<String, Object>> orderBillInfo,
        Map<Long, DynamicObject> contractMap) {
        // May be called with an empty order group. In that case no query runs and contractMap is
        // not touched.
        trackLog.info("deal main bill is order scene:" + JSON.toJSONString(orderBillInfo));
        String orderEntity = "pm_purorderbill";
        // Order entry ids come from poentryid. Both the query and the later lookup rely on this
        // key.
        Set<Long> orderEntryIds = new HashSet<>(orderBillInfo.size());
        for (Map<String, Object> orderInfo : orderBillInfo) {
            Long orderEntryId = (Long)orderInfo.get("poentryid");
            orderEntryIds.add(orderEntryId);
        }
        if (orderEntryIds.size() > 0) {
            Map<Long, DynamicObject> orderEntryMap = new HashMap<>();
            // 反查订单
            DynamicObjectCollection orderBillEntry = QueryServiceHelper.query(orderEntity,
                "billentry.id,billentry.conbillentity,billentry.conbillid,billentry.conbillentryid,billentry.srcbillentity,billentry.srcbillid,billentry.srcbillentryid",
                new QFilter[] {new QFilter("billentry.id", "in", orderEntryIds)});
            // Queried order entries are indexed by entry id, so each record can find its order
            // row. Records whose entry is not found are dropped.
            for (DynamicObject entry : orderBillEntry) {
                orderEntryMap.put(entry.getLong("billentry.id"), entry);
            }
            String contractEntity = "conm_purcontract";
            List<Map<String, Object>> contractInfos = new ArrayList<>();
            for (Map<String, Object> orderInfo : orderBillInfo) {
                Long orderEntryId = (Long)orderInfo.get("poentryid");
                DynamicObject orderEntry = orderEntryMap.get(orderEntryId);
                if (orderEntry != null) {
                    // 获取采购订单关联合同信息,并更新
                    String conbillentity = orderEntry.getString("billentry.conbillentity");
                    Long conbillid = orderEntry.getLong("billentry.conbillid");
                    Long conbillentryid = orderEntry.getLong("billentry.conbillentryid");
                    // The order's own contract link takes priority. The order's source bill is
                    // used only when that link is incomplete, and only if the source is a purchase
                    // contract. Example: an order entry with conbillid 0 but source
                    // conm_purcontract, srcbillid 7 and srcbillentryid 70 becomes conbillid 7 with
                    // conbillentryid 70.
                    if (StringUtils.isNotEmpty(conbillentity) && conbillid != null
                        && Long.compare(conbillid, 0L) != 0 && conbillentryid != null
                        && Long.compare(conbillentryid, 0L) != 0) {
                        // 采购订单对应采购合同信息
                        orderInfo.put("conbillid", conbillid);
                        // The record map is changed in place, so the caller's list entries gain
                        // conbillid and conbillentryid keys.
                        orderInfo.put("conbillentryid", conbillentryid);
                        contractInfos.add(orderInfo);
                        trackLog.info("write back with order's contrct information where contractId is " + conbillid
                            + " and contract entryid is " + conbillentryid);
                    } else {
                        // 采购订单关联源单信息,并更新
                        String srcbillentity = orderEntry.getString("billentry.srcbillentity");
                        Long srcbillid = orderEntry.getLong("billentry.srcbillid");
                        Long srcbillentryid = orderEntry.getLong("billentry.srcbillentryid");
                        if (StringUtils.isNotEmpty(srcbillentity) && contractEntity.equalsIgnoreCase(srcbillentity)
                            && srcbillid != null && Long.compare(srcbillid, 0L) != 0 && srcbillentryid != null
                            && Long.compare(srcbillentryid, 0L) != 0) {
                            // 采购订单对应源单信息,且源单是采购合同
                            orderInfo.put("conbillid", srcbillid);
                            orderInfo.put("conbillentryid", srcbillentryid);
                            contractInfos.add(orderInfo);
                            trackLog.info(
                                "write back with order's source bill ,where order's source bill type is contract and source bill's id is "
                                    + srcbillid + " and source bill's entryId is" + srcbillentryid);
                        }
                    }
                }
            }
            // Only records resolved to a contract entry reach the shared update step. Records
            // whose order has neither link are dropped.
            dealWithContractInfo(contractInfos, contractMap);
        }
    }

    /**
     * 处理核销单中业务关联信息的关联采购合同信息
     */
    private void dealWithMainBillInfo(List<Map<String, Object>> mainBillInfo,
        Map<Long, DynamicObject> contractMap) {
        // For records whose upstream bill is the contract itself, poid and poentryid already name
        // the contract and its entry, so they are copied into the keys dealWithContractInfo reads.
        trackLog.info("write back where main bill type is contract: " + JSON.toJSONString(mainBillInfo));
        if (mainBillInfo != null && mainBillInfo.size() > 0) {
            for (Map<String, Object> info : mainBillInfo) {
                Long contractId = (Long)info.get("poid");
                Long contractEntryId = (Long)info.get("poentryid");
                info.put("conbillid", contractId);
                info.put("conbillentryid", contractEntryId);
                trackLog.info("write back where mian bill type is contract and main bill'id is " + contractId + " and main bill entry'id is "
                    + contractEntryId);
            }
            dealWithContractInfo(mainBillInfo, contractMap);
        }
    }

    /**
     * 更新采购合同分录的应付数量和应付金额
     */
    private void dealWithContractInfo(List<Map<String, Object>> contractInfo, Map<Long, DynamicObject> contractMap) {
        if (contractInfo != null && contractInfo.size() > 0) {
            String contractEntity = "conm_purcontract";
            // Only entries not already in contractMap are queried. An entry changed by an earlier
            // group keeps its accumulated in-memory values instead of being overwritten by a fresh
            // read.
            Set<Long> contractEntryIds = new HashSet<>();
            Set<Long> ids = contractMap.keySet();
            for (Map<String, Object> info : contractInfo) {
                Long conbillentryid = (Long)info.get("conbillentryid");
                trackLog.info("prepare to write back's contract entry ids is " + conbillentryid);
                if (!ids.contains(conbillentryid)) {
                    contractEntryIds.add(conbillentryid);
                }
            }
            if (contractEntryIds.size() > 0) {
                // 加载采购合同
                DynamicObjectCollection billentry = QueryServiceHelper.query(contractEntity,
                        "supplier,billentry.id,billentry.material.masterid,billentry.unit,billentry.baseunit,billentry.entrysettleorg,billentry.payablepriceqty,billentry.payablebaseqty,billentry.payableamount,billentry.baseqty,billentry.amountandtax",
                        new QFilter[] {new QFilter("billentry.id", "in", contractEntryIds)});
                if (billentry != null) {
                    for (DynamicObject entry : billentry) {
                        if (!contractMap.containsKey(entry.getPkValue())) {
                            // Entries are stored by billentry.id. The update loop and the final
                            // batch both use that same key.
                            contractMap.put(entry.getLong("billentry.id"), entry);
                        }
                    }
                }
            }
            // 获取物料及计量单位
            int size = contractMap.size();
            Set<Long> materialIds = new HashSet<>(size);
            Set<Long> unitIds = new HashSet<>(size);
            for (DynamicObject entry : contractMap.values()) {
                materialIds.add(entry.getLong("billentry.material.masterid"));
                unitIds.add(entry.getLong("billentry.unit"));
                unitIds.add(entry.getLong("billentry.baseunit"));
            }
            QFilter materialFilter = new QFilter("id", "in", materialIds);
            QFilter unitFilter = new QFilter("id", "in", unitIds);
            // Both lookups are keyed by id. The unit lookup also selects precision and
            // precisionaccount for use by the quantity conversion below.
            Map<Object, DynamicObject> materialMap =
                BusinessDataServiceHelper.loadFromCache("bd_material", "id", materialFilter.toArray(), null);
            Map<Object, DynamicObject> unitMap =
                BusinessDataServiceHelper.loadFromCache("bd_measureunits", "id, precision, precisionaccount", unitFilter.toArray(), null);
            // 开始更新采购合同
            for (Map<String, Object> verifyInfo : contractInfo) {
                Long contractEntryId = (Long)verifyInfo.get("conbillentryid");
                Long apsettleorgid = (Long)verifyInfo.get("apsettleorgid");
                BigDecimal baseqty = (BigDecimal)verifyInfo.get("baseqty");
                BigDecimal amount = (BigDecimal)verifyInfo.get("amount");
                // Records are applied in input order. Two records for the same entry both add to
                // the same DynamicObject, so their deltas accumulate.
                DynamicObject entry = contractMap.get(contractEntryId);
                trackLog.warn("contract entry id equals " + contractEntryId + "is "
                    + (entry == null ? "not exist" : "exist"));
                if (entry != null) {
                    Long entryId = entry.getLong("billentry.id");
                    Long entrysettleorg = entry.getLong("billentry.entrysettleorg");
                    Long apsupplierid = entry.getLong("supplier");
                    // An entry is updated only when the record's apsettleorgid equals the entry's
                    // settlement org. A record that fails this test changes nothing, but an entry
                    // already loaded stays in contractMap and is written back with its current
                    // values.
                    if (contractEntryId.compareTo(entryId) == 0 && apsettleorgid.compareTo(entrysettleorg) == 0) {
                        BigDecimal payablepriceqty = entry.getBigDecimal("billentry.payablepriceqty");
                        BigDecimal payablebaseqty = entry.getBigDecimal("billentry.payablebaseqty");
                        BigDecimal payableamount = entry.getBigDecimal("billentry.payableamount");
                        Long material = entry.getLong("billentry.material.masterid");
                        Long baseunit = entry.getLong("billentry.baseunit");
                        Long unit = entry.getLong("billentry.unit");
                        DynamicObject materialObj = materialMap.get(material);
                        DynamicObject unitObj = unitMap.get(unit);
                        DynamicObject baseUnitObj = unitMap.get(baseunit);
                        // The price-unit quantity is not summed from per-record values. It is
                        // recomputed each time by converting the new cumulative base quantity into
                        // the entry's unit using the material and both units. Example: a base
                        // total of 10 plus a record of 5 gives 15, which is converted to set
                        // payablepriceqty.
                        BigDecimal verifyQty = BillQtyAndUnitHelper.getDesQtyConv(materialObj, baseUnitObj,
                            payablebaseqty.add(baseqty), unitObj);
                        trackLog.info(
                            "before update database snopshot is { billentryid=" + entryId + ",payablepriceqty="
                                + payablepriceqty.toPlainString() + ",payablebaseqty=" + payablebaseqty.toPlainString()
                                + ",payableamount=" + payableamount.toPlainString() + " }");
                        // Base quantity and amount are plain additions. Example: payablebaseqty 10
                        // plus baseqty 5 gives 15, and payableamount 1000 plus amount 500 gives
                        // 1500.
                        entry.set("billentry.payablepriceqty", verifyQty);
                        entry.set("billentry.payablebaseqty", payablebaseqty.add(baseqty));
                        entry.set("billentry.payableamount", payableamount.add(amount));
                        trackLog.info(
                            "after update database snopshot is { billentryid=" + entryId + ",payablepriceqty="
                                + entry.getBigDecimal("billentry.payablepriceqty").toPlainString() + ",payablebaseqty="
                                + entry.getBigDecimal("billentry.payablebaseqty").toPlainString() + ",payableamount="
                                + entry.getBigDecimal("billentry.payableamount").toPlainString() + " }");
                    }
                }
            }
        }
    }

    /**
     * Logs warnings only and blocks nothing. Each entry is checked after in-memory accumulation
     * against its contract base quantity and tax-inclusive amount, and against zero, so negative
     * verifications are reported too.
     */
    private void excessWarning(DynamicObject entry) {
        // 采购合同超额预警
        BigDecimal payableBaseQty = entry.getBigDecimal("billentry.payablebaseqty");
        BigDecimal payableAmount = entry.getBigDecimal("billentry.payableamount");
        BigDecimal amountAndTax = entry.getBigDecimal("billentry.amountandtax");
        BigDecimal baseQty = entry.getBigDecimal("billentry.baseqty");
        Long entryId = entry.getLong("billentry.id");
        if(payableBaseQty.compareTo(baseQty) > 0) {
            trackLog.warn("contractEntryId:" + entryId + ",payableBaseQty[" + payableBaseQty.toPlainString() + "] is greater than baseQty[" + baseQty.toPlainString() + "]");
        }
        if(payableBaseQty.compareTo(BigDecimal.ZERO) < 0) {
            trackLog.warn("contractEntryId:" + entryId + ",payableBaseQty[" + payableBaseQty.toPlainString() + "] is less than zero");
        }
        if(payableAmount.compareTo(amountAndTax) > 0) {
            trackLog.warn("contractEntryId:" + entryId + ",payableAmount[" + payableAmount.toPlainString() + "] is greater than amountAndTax[" + amountAndTax.toPlainString() + "]");
        }
        if(payableAmount.compareTo(BigDecimal.ZERO) < 0) {
            trackLog.warn("contractEntryId:" + entryId + ",payableAmount[" + payableAmount.toPlainString() + "] is less than zero");
        }
    }

    /**
     * 查询采购合同超额付款校验所需参数
     * @param conmidAndEntryIdMap Map<conmid,conmentryId> 采购合同id和对应的采购合同分录id,
     *        例如{conmid1:[conmentryid1,conmentryid2],conmid2:[conmentryid21],conmid3:null}
     * @return 每张采购合同的超额付款校验参数(billid、isallowoverpay、settlecurrency、invoicesupplier、
     *         sumprepayamount、billno、createtime及分录信息entryinfo)
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> queryOverPayParamAndAmount(Map<Long, Set<Long>> conmidAndEntryIdMap) {
        List<Map<String, Object>> result = new ArrayList<>(10);
        log.info("查询采购合同超额付款参数 入参为：" + conmidAndEntryIdMap);
        if (CommonUtils.isNull(conmidAndEntryIdMap)) {
            return result;
        }
        List<Long> hasNoEntryIdConmIds = new ArrayList<>(10);
        Map<Long, Set<Long>> hasEntryIdAndConmIdMap = new HashMap<>(10);

        // Contracts are split into two groups. Those with no entry ids want all their entries;
        // those with entry ids are restricted to them. Null or zero contract ids are dropped.
        for (Map.Entry<Long, Set<Long>> entry : conmidAndEntryIdMap.entrySet()) {
            Long conmId = entry.getKey();
            if (conmId == null || conmId.compareTo(0L) == 0) {
                continue;
            }
            Set<Long> conmEntryIds = entry.getValue();
            if (conmEntryIds == null || conmEntryIds.isEmpty()) {
                hasNoEntryIdConmIds.add(conmId);
            } else {
                hasEntryIdAndConmIdMap.put(conmId, conmEntryIds);
            }
        }
        // The parameter reference is cleared. The two split collections are what the rest of the
        // method uses.
        conmidAndEntryIdMap = null;
        log.info("查询采购合同超额付款参数 无分录id为：" + hasNoEntryIdConmIds);
        log.info("查询采购合同超额付款参数 有分录id为：" + hasEntryIdAndConmIdMap);

        DataSet dataSet = null;
        if ((hasNoEntryIdConmIds == null || hasNoEntryIdConmIds.isEmpty())
            && (hasEntryIdAndConmIdMap == null || hasEntryIdAndConmIdMap.isEmpty())) {
            return result;
        }

        // 仅有合同id,无分录id条件
        if (hasNoEntryIdConmIds != null && !hasNoEntryIdConmIds.isEmpty()) {
            QFilter conmidFilter = new QFilter("id", "in", hasNoEntryIdConmIds);
            dataSet = queryConmDataSet(conmidFilter, null);
        }
        // 同时存在单据id和分录id参数
        if (hasEntryIdAndConmIdMap != null && !hasEntryIdAndConmIdMap.isEmpty()) {
            // Entry ids from all restricted contracts are pooled into one filter, which is applied
            // together with their contract ids.
            QFilter conmidFilter = new QFilter("id", "in", hasEntryIdAndConmIdMap.keySet());
            DataSet hasEntryIdDataSet = queryConmDataSet(conmidFilter, getHasEntryIdFilter(hasEntryIdAndConmIdMap));
            if (dataSet != null) {
                // When both groups exist, the two data sets are unioned and then sorted by id
                // again.
                dataSet = dataSet.union(hasEntryIdDataSet).orderBy(new String[] {"id"});
            } else {
                dataSet = hasEntryIdDataSet;
            }
        }
        result = addConmInfo(result, dataSet);
        return result;
    }

    /**
     * Flattens every entry-id set into one set and builds a billentry.id filter. For an empty map
     * it returns null, and queryConmDataSet then adds no entry filter.
     */
    private QFilter getHasEntryIdFilter(Map<Long, Set<Long>> hasEntryIdAndConmIdMap) {
        QFilter filter = null;
        if (hasEntryIdAndConmIdMap == null || hasEntryIdAndConmIdMap.isEmpty()) {
            return filter;
        }
        HashSet<Long> entryIds = new HashSet<>(10);
        for (Map.Entry<Long, Set<Long>> entry : hasEntryIdAndConmIdMap.entrySet()) {
            if (entry == null) {
                continue;
            }
            Set<Long> value = entry.getValue();
            if (value != null && !value.isEmpty()) {
                entryIds.addAll(value);
            }
        }
        filter = new QFilter("billentry.id", "in", entryIds);
        return filter;
    }

    /**
     * Folds the joined rows into one map per contract id. Header fields come from the first row
     * seen for that id, and each row with a non-zero entryid appends one entry map. Example: rows
     * (id 1, entry 11) and (id 1, entry 12) give one map with billid 1 and two entryinfo items. A
     * row with a null entryid gives billid 1 with an empty entryinfo list.
     */
    private List<Map<String, Object>> addConmInfo(List<Map<String, Object>> result, DataSet dataSet) {
        Map<Long, Map<String, Object>> billInfos = new HashMap<>(10);
        for (Row row : dataSet) {
            Long id = row.getLong("id");
            // A null isallowoverpay is reported as true.
            Boolean isAllowOverPay = (row.getBoolean("isallowoverpay") == null) ? true : row.getBoolean("isallowoverpay");
            Long settleCurrency = row.getLong("settlecurrency");
            Long invoicesupplier = row.getLong("invoicesupplier");
            // 采购合同编码、创建时间和预付金额汇总(payentry.isprepay=true且payentry.pretimepoint = A),落存本地Map中
            String billno = row.getString("billno");
            Date createtime = row.getDate("createtime");
            // A contract with no matching prepayment rows gets a null sum from the left join. That
            // null is reported as zero.
            BigDecimal sumPrePayAmount = (row.getBigDecimal("sumprepayamount") == null) ? BigDecimal.ZERO : row.getBigDecimal("sumprepayamount");
            
            Map<String, Object> billInfo = billInfos.get(id);
            if (billInfo == null) {
                billInfo = new HashMap<>(10);
                billInfo.put("billid", id);
                billInfo.put("isallowoverpay", isAllowOverPay);
                billInfo.put("settlecurrency", settleCurrency);
                billInfo.put("invoicesupplier", invoicesupplier);
                billInfo.put("sumprepayamount", sumPrePayAmount);
                billInfo.put("billno", billno);
                billInfo.put("createtime", createtime);
                
                // 分录信息list
                billInfo.put("entryinfo", new ArrayList<>(10));
            }
            
            // 分录id
            Long poEntryId = row.getLong("entryid");
            // Full-join rows with a header but no entry still register the contract, with an empty
            // entry list. This happens when no entry passed the entry filter.
            if(poEntryId == null || poEntryId.compareTo(0L) == 0) {
                //单据有过滤分录条件,但是分录无符合的,跳过本条循环
                billInfos.put(id, billInfo);
                continue;
            }
            List<Map<String, Object>> entryinfoList = (List<Map<String, Object>>) billInfo.get("entryinfo");
            Map<String, Object> rowInfoMap = new HashMap<>(10);
            BigDecimal entryAmount = row.getBigDecimal("amount");
            rowInfoMap.put("entryid", poEntryId);
            rowInfoMap.put("settleorg", row.getLong("settleorg"));
            rowInfoMap.put("amount", entryAmount);
            rowInfoMap.put("amountandtax", row.getBigDecimal("amountandtax"));
            rowInfoMap.put("baseqty", row.getBigDecimal("baseqty"));
            rowInfoMap.put("seq", row.getInteger("seq"));
            entryinfoList.add(rowInfoMap);

            billInfos.put(id, billInfo);
        }
        // Result order follows HashMap iteration, not the id order of the data set.
        if (billInfos != null && !billInfos.isEmpty()) {
            result.addAll(billInfos.values());
        }
        return result;
    }

    /**
     * Returns one row per contract entry. Each row carries the header fields, the contract's
     * summed prepayment amount and the entry's own fields.
     */
    private DataSet queryConmDataSet(QFilter conmidFilter, QFilter conmEntryIdFilter) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(conmidFilter);
        if (conmEntryIdFilter != null) {
            filters.add(conmEntryIdFilter);
        }
        // The header query uses only the contract-id filter. Headers are therefore fetched even
        // when the entry filter excludes all of their entries.
        DataSet poHeadDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "conm_purcontract",
            "id,isallowoverpay,invoicesupplier,settlecurrency,billno,createtime", new QFilter[] {conmidFilter}, null);
        // 查询预付款字段: payentry.isprepay=true且payentry.pretimepoint = A,放置外层groupby+sum之前过滤
        QFilter isPrePayFilter = new QFilter("payentry.isprepay", "=", true);
        // A prepayment plan row counts when it is marked as prepayment and its pretimepoint is one
        // of the two listed values.
        QFilter pretimepointFilter = new QFilter("payentry.pretimepoint", "in", new String[] {"A", " "});
        DataSet poPayPlanDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "conm_purcontract",
            "id,payentry.payamount as prepayamount", new QFilter[] {conmidFilter, isPrePayFilter,
                pretimepointFilter}, null);
        // 避免单头id有多条分录而ormerge成多条数据,先group by汇总预付款字段
        poPayPlanDataSet = poPayPlanDataSet.groupBy(new String[] {"id"}).sum("prepayamount").finish().select(new String[] {"id", "prepayamount as sumprepayamount"});
        
        // 对包含预付款信息的MainHead做left join, 并select新汇总出来的预付款字段
        DataSet headAndPrePayAmountDataSet =
            poHeadDataSet.leftJoin(poPayPlanDataSet).on("id", "id")
                .select(new String[] {"id","isallowoverpay", "invoicesupplier", "settlecurrency","billno","createtime"},
                    new String[] {"sumprepayamount"}).finish();

        // 查询合同分录信息
        DataSet billEntryDataSet = QueryServiceHelper
            .queryDataSet(this.getClass().getName(), "conm_purcontract",
                "id,billentry.entrysettleorg as settleorg," + "billentry.amount as amount,"
                    + "billentry.amountandtax as amountandtax," + "billentry.baseqty as baseqty,"
                    + "billentry.id as entryid," + "billentry.seq as seq",
                filters.toArray(new QFilter[0]), "id");

        // The full join repeats the header and the prepayment sum on every entry row. Example: a
        // contract with a prepayment sum of 300 and two entries gives two rows, each carrying 300.
        // addConmInfo keeps the header from the first row.
        DataSet dataSet = headAndPrePayAmountDataSet.fullJoin(billEntryDataSet).on("id", "id")
            .select(new String[] {"id","sumprepayamount","isallowoverpay", "invoicesupplier", "settlecurrency","billno","createtime"},
                new String[] {"entryid", "baseqty", "amountandtax", "amount", "settleorg","seq"}).finish();

        // 以单据id排序
        dataSet = dataSet.orderBy(new String[] {"id"});
        return dataSet;
    }

    /**
     * 付款单超额付款校验:
     * 按付款单关联的采购订单/采购合同汇总累计付款金额, 超过其价税合计(含允许误差)时返回错误信息
     * @param params 付款单集合, 每张付款单含 id、billno、payee 及分录 entry
     *               (e_corebilltype、e_corebillid、e_payableamt、e_refundamt、settleorg)
     * @return 校验失败的付款单id及错误信息; 入参为空或没有有效付款单时返回null
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<Long, String> payBillOverPayValService(List<Map<String, Object>> params) {
        Map<Long, String> result = new HashMap<>(10);
        // Null, not an empty map, is returned for empty input or when no bill references an order
        // or contract. An empty map means the check ran and no bill failed.
        if (params == null || params.isEmpty()) {
            return null;
        }
        List<Map<String, Object>> payBills = getValidPayBills(params);
        if (payBills.isEmpty()) {
            return null;
        }
        
        // Bill rows that reference purchase orders are keyed by settle org, order id and payee.
        // Rows that reference contracts are keyed by contract id. Each holder sums this request's
        // payable minus refund for its key.
        Map<Long, Set<Long>> queryPoIds = new HashMap<>(10);
        Map<String, POBillInfo> poInfoMap = getPOBillInfo(payBills, queryPoIds);
        Map<Long, Set<Long>> queryConmIds = new HashMap<>(10);
        Map<Long, ConmBillInfo> conmInfoMap = getConmBillInfo(payBills, queryConmIds);
        payBills = null;
        
        // 对应采购订单id可能对应多个采购订单分录id,接口参数组装格式为
        // Map<poid,poentryid>={pooid:[poentryid1,poentryid2],pooid2:[poentryid21],...}
        if (!queryPoIds.isEmpty()) {
            // The order service result is read by addPoInfo as maps with billid, header fields and
            // an entryinfo list. addPoInfo may also add holders for contracts linked from order
            // entries.
            List<Map<String, Object>> queryPoInfo = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("scmc", "pm", "PurOrderService", "queryOverPayParamAndAmount", new Object[] {queryPoIds});
            poInfoMap = addPoInfo(poInfoMap, queryPoInfo, conmInfoMap);
        }

        // 查询采购合同的价税合计等信息
        if (!conmInfoMap.isEmpty()) {
            // Grouping on the header fields with a sum over entries gives one row per contract
            // carrying its tax-inclusive total. Example: entries of 600 and 400 give a total of
            // 1000.
            QFilter conidFilter = new QFilter("id", "in", conmInfoMap.keySet());
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "conm_purcontract",
                "id,settlecurrency,createtime,isallowoverpay,billno,billentry.amountandtax,receivesupplier", new QFilter[] {conidFilter}, null)){
                DataSet select = dataSet.groupBy(new String[] {"id","settlecurrency","createtime","isallowoverpay","billno","receivesupplier"})
                    .sum("billentry.amountandtax").finish().select("id,settlecurrency,createtime,isallowoverpay,billno,billentry.amountandtax,receivesupplier");
                conmInfoMap = addConmInfo(conmInfoMap, select);
            }
        }
        
        // With no order holders and no contract holders left there is nothing to check, so the
        // empty result means every bill passed.
        if (poInfoMap.isEmpty() && conmInfoMap.isEmpty()) {
            return result;
        }

        // 筛选出接口请求的付款单中对应的采购合同/采购订单关系对
        // 一张订单被多个合同引用时,不允许合同参与覆核
        filterByPoAndConmRelation(poInfoMap, conmInfoMap);
        
        // Order matters from here. Relation filtering sets conmId on orders and poIds on
        // contracts, and both the current-amount roll-up and the paid-amount routing depend on
        // them. The allow-over-payment filter runs before the history query, so allowed bills are
        // never queried.
        if (poInfoMap.isEmpty() && conmInfoMap.isEmpty()) {
            return result;
        }
        
        // 将合同引用订单的本次付款金额累加至合同上
        addConmCurrentAmount(poInfoMap, conmInfoMap);
        
        // 过滤掉允许超额付款的单据
        filterByIsOverPayFlag(poInfoMap, conmInfoMap);
        
        // 查询对应订单和合同数据在系统历史中已关联付款单的金额数据
        addPaidAmount(poInfoMap, conmInfoMap);

        // 拼接调用覆核接口所需参数
        Map<Long, Long> supplierMasterIdMap = new HashMap<>(10);
        // These maps are filled once and shared by both tolerance calls. Supplier ids are mapped
        // to master ids and currency ids to amount precision.
        Map<Long, Integer> currencyPrecisionMap = new HashMap<>(10);
        // 填充供应商主档id及币种精度 后续调用数据
        addSupplierMasterIdAndCurrencyPrecision(poInfoMap, conmInfoMap, supplierMasterIdMap, currencyPrecisionMap);
        // 采购订单覆核 得到无法通过校验的付款单id及提醒字段
        result.putAll(validPO(poInfoMap, conmInfoMap, supplierMasterIdMap, currencyPrecisionMap));
        // 采购合同覆核 得到无法通过校验的付款单id及提醒字段
        Map<Long, String> errorMsg = validConm(conmInfoMap, supplierMasterIdMap, currencyPrecisionMap);
        // When a bill fails both checks, the order message is kept and the contract message is
        // dropped, because order results are put first.
        if (!errorMsg.isEmpty()) {
            errorMsg.keySet().forEach(payBillId -> {
                if (!result.containsKey(payBillId)) {
                    result.put(payBillId,errorMsg.get(payBillId));
                }
            });
        }
        return result;
    }

    /**
     * Adds each order's current payment to the contract it is linked to. A contract's current
     * amount then covers direct contract payments and payments made through its orders. Example: a
     * direct contract payment of 300 and a linked order payment of 200 give a contract current
     * amount of 500. Orders with no conmId, or not listed in the contract's poIds, are skipped.
     */
    private void addConmCurrentAmount(Map<String, POBillInfo> poInfoMap,
        Map<Long, ConmBillInfo> conmInfoMap) {
        if (conmInfoMap.isEmpty() || poInfoMap.isEmpty()) {
            return;
        }
        // 遍历PO,将PO本次付款的金额累加至对应采购合同上
        for (Map.Entry<String, POBillInfo> poInfoEntry : poInfoMap.entrySet()) {
            POBillInfo poInfo = poInfoEntry.getValue();
            Long conmId = poInfo.getConmId();
            if (conmId == null) {
                continue;
            }
            ConmBillInfo conmBillInfo = conmInfoMap.get(conmId);
            if (conmBillInfo == null) {
                continue;
            }
            // 判断合同是否引用此订单
            Set<Long> poIds = conmBillInfo.getPoIds();
            if (poIds == null || poIds.isEmpty() || !poIds.contains(poInfo.getCoreBillId())) {
                continue;
            }
            BigDecimal poCurrentAmount = poInfo.getCurrentAmount() == null ? BigDecimal.ZERO : poInfo.getCurrentAmount();
            BigDecimal conmCurrentAmount =  conmBillInfo.getCurrentAmount() == null ? BigDecimal.ZERO : conmBillInfo.getCurrentAmount();
            conmBillInfo.setCurrentAmount(poCurrentAmount.add(conmCurrentAmount));
        }
    }

    /**
     * Collects supplier and currency ids from both maps and loads them from cache. Ids not found
     * in the cache are simply absent from the output maps. conmProcessTolerance then defaults a
     * missing precision to 10, while processTolerance passes it on as null.
     */
    private void addSupplierMasterIdAndCurrencyPrecision(Map<String, POBillInfo> poInfoMap,
        Map<Long, ConmBillInfo> conmInfoMap, Map<Long, Long> supplierMasterIdMap, Map<Long, Integer> currencyPrecisionMap) {
        if (poInfoMap.isEmpty() && conmInfoMap.isEmpty()) {
            return;
        }
        Set<Long> supplierIds = new HashSet<>(10);
        Set<Long> currencyIds = new HashSet<>(10);
        poInfoMap.values().forEach(coreBillInfo -> {
            supplierIds.add(coreBillInfo.getCoreBillReceiveSupplierId());
            currencyIds.add(coreBillInfo.getCoreBillSettleCurrency());
        });
        conmInfoMap.values().forEach(conmBillInfo -> {
            supplierIds.add(conmBillInfo.getConmReceiveSupplierId());
            currencyIds.add(conmBillInfo.getConmSettleCurrencyId());
        });
        Map<Object, DynamicObject> supplierDB = BusinessDataServiceHelper.loadFromCache("bd_supplier", "id,masterid",
            new QFilter[] {new QFilter("id", "in", supplierIds)});
        Map<Object, DynamicObject> currencyDB = BusinessDataServiceHelper.loadFromCache("bd_currency", "id,amtprecision",
            new QFilter[] {new QFilter("id", "in", currencyIds)});

        if (supplierDB != null && !supplierDB.isEmpty()) {
            supplierDB.values().forEach(supplier -> {
                supplierMasterIdMap.put(supplier.getLong("id"), supplier.getLong("masterid"));
            });
        }
        if (currencyDB != null && !currencyDB.isEmpty()) {
            currencyDB.values().forEach(currency -> {
                currencyPrecisionMap.put(currency.getLong("id"), currency.getInt("amtprecision"));
            });
        }
    }

    /**
     * 采购合同-采购订单关系对筛选
     * 1. 查询引用付款单对应采购合同的采购订单;
     * 2. 筛选出被多个合同引用的采购订单;
     * 3. 合同引用的订单中存在被多个合同引用的订单时,剔除该合同;
     * 4. 剔除参数不完整的订单和合同数据,并记录合同与订单的引用关系
     */
    private void filterByPoAndConmRelation(Map<String, POBillInfo> poInfoMap,
        Map<Long, ConmBillInfo> conmInfoMap) {
        if (poInfoMap.isEmpty() && conmInfoMap.isEmpty()) {
            return;
        }
        // conmIdAndPoIdsMap maps each contract to the orders whose entries link to it. poIds
        // starts with the orders named by the bills and grows with those linked orders.
        Map<Long, Set<Long>> conmIdAndPoIdsMap = new HashMap<>(10);
        Set<Long> poIds = new HashSet<>(10);
        poInfoMap.values().forEach(poInfo -> poIds.add(poInfo.getCoreBillId()));
        if (!conmInfoMap.isEmpty()) {
            Set<Long> conmIds = conmInfoMap.keySet();
            // First query: every order entry linked to any requested contract.
            DynamicObjectCollection purOrderEntrys = QueryServiceHelper.query("pm_purorderbill",
                "id,billentry.conbillid", new QFilter[] {new QFilter("billentry.conbillid", "in", conmIds),});
            for (DynamicObject orderEntry : purOrderEntrys) {
                poIds.add(orderEntry.getLong("id"));
                Long conmBillId = orderEntry.getLong("billentry.conbillid");
                if (conmBillId == null || (conmBillId.longValue() == 0L)) {
                    continue;
                }
                Set<Long> conmToOrderIds = conmIdAndPoIdsMap.get(conmBillId);
                if (conmToOrderIds == null) {
                    conmToOrderIds = new HashSet<>(16);
                    conmToOrderIds.add(orderEntry.getLong("id"));
                    conmIdAndPoIdsMap.put(conmBillId, conmToOrderIds);
                } else {
                    conmToOrderIds.add(orderEntry.getLong("id"));
                }
            }
            purOrderEntrys.clear(); // 释放掉
        }
        
        Map<Long, Set<Long>> orderIdToConmIdsMap = new HashMap<>(16);
        if (!poIds.isEmpty()) {
            // Second query: every contract link of all these orders. It gives order to set of
            // contracts, which reveals orders tied to more than one contract.
            DynamicObjectCollection purOrderBills =
                QueryServiceHelper.query("pm_purorderbill", "id,billentry.conbillid",
                    new QFilter[] {new QFilter("id", "in", poIds)});
            for (DynamicObject order : purOrderBills) {
                Long orderId = order.getLong("id");
                Long conmBillId = order.getLong("billentry.conbillid");
                if (conmBillId == null || (conmBillId.longValue() == 0L)) {
                    continue;
                }
                Set<Long> conmIdSet = orderIdToConmIdsMap.get(orderId);
                if (conmIdSet == null) {
                    conmIdSet = new HashSet<>(16);
                    conmIdSet.add(conmBillId);
                    orderIdToConmIdsMap.put(orderId, conmIdSet);
                } else {
                    conmIdSet.add(conmBillId);
                }
            }
            purOrderBills.clear();
        }

        // 筛选出一个订单引用多个合同的集合
        Set<Long> hadMultiConmsOrderId = new HashSet<>(16);
        // Example: order 5 linked to contracts 1 and 2 goes into the multi-contract set. Any
        // requested contract that references order 5 is then removed below.
        if (!orderIdToConmIdsMap.isEmpty()) {
            for (Map.Entry<Long, Set<Long>> entrySet : orderIdToConmIdsMap.entrySet()) {
                Long poId = entrySet.getKey();
                if (poId == null || (poId.longValue() == 0L)) {
                    continue;
                }
                Set<Long> conIdSet = entrySet.getValue();
                if (conIdSet == null || conIdSet.size() <= 1) {
                    continue;
                }
                hadMultiConmsOrderId.add(entrySet.getKey());
            }
        }
        
        // 遍历合同引用订单集合,引用的订单中有一张在上面的多合同引用集合时,剔除此合同
        Iterator<Map.Entry<Long, Set<Long>>> iterator = conmIdAndPoIdsMap.entrySet().iterator();
        // Removing through the iterator keeps the iteration valid. The contract is also taken out
        // of conmInfoMap, so it is not checked at all. After this loop each remaining order
        // belongs to exactly one remaining contract.
        while (iterator.hasNext()) {
            Map.Entry<Long, Set<Long>> next = iterator.next();
            Set<Long> oneConmPoIds = next.getValue();
            Long conmId = next.getKey();
            if (oneConmPoIds == null || oneConmPoIds.isEmpty()) {
                continue;
            }
            for (Long orderId : hadMultiConmsOrderId) {
                if (oneConmPoIds.contains(orderId)) {
                    // 发现命中 多合同引用集合中元素, 跳过该合同数据
                    conmInfoMap.remove(conmId);
                    iterator.remove();
                    break;
                }
            }
        }

        // 采购合同引用的订单集合
        Set<Long> ids = new HashSet<>(10);
        // ids holds every order still referenced by a kept contract.
        conmIdAndPoIdsMap.values().forEach(poids -> ids.addAll(poids));
        
        // 排除参数不能通过的接口数据
        Set<Long> allConmIds = conmIdAndPoIdsMap.keySet();
        Iterator<Map.Entry<String, POBillInfo>> poIt = poInfoMap.entrySet().iterator();
        while (poIt.hasNext()) {
            POBillInfo poBillInfo = poIt.next().getValue();
            if (poBillInfo == null) {
                poIt.remove();
                continue;
            }
            // 采购订单结算组织、收款供应商不能为空
            if (poBillInfo.getCoreBillSettleOrgId() == null || poBillInfo.getCoreBillReceiveSupplierId() == null) {
                poIt.remove();
                continue;
            }
            // 合同引用订单集合非空且不含这张订单时,剔除该订单
            if (ids.isEmpty() || ids.contains(poBillInfo.getCoreBillId())) {
                continue;
            }
            poIt.remove();
        }
        
        Iterator<Map.Entry<Long, ConmBillInfo>> conmIt = conmInfoMap.entrySet().iterator();
        while (conmIt.hasNext()) {
            ConmBillInfo conmBillInfo = conmIt.next().getValue();
            if (conmBillInfo == null) {
                conmIt.remove();
                continue;
            }
            // 采购合同供应商不能为空
            if (conmBillInfo.getConmReceiveSupplierId() == null) {
                conmIt.remove();
                continue;
            }
            // 合同引用关系非空且不含该合同时,剔除该合同
            if (allConmIds.isEmpty() || allConmIds.contains(conmBillInfo.getConmId())) {
                continue;
            }
            conmIt.remove();
        }
        
        // 将订单id集合赋值给合同字段做存储,之后累加订单的累计付款金额
        for (Map.Entry<Long, Set<Long>> entry : conmIdAndPoIdsMap.entrySet()) {
            Long conmBillId = entry.getKey();
            Set<Long> poIdSet = entry.getValue();
            ConmBillInfo conmBillInfo = conmInfoMap.get(conmBillId);
            if(conmBillInfo != null) {
                conmBillInfo.setPoIds(poIdSet);
            }
            for (Map.Entry<String, POBillInfo> poBillInfoEntry : poInfoMap.entrySet()) {
                POBillInfo poBillInfo = poBillInfoEntry.getValue();
                if (poBillInfo == null) {
                    continue;
                }
                Long poId = poBillInfo.getCoreBillId();
                if (poIdSet != null && poIdSet.contains(poId)) {
                    poBillInfo.setConmId(conmBillId);
                }
            }
        }
    }

    /**
     * 采购合同单据校验
     * 已付款金额+本次付款金额超过采购合同价税合计时,再按允许误差校验,超出的返回错误信息
     */
    private Map<Long, String> validConm(Map<Long, ConmBillInfo> conmInfoMap, Map<Long, Long> supplierMasterIdMap, Map<Long, Integer> currencyPrecisionMap) {
        // Contracts within their total are marked successful. Those where paid plus current
        // exceeds the total go to the tolerance check. Contracts whose supplier differs from the
        // bill payee are skipped, neither passed nor failed. Example: total 1000, paid 700 and
        // current 250 give 950, which passes; a current of 400 gives 1100, which goes to the
        // tolerance check.
        Map<Long, String> errorMsg = new HashMap<>(10);
        if (conmInfoMap.isEmpty()) {
            return errorMsg;
        }
        Map<Long, ConmBillInfo> checkTolerance = new HashMap<>(10);
        Iterator<Map.Entry<Long, ConmBillInfo>> iterator = conmInfoMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, ConmBillInfo> next = iterator.next();
            ConmBillInfo conmBillInfo = next.getValue();
            Long conmReceiveSupplierId = conmBillInfo.getConmReceiveSupplierId();  // 合同收款供应商
            Long payBillPayeeId = conmBillInfo.getPayBillPayeeId();   // 付款单收款供应商id
            if (conmReceiveSupplierId == null || payBillPayeeId == null || conmReceiveSupplierId.compareTo(payBillPayeeId) != 0) {
                continue;
            }
            BigDecimal currentAmount = conmBillInfo.getCurrentAmount() == null ? BigDecimal.ZERO : conmBillInfo.getCurrentAmount();
            BigDecimal conmAmount = conmBillInfo.getConmAmount() == null ? BigDecimal.ZERO : conmBillInfo.getConmAmount();
            BigDecimal paidAmount = conmBillInfo.getPaidAmount() == null ? BigDecimal.ZERO :conmBillInfo.getPaidAmount();
            if (conmAmount.compareTo(currentAmount.add(paidAmount)) >= 0) {
                conmBillInfo.setSuccess(true);
            } else {
                checkTolerance.put(next.getKey(), conmBillInfo);
            }
        }
        if (checkTolerance.isEmpty()) {
            return errorMsg;
        }
        // 超出价税合计的再按允许误差校验
        Set<Long> overToleranceIds = conmProcessTolerance(checkTolerance, supplierMasterIdMap, currencyPrecisionMap);
        if (!overToleranceIds.isEmpty()) {
            for (Long overToleranceId : overToleranceIds) {
                ConmBillInfo conmBillInfo = checkTolerance.get(overToleranceId);
                // The message is keyed by the pay bill id stored in the contract holder, which is
                // the bill that first created it.
                errorMsg.put(conmBillInfo.getPayBillId(), String.format(
                    ResManager.loadKDString("单据编号%1$s，按采购合同查询的付款单累计付款金额超过采购合同%2$s的价税合计，提交失败，请检查。",
                        "PurConmServiceImpl_4", "scmc-conm-mservice", new Object[0]),
                    conmBillInfo.getPayBillNo(), conmBillInfo.getConmBillNo()));
            }
        }
        return errorMsg;
    }

        /**
         * Sends one parameter map per contract to the remote tolerance service, with controlvalue
         * as paid plus current and contrastvalue as the contract total. It returns the contract
         * ids the service lists as over. It also returns ids the service could not match, but only
         * when they strictly exceed the total.
         */
        private Set<Long> conmProcessTolerance(Map<Long, ConmBillInfo> checkTolerance, Map<Long, Long> supplierMasterIdMap, Map<Long, Integer> currencyPrecisionMap) {
        Set<Long> overToleranceId = new HashSet<>(16);
        List<Map<String, Object>> params = new ArrayList<>(16);
        Iterator<Map.Entry<Long, ConmBillInfo>> iterator = checkTolerance.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, ConmBillInfo> next = iterator.next();
            ConmBillInfo conmBillInfo = next.getValue();
            Long conmId = next.getKey();
            Long conmReceiveSupplierId = conmBillInfo.getConmReceiveSupplierId();
            BigDecimal paidAmount = conmBillInfo.getPaidAmount() == null ? BigDecimal.ZERO :conmBillInfo.getPaidAmount();
            BigDecimal currentAmount = conmBillInfo.getCurrentAmount() == null ? BigDecimal.ZERO : conmBillInfo.getCurrentAmount();
            BigDecimal coreTotalAllAmount = conmBillInfo.getConmAmount() == null ? BigDecimal.ZERO : conmBillInfo.getConmAmount();
            Long conmSettleCurrency = conmBillInfo.getConmSettleCurrencyId() == null ? 0L : conmBillInfo.getConmSettleCurrencyId();
            // A currency with no known precision is sent with precision 10.
            Integer currencyPrecision = currencyPrecisionMap.get(conmBillInfo.getConmSettleCurrencyId()) == null ? 10 : currencyPrecisionMap.get(conmBillInfo.getConmSettleCurrencyId());
            Map<String, Object> param = new HashMap<>(10);
            param.put("pk", conmId);
            param.put("bd_supplier", supplierMasterIdMap.get(conmReceiveSupplierId));
            param.put("controlvalue", paidAmount.add(currentAmount));
            param.put("contrastvalue", coreTotalAllAmount);
            param.put("bd_currency", conmSettleCurrency);
            param.put("precision", currencyPrecision);
            params.add(param);
        }
        if (!params.isEmpty()) {
            Map<String, Object> results = (Map<String, Object>)DispatchServiceHelper.invokeBizService("fi", "ap", "ToleranceMatchService", "getAllResult", new Object[] {"cas_paybill",
                "conm_purcontract", "e_payableamt", "totalallamount", params});
            List<Long> overpks = (List<Long>)results.get("overpks");
            List<Long> failtomatchIds = (List<Long>)results.get("failtomatch");
            
            if (overpks != null && !overpks.isEmpty()) {
                overToleranceId.addAll(overpks);
            }
            if (failtomatchIds != null && !failtomatchIds.isEmpty()) {
                // Ids the service could not match are rechecked with a plain comparison, so
                // exceeding the total by any amount counts as over. Example: paid 600 plus current
                // 401 against a total of 1000 is over.
                for (Long conmIdfailToMatch : failtomatchIds) {
                    ConmBillInfo conmBillInfo = checkTolerance.get(conmIdfailToMatch);
                    BigDecimal paidAmount = conmBillInfo.getPaidAmount() == null ? BigDecimal.ZERO :conmBillInfo.getPaidAmount();
                    BigDecimal currentAmount = conmBillInfo.getCurrentAmount() == null ? BigDecimal.ZERO : conmBillInfo.getCurrentAmount();
                    BigDecimal conmTotalAllAmount = conmBillInfo.getConmAmount() == null ? BigDecimal.ZERO : conmBillInfo.getConmAmount();
                    if (paidAmount.add(currentAmount).compareTo(conmTotalAllAmount) > 0) {
                        overToleranceId.add(conmIdfailToMatch);
                    }
                }
            }
        }
        return overToleranceId;
    }

    // 采购订单单据覆核
    private Map<Long, String> validPO(Map<String, POBillInfo> poInfoMap, Map<Long, ConmBillInfo> conmInfoMap, Map<Long, Long> supplierMasterIdMap, Map<Long, Integer> currencyPrecisionMap) {
        // Same two-step check as validConm, but keyed by the settleorg_order_payee string and with
        // no payee comparison. Example: total 500, paid 300 and current 150 give 450, which
        // passes. When the tolerance check runs, every remaining order holder not listed as over
        // is marked successful.
        Map<Long, String> errorMsg = new HashMap<>(10);
        if (poInfoMap.isEmpty()) {
            return errorMsg;
        }
        Map<String, POBillInfo> checkTolerance = new HashMap<>(10);
        Iterator<Map.Entry<String, POBillInfo>> iterator = poInfoMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, POBillInfo> next = iterator.next();
            POBillInfo poBillInfo = next.getValue();
            BigDecimal paidAmount = poBillInfo.getPaidAmount() == null ? BigDecimal.ZERO : poBillInfo.getPaidAmount();
            BigDecimal currentAmount = poBillInfo.getCurrentAmount() == null ? BigDecimal.ZERO : poBillInfo.getCurrentAmount();
            BigDecimal coreTotalAllAmount = poBillInfo.getCoreTotalAllAmount() == null ? BigDecimal.ZERO : poBillInfo.getCoreTotalAllAmount();
            BigDecimal currentPaidAmount = paidAmount.add(currentAmount);
            if (coreTotalAllAmount.compareTo(currentPaidAmount) >= 0) {
                poBillInfo.setSuccess(true);
            } else {
                checkTolerance.put(next.getKey(), poBillInfo);
            }
        }
        if (checkTolerance.isEmpty()) {
            return errorMsg;
        }
        // 超出价税合计的再按允许误差校验
        Set<String> overToleranceId = processTolerance(checkTolerance, supplierMasterIdMap, currencyPrecisionMap);
        if (!overToleranceId.isEmpty()) {
            for (Map.Entry<String, POBillInfo> poBillInfoEntry : poInfoMap.entrySet()) {
                if (poBillInfoEntry == null) {
                    continue;
                }
                String demKey = poBillInfoEntry.getKey();
                POBillInfo poBillInfo = poBillInfoEntry.getValue();
                if(overToleranceId.contains(demKey)) {
                    poBillInfo.setSuccess(false);
                    // 付款单id -> 相关失败提示
                    errorMsg.put(poBillInfo.getPayBillId(), String.format(
                        ResManager.loadKDString("单据编号%1$s，按采购订单查询的付款单累计付款金额超过采购订单%2$s的价税合计，提交失败，请检查。",
                            "PurConmServiceImpl_5", "scmc-conm-mservice", new Object[0]),
                        poBillInfo.getPayBillNo(), poBillInfo.getCoreBillNo()));
                } else {
                    poBillInfo.setSuccess(true);
                }
            }
        }
        return errorMsg;
    }

    /**
     * 剔除允许超额付款的采购订单和采购合同
     */
    private void filterByIsOverPayFlag(Map<String, POBillInfo> poInfoMap, Map<Long, ConmBillInfo> conmInfoMap) {
        // Removes holders whose allow-over-payment flag is true. The flag is unboxed, so it must
        // be non-null here. The contract query sets the contract flag and addPoInfo sets the order
        // flag.
        if (poInfoMap.isEmpty() && conmInfoMap.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<String, POBillInfo>> poIt = poInfoMap.entrySet().iterator();
        while (poIt.hasNext()) {
            POBillInfo poBillInfo = poIt.next().getValue();
            Boolean coreBillIsAllowOverPay = poBillInfo.getCoreBillIsAllowOverPay();
            // 允许超 订单付款,跳过覆核
            if (coreBillIsAllowOverPay) {
                poIt.remove();
            }
        }
        
        Iterator<Map.Entry<Long, ConmBillInfo>> conmIt = conmInfoMap.entrySet().iterator();
        while (conmIt.hasNext()) {
            ConmBillInfo conmBillInfo = conmIt.next().getValue();
            Boolean conmIsAllowOverPay = conmBillInfo.getConmIsAllowOverPay();
            // 允许超 合同付款,跳过覆核
            if (conmIsAllowOverPay) {
                conmIt.remove();
            }
        }
    }

    /**
     * 查询采购订单和合同在历史中的累计付款金额数据
     */
    private void addPaidAmount(Map<String, POBillInfo> poInfoMap, Map<Long, ConmBillInfo> conmInfoMap) {
        // Sums payable minus refund of matching pay bills per core bill id, settle org and payee.
        // Each sum is added to the order holder keyed by settleorg_id_payee and to the contract
        // holder keyed by id_payee. The contract key map also routes linked order ids to their
        // contract. Example: order 5, payee 9, settle org 10 with a sum of 400 adds 400 to holder
        // "10_5_9", and to contract 1 if it lists order 5 with supplier 9.
        if (poInfoMap.isEmpty() && conmInfoMap.isEmpty()) {
            return;
        }
        Map<String, Long> allConmDemKeyAndConmId = getAllConmDemKey(conmInfoMap);
        List<QFilter> filters = getQueryPayBillFilter(poInfoMap, conmInfoMap);
        try (DataSet payBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_paybill",
            String.join(",", getQueryPayBillField()), filters.toArray(new QFilter[0]), null)) {
            // One row is produced per core bill, settle org and payee. Example: rows of 300 minus
            // 0 and 200 minus 100 for the same triple give a paidamount of 400.
            DataSet sumPaidAmount =
                payBillDataSet.groupBy(new String[] {"corebillid", "settleorg", "payee"}).sum("e_payableamt-e_refundamt", "paidamount").finish()
                    .select("corebillid,settleorg,payee,paidamount");
            for (Row row : sumPaidAmount) {
                Long coreBillId = row.getLong("corebillid");
                Long settleOrgId = row.getLong("settleorg");
                Long payee = row.getLong("payee");
                BigDecimal payBillPaidamount = row.getBigDecimal("paidamount") == null ? BigDecimal.ZERO : row.getBigDecimal("paidamount");
                // 采购订单key
                String validDemKey = getValidDemKey(settleOrgId, coreBillId, payee);
                if (validDemKey != null) {
                    POBillInfo poBillInfo = poInfoMap.get(validDemKey);
                    if (poBillInfo != null) {
                        BigDecimal paidAmount = poBillInfo.getPaidAmount() == null ? BigDecimal.ZERO :poBillInfo.getPaidAmount();
                        poBillInfo.setPaidAmount(paidAmount.add(payBillPaidamount));
                    }
                }
                // 采购合同key
                // 引用订单/采购合同对应采购合同单据对应付款单的累计付款金额
                String conmValidDemKey = getConmValidDemKey(coreBillId, payee);
                Long conmId = allConmDemKeyAndConmId.get(conmValidDemKey);
                if (conmId != null) {
                    ConmBillInfo conmBillInfo = conmInfoMap.get(conmId);
                    if (conmBillInfo != null) {
                        BigDecimal conmPaidAmount = conmBillInfo.getPaidAmount() == null ? BigDecimal.ZERO : conmBillInfo.getPaidAmount();
                        conmBillInfo.setPaidAmount(conmPaidAmount.add(payBillPaidamount));
                    }
                }
            }
        }
    }

    /**
     * 按合同/引用订单id和收款供应商生成key, 映射到合同id
     */
    private Map<String, Long> getAllConmDemKey(Map<Long, ConmBillInfo> conmInfoMap) {
        // Example: contract 1 with supplier 9 and orders 5 and 6 gives keys "1_9", "5_9" and
        // "6_9", all mapping to 1. A payment against a linked order then counts toward the
        // contract's paid amount.
        if (conmInfoMap.isEmpty()) {
            return new HashMap<>();
        }
        Map<String, Long> conmDemKey = new HashMap<>(conmInfoMap.size());
        for (ConmBillInfo conmBillInfo : conmInfoMap.values()) {
            Long conmId = conmBillInfo.getConmId();
            Long conmReceiveSupplierId = conmBillInfo.getConmReceiveSupplierId();
            conmDemKey.put(getConmValidDemKey(conmId,conmReceiveSupplierId),conmId);
            Set<Long> poIds = conmBillInfo.getPoIds();
            if (poIds == null || poIds.isEmpty()) {
                continue;
            }
            for (Long poId : poIds) {
                conmDemKey.put(getConmValidDemKey(poId, conmReceiveSupplierId), conmId);
            }
        }
        return conmDemKey;
    }

    /**
     * The filters are: core bill id in all order and contract ids (linked orders included), status
     * not in the four listed values, and payee in all receiving suppliers. When an earliest
     * creation time exists, business date must also be on or after the start of that day.
     */
    private List<QFilter> getQueryPayBillFilter(Map<String, POBillInfo> poInfoMap, Map<Long, ConmBillInfo> conmInfoMap) {
        Date earliestTime = getEarliestCreateTime(poInfoMap, conmInfoMap);
        Set<Long> allCoreBillIds = new HashSet<>(10);
        Set<Long> allReciSupplierIds = new HashSet<>(10);
        for (Map.Entry<String, POBillInfo> entry : poInfoMap.entrySet()) {
            POBillInfo poBillInfo = entry.getValue();
            allCoreBillIds.add(poBillInfo.getCoreBillId());
            allReciSupplierIds.add(poBillInfo.getCoreBillReceiveSupplierId());
        }
        for (ConmBillInfo conmBillInfo : conmInfoMap.values()) {
            allCoreBillIds.add(conmBillInfo.getConmId());
            Set<Long> poIds = conmBillInfo.getPoIds();
            if (poIds != null && !poIds.isEmpty()) {
                allCoreBillIds.addAll(poIds);
            }
            allReciSupplierIds.add(conmBillInfo.getConmReceiveSupplierId());
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("entry.e_corebillid", "in", allCoreBillIds));
        filters.add(new QFilter("billstatus", "not in", new String[] {"F", "G", "H", "A"}));
        if (earliestTime != null) {
            filters.add(new QFilter("bizdate", ">=", DateUtils.getStartOfDay(earliestTime)));
        }
        filters.add(new QFilter("payee", "in", allReciSupplierIds));
        return filters;
    }

    /**
     * Fills contract holders from the grouped query. Rows whose id has no holder are ignored.
     * conmAmount receives the summed entry total.
     */
    private Map<Long, ConmBillInfo> addConmInfo(Map<Long, ConmBillInfo> conmInfoMap, DataSet dataSet) {
        for (Row row : dataSet) {
            Long id = row.getLong("id");
            ConmBillInfo conmBillInfo = conmInfoMap.get(id);
            if(conmBillInfo != null) {
                conmBillInfo.setConmBillNo(row.getString("billno"));
                conmBillInfo.setConmId(id);
                conmBillInfo.setConmAmount(row.getBigDecimal("billentry.amountandtax"));
                conmBillInfo.setConmCreateTime(row.getDate("createtime"));
                conmBillInfo.setConmIsAllowOverPay(row.getBoolean("isallowoverpay"));
                conmBillInfo.setConmSettleCurrencyId(row.getLong("settlecurrency"));
                conmBillInfo.setConmReceiveSupplierId(row.getLong("receivesupplier"));
            }
        }
        return conmInfoMap;
    }

    /**
     * Each order returned by the remote query is handled entry by entry. The entry's tax-inclusive
     * amount is added to the holder keyed by entry settle org, order id and receiving supplier,
     * and first-seen header values fill empty fields. Entries whose key no bill used find no
     * holder. Example: order 5, supplier 9, entries of 300 and 200 both in org 10 give holder
     * "10_5_9" a total of 500.
     */
    @SuppressWarnings("unchecked")
    private Map<String, POBillInfo> addPoInfo(Map<String, POBillInfo> poInfoMap,
        List<Map<String, Object>> queryPoInfo, Map<Long, ConmBillInfo> conmBillInfoMap) {
        for (Map<String, Object> poInfo : queryPoInfo) {
            Long poId = (Long)poInfo.get("billid");
            Boolean isallowoverpay = (Boolean)poInfo.get("isallowoverpay");
            Long settleCurrency = (Long)poInfo.get("settlecurrency");
            // A missing supplier or settle org becomes 0. That key matches no holder, because bill
            // rows with settle org 0 and bills with payee 0 are filtered out earlier.
            Long poReceivesupplier = poInfo.get("receivesupplier") == null ? 0L : (Long)poInfo.get("receivesupplier");
            Date createtime = (Date)poInfo.get("createtime");
            String coreBillNo = (String)poInfo.get("billno");
            
            List<Map<String, Object>> entryinfoList = (List<Map<String, Object>>)poInfo.get("entryinfo");
            if (entryinfoList != null && !entryinfoList.isEmpty()) {
                for (Map<String, Object> poEntryInfo : entryinfoList) {
                    Long settleOrg = poEntryInfo.get("settleorg") == null ? 0L : (Long)poEntryInfo.get("settleorg");
                    String validDemKey = getValidDemKey(settleOrg, poId, poReceivesupplier);
                    BigDecimal amountandtax = poEntryInfo.get("amountandtax") == null ? BigDecimal.ZERO : (BigDecimal)poEntryInfo.get("amountandtax");
                    POBillInfo poBillInfo = poInfoMap.get(validDemKey);
                    if (poBillInfo != null) {
                        BigDecimal coreTotalAllAmount = poBillInfo.getCoreTotalAllAmount() == null ? BigDecimal.ZERO : poBillInfo.getCoreTotalAllAmount();
                        poBillInfo.setCoreTotalAllAmount(coreTotalAllAmount.add(amountandtax));
                        if (poBillInfo.getCoreBillNo() == null) {
                            poBillInfo.setCoreBillNo(coreBillNo);
                        }
                        if (poBillInfo.getCoreBillCreateTime() == null) {
                            poBillInfo.setCoreBillCreateTime(createtime);
                        }
                        if (poBillInfo.getCoreBillSettleCurrency() == null) {
                            poBillInfo.setCoreBillSettleCurrency(settleCurrency);
                        }
                        if (poBillInfo.getCoreBillReceiveSupplierId() == null) {
                            poBillInfo.setCoreBillReceiveSupplierId(poReceivesupplier);
                        }
                        if (poBillInfo.getCoreBillSettleOrgId() == null) {
                            poBillInfo.setCoreBillSettleOrgId(settleOrg);
                        }
                        if (poBillInfo.getCoreBillIsAllowOverPay() == null) {
                            poBillInfo.setCoreBillIsAllowOverPay(isallowoverpay);
                        }
                    }
                    // 订单分录关联合同时, 登记合同的校验数据
                    Object conbillid = poEntryInfo.get("conbillid");
                    // A contract linked from an order entry gets a holder carrying the order
                    // holder's pay bill id, number and payee, unless one already exists. Its
                    // amounts come later from the roll-up and history steps.
                    if (conbillid != null && poBillInfo != null && !conmBillInfoMap.containsKey(conbillid)) {
                        ConmBillInfo conmBillInfo = new ConmBillInfo(poBillInfo.getPayBillId(),poBillInfo.getPayBillNo());
                        conmBillInfoMap.put((Long)conbillid, conmBillInfo);
                        conmBillInfo.setPayBillPayeeId(poBillInfo.getPayBillPayeeId());
                    }
                }
            }
        }
        return poInfoMap;
    }
    
    // 付款单和采购合同关联数据
    // Map<contractId,ConmBillInfo> conmInfoMap
    private Map<Long, ConmBillInfo> getConmBillInfo(List<Map<String, Object>> payBills, Map<Long, Set<Long>> queryConmIds) {
        // Groups contract-referencing bill rows by contract id. The current amount sums payable
        // minus refund over all such rows of all bills. The holder keeps the first bill's id,
        // number, payee and settle org. Example: two rows for contract 1 of 300 minus 0 and 200
        // minus 50 give a current amount of 450.
        Map<Long, ConmBillInfo> conmInfoMap = new HashMap<>(10);
        for (Map<String, Object> payBill : payBills) {
            if (payBill == null) {
                continue;
            }
            Long payBillId = (Long)payBill.get("id");
            String payBillNo = (String)payBill.get("billno");
            Long payee = (Long)payBill.get("payee");
            List<Map<String, Object>> payBillEntry = (List<Map<String, Object>>)payBill.get("entry");
            if(payBillEntry == null || payBillEntry.isEmpty()) {
                continue;
            }
            for (Map<String, Object> payBillRow : payBillEntry) {
                String coreBillEntity = (String)payBillRow.get("e_corebilltype");
                // 过滤出关联采购合同单据
                if (coreBillEntity != null && "conm_purcontract".equals(coreBillEntity)) {
                    Long coreBillId = (Long)payBillRow.get("e_corebillid");
                    BigDecimal payableAmt = (BigDecimal)payBillRow.get("e_payableamt");
                    BigDecimal refundAmt = (BigDecimal)payBillRow.get("e_refundamt");
                    Long settleOrgId = 0L;
                    Object settleorg = payBillRow.get("settleorg");
                    if (settleorg != null) {
                        // The settle org may arrive as a DynamicObject or as a raw id; both become
                        // a Long id.
                        settleOrgId = ((settleorg instanceof DynamicObject) ? (Long) (((DynamicObject) settleorg).getPkValue()) : (Long) settleorg);
                    }
                    // Rows with a zero contract id, no payable or refund amount, or no settle org
                    // are left out of the sum.
                    if (coreBillId.longValue() == 0L || payableAmt == null || refundAmt == null || settleOrgId.longValue() == 0L ) {
                        continue;
                    }
                    ConmBillInfo conmBillInfo = conmInfoMap.get(coreBillId);
                    if (conmBillInfo == null) {
                        conmBillInfo = new ConmBillInfo(payBillId, payBillNo);
                    }
                    BigDecimal currentAmount = conmBillInfo.getCurrentAmount() == null ? BigDecimal.ZERO : conmBillInfo.getCurrentAmount();
                    conmBillInfo.setCurrentAmount(currentAmount.add((payableAmt.subtract(refundAmt))));
                    if (conmBillInfo.getPayBillPayeeId() == null) {
                        conmBillInfo.setPayBillPayeeId(payee);
                    }
                    if (conmBillInfo.getPayBillSettleOrgId() == null) {
                        conmBillInfo.setPayBillSettleOrgId(settleOrgId);
                    }
                    conmInfoMap.put(coreBillId, conmBillInfo);
                    // 合同id存储至queryConmIds中
                    queryConmIds.put(coreBillId, new HashSet<>(1));
                }
            }
        }
        return conmInfoMap;
    }

    // 付款单-订单关联数据
    // Map<settleOrgId_billId_recSupplierId,POBillInfo> coreBillDemAndPayAmountMap
    private Map<String, POBillInfo> getPOBillInfo(List<Map<String, Object>> payBills, Map<Long, Set<Long>> queryPoIds) {
        // Example: settle org 10, order 5 and payee 9 give the key "10_5_9". Rows from several
        // bills with that key add to one holder, which keeps the first bill's id and number.
        Map<String, POBillInfo> coreBillDemAndPayAmountMap = new HashMap<>(10);
        for (Map<String, Object> payBill : payBills) {
            if (payBill == null) {
                continue;
            }
            Long payBillId = (Long)payBill.get("id");
            String payBillNo = (String)payBill.get("billno");
            Long payee = (Long)payBill.get("payee");
            List<Map<String, Object>> payBillEntry = (List<Map<String, Object>>)payBill.get("entry");
            if (payBillEntry == null || payBillEntry.isEmpty()) {
                continue;
            }
            for (Map<String, Object> payBillRow : payBillEntry) {
                String coreBillEntity = (String)payBillRow.get("e_corebilltype");
                // 过滤出关联订单的单据
                if (coreBillEntity == null || !"pm_purorderbill".equals(coreBillEntity)) {
                    continue;
                }
                Long coreBillId = (Long)payBillRow.get("e_corebillid");
                BigDecimal payableAmt = (BigDecimal)payBillRow.get("e_payableamt");
                BigDecimal refundAmt = (BigDecimal)payBillRow.get("e_refundamt");
                Long settleOrgId = 0L;
                Object settleorg = payBillRow.get("settleorg");
                if (settleorg != null) {
                    settleOrgId = ((settleorg instanceof DynamicObject) ? (Long)(((DynamicObject)settleorg).getPkValue()) : (Long)settleorg);
                }
                if (coreBillId.longValue() == 0L || payableAmt == null || refundAmt == null || settleOrgId.longValue() == 0L) {
                    continue;
                }
                String validDemKey = getValidDemKey(settleOrgId, coreBillId, payee);
                POBillInfo coreBillInfo = coreBillDemAndPayAmountMap.get(validDemKey);
                if (coreBillInfo == null) {
                    coreBillInfo = new POBillInfo(payBillId, payBillNo);
                }
                BigDecimal currentAmount = coreBillInfo.getCurrentAmount() == null ? BigDecimal.ZERO : coreBillInfo.getCurrentAmount();
                coreBillInfo.setCurrentAmount(currentAmount.add((payableAmt.subtract(refundAmt))));
                if (coreBillInfo.getPayBillId() == null) {
                    coreBillInfo.setPayBillId(payBillId);
                }
                if (coreBillInfo.getPayBillNo() == null) {
                    coreBillInfo.setPayBillNo(payBillNo);
                }
                if (coreBillInfo.getCoreBillId() == null) {
                    coreBillInfo.setCoreBillId(coreBillId);
                }
                if (coreBillInfo.getPayBillNo() == null) {
                    coreBillInfo.setPayBillNo(payBillNo);
                }
                if (coreBillInfo.getPayBillPayeeId() == null) {
                    coreBillInfo.setPayBillPayeeId(payee);
                }
                if (coreBillInfo.getPayBillSettleOrgId() == null) {
                    coreBillInfo.setPayBillSettleOrgId(settleOrgId);
                }
                coreBillDemAndPayAmountMap.put(validDemKey, coreBillInfo);
                // 订单id存储至queryPoIds中
                queryPoIds.put(coreBillId, new HashSet<>(1));
            }
        }
        return coreBillDemAndPayAmountMap;
    }

    /**
     * 按订单/合同id、结算组织和收款供应商汇总付款单的已付金额
     */
    private Map<String, BigDecimal> queryPayBillPaidAmount(Set<Long> coreBillIds, Date earliestCreateTime, Set<Long> receiveSupplierId) {
        // Uses the same filters and grouping as addPaidAmount and returns each key with its summed
        // paid amount. A key built from a null part is null.
        Map<String, BigDecimal> coreBillDemKeyPaidAmount = new HashMap<>(10);
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("entry.e_corebillid", "in", coreBillIds));
        filters.add(new QFilter("billstatus", "not in", new String[] {"F", "G", "H", "A"}));
        if (earliestCreateTime != null) {
            filters.add(new QFilter("bizdate", ">=", DateUtils.getStartOfDay(earliestCreateTime)));
        }
        filters.add(new QFilter("payee", "in", receiveSupplierId));
        List<String> queryFields = getQueryPayBillField();
        String selectStr = String.join(",", queryFields);
        // 对付款单应付金额-退款金额汇总
        try (DataSet payBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cas_paybill",
            selectStr, filters.toArray(new QFilter[0]), null)) {
            DataSet sumPaidAmount =
                payBillDataSet.groupBy(new String[] {"corebillid", "settleorg", "payee"}).sum("e_payableamt-e_refundamt", "paidamount").finish()
                    .select("corebillid,settleorg,payee,paidamount");
            for (Row row : sumPaidAmount) {
                Long coreBillId = row.getLong("corebillid");
                Long settleOrgId = row.getLong("settleorg");
                Long payee = row.getLong("payee");
                BigDecimal paidamount = row.getBigDecimal("paidamount");
                // 采购订单key
                coreBillDemKeyPaidAmount.put(getValidDemKey(settleOrgId, coreBillId, payee), paidamount);
            }
        }
        return coreBillDemKeyPaidAmount;
    }

    /**
     * 获取所有单据的最早创建时间
     *
     * @param poBillInfoMap 采购订单的校验数据
     * @param conmBillInfoMap 采购合同的校验数据
     * @return 最早创建时间; 没有采购订单的创建时间时为null
     */
    private Date getEarliestCreateTime(Map<String, POBillInfo> poBillInfoMap, Map<Long, ConmBillInfo> conmBillInfoMap) {
        // Order creation times set the starting value. Contract times can only lower it once an
        // order time exists, so with no order dates the result is null and no date filter is
        // applied.
        Date earliestCreateTime = null;
        for (POBillInfo coreBillInfo : poBillInfoMap.values()) {
            Date coreBillCreateTime = coreBillInfo.getCoreBillCreateTime();
            if (coreBillCreateTime != null) {
                if (earliestCreateTime == null) {
                    earliestCreateTime = coreBillCreateTime;
                }
                if (coreBillCreateTime.before(earliestCreateTime)) {
                    earliestCreateTime = coreBillCreateTime;
                }
            }
        }
        for (ConmBillInfo conmBillInfo : conmBillInfoMap.values()) {
            Date conmCreateTime = conmBillInfo.getConmCreateTime();
            if (conmCreateTime != null && earliestCreateTime != null && conmCreateTime.before(earliestCreateTime)) {
                earliestCreateTime = conmCreateTime;
            }
        }
        return earliestCreateTime;
    }

    /**
     * 采购订单付款金额调用带误差通用接口校验是否超订单金额
     */
    private Set<String> processTolerance(Map<String, POBillInfo> poBillInfoMap, Map<Long, Long> supplierMasterIdMap, Map<Long, Integer> currencyPrecisionMap) {
        // Order version of conmProcessTolerance. pk is the string key and the order settle org is
        // passed as bos_org. A currency missing from the precision map is sent with a null
        // precision.
        Set<String> overToleranceId = new HashSet<>(16);
        List<Map<String, Object>> params = new ArrayList<>(16);
        Iterator<Map.Entry<String, POBillInfo>> iterator = poBillInfoMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, POBillInfo> next = iterator.next();
            POBillInfo coreBillInfo = next.getValue();
            String key = next.getKey();
            BigDecimal paidAmount = coreBillInfo.getPaidAmount() == null ? BigDecimal.ZERO :coreBillInfo.getPaidAmount();
            BigDecimal currentAmount = coreBillInfo.getCurrentAmount();
            BigDecimal coreTotalAllAmount = coreBillInfo.getCoreTotalAllAmount();
            Map<String, Object> param = new HashMap<>(10);
            param.put("pk", key);
            param.put("bd_supplier", supplierMasterIdMap.get(coreBillInfo.getCoreBillReceiveSupplierId()));
            param.put("controlvalue", paidAmount.add(currentAmount));
            param.put("contrastvalue", coreTotalAllAmount);
            param.put("bd_currency", coreBillInfo.getCoreBillSettleCurrency());
            param.put("precision", currencyPrecisionMap.get(coreBillInfo.getCoreBillSettleCurrency()));
            param.put("bos_org", coreBillInfo.getCoreBillSettleOrgId());
            params.add(param);
        }
        if (!params.isEmpty()) {
            Map<String, Object> results = (Map<String, Object>)DispatchServiceHelper.invokeBizService("fi", "ap", "ToleranceMatchService", "getAllResult", new Object[] {"cas_paybill", "pm_purorderbill",
                "e_payableamt", "totalallamount", params});
            List<String> overpks = (List<String>)results.get("overpks");
            List<String> failtomatch = (List<String>)results.get("failtomatch");
            
            if (overpks != null && !overpks.isEmpty()) {
                overToleranceId.addAll(overpks);
            }

            if (failtomatch != null && !failtomatch.isEmpty()) {
                for(String failMatch : failtomatch) {
                    // Unmatched keys are rechecked with a plain comparison against the order
                    // total, with nulls treated as zero.
                    POBillInfo coreBillInfo = poBillInfoMap.get(failMatch);
                    BigDecimal paidAmount = coreBillInfo.getPaidAmount() == null ? BigDecimal.ZERO :coreBillInfo.getPaidAmount();
                    BigDecimal currentAmount = coreBillInfo.getCurrentAmount() == null ? BigDecimal.ZERO :coreBillInfo.getCurrentAmount();
                    BigDecimal coreTotalAllAmount = coreBillInfo.getCoreTotalAllAmount() == null ? BigDecimal.ZERO :coreBillInfo.getCoreTotalAllAmount();
                    if (paidAmount.add(currentAmount).compareTo(coreTotalAllAmount) > 0) {
                        overToleranceId.add(failMatch);
                    }
                }
            }
        }
        return overToleranceId;
    }

    /**
     * 查询付款单关联订单和合同数据的字段
     */
    private List<String> getQueryPayBillField() {
        // The aliases let the grouped query refer to corebillid, settleorg, e_payableamt,
        // e_refundamt and payee by these names.
        List<String> keys = new ArrayList<>(10);
        keys.add("entry.e_corebillid as corebillid");
        keys.add("entry.settleorg as settleorg");
        keys.add("entry.e_payableamt as e_payableamt");
        keys.add("entry.e_refundamt as e_refundamt");
        keys.add("payee");
        return keys;
    }

    /**
     * 校验付款单参数
     */
    private List<Map<String, Object>> getValidPayBills(List<Map<String, Object>> params) {
        // Keeps bills that have a non-zero payee and at least one entry pointing at a purchase
        // order or contract with a non-zero id. The other entries of a kept bill are filtered
        // again when holders are built.
        List<Map<String, Object>> payBills = new ArrayList<>(10);
        for (Map<String, Object> param : params) {
            if (param == null || param.isEmpty()) {
                continue;
            }
            Long payee = (Long)param.get("payee");
            // 过滤掉没有收款供应商的付款单
            if (payee == null || payee.longValue() == 0L) {
                continue;
            }
            boolean hasCoreBillInfo = false;
            List<Map<String, Object>> payBillEntry = (List<Map<String, Object>>)param.get("entry");
            if (payBillEntry == null || payBillEntry.isEmpty()) {
                continue;
            }
            for (Map<String, Object> payBillRow : payBillEntry) {
                String coreBillEntity = (String)payBillRow.get("e_corebilltype");
                if (coreBillEntity == null || (!"pm_purorderbill".equals(coreBillEntity) && !"conm_purcontract".equals(coreBillEntity))) {
                    continue;
                }
                Long coreBillId = (Long)payBillRow.get("e_corebillid");
                if (coreBillId == null || coreBillId.longValue() == 0L) {
                    continue;
                }
                // 存在关联订单或合同的分录
                hasCoreBillInfo = true;
                break;
            }
            if (hasCoreBillInfo) {
                payBills.add(param);
            }
        }
        return payBills;
    }

    /**
     * Returns null if any part is null. Example: 10, 5 and 9 give "10_5_9".
     */
    private String getValidDemKey(Long settleOrgId, Long billId, Long recSupplierId) {
        if (settleOrgId == null || billId == null || recSupplierId == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(settleOrgId).append('_').append(billId).append('_').append(recSupplierId);
        return sb.toString();
    }
    /**
     * Example: 5 and 9 give "5_9". It returns null when either part is null.
     */
    private String getConmValidDemKey(Long billId, Long recSupplierId) {
        if (billId == null || recSupplierId == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(billId).append('_').append(recSupplierId);
        return sb.toString();
    }
    
    // 存储采购订单需要校验数据类
    static class POBillInfo {
        private Boolean isSuccess;
        private String payBillNo;
        private Long payBillId;
        /**
         * currentAmount is this request's payable minus refund for the key. paidAmount is the
         * historical sum added by addPaidAmount.
         */
        private BigDecimal currentAmount;
        private BigDecimal paidAmount;
        private Long payBillSettleOrgId;
        private Long payBillPayeeId;

        /**
         * The order fields are filled by addPoInfo from the remote order query, and the first
         * value seen wins. The total sums all matching entries.
         */
        private Long coreBillId;
        private Long coreBillSettleOrgId;
        private Long coreBillReceiveSupplierId;
        private String coreBillNo;
        private Long coreBillSettleCurrency;
        private BigDecimal coreTotalAllAmount;
        private Date coreBillCreateTime;
        
        private Boolean coreBillIsAllowOverPay;
        /**
         * Set during relation filtering when a remaining contract references this order. It is
         * used to roll this order's current amount into that contract.
         */
        private Long conmId;
        
        /**
         * The pay bill id and number come from the first bill row that creates the holder.
         */
        public POBillInfo(Long payBillId, String payBillNo) {
            this.payBillId = payBillId;
            this.payBillNo = payBillNo;
        }

        public Long getPayBillSettleOrgId() {
            return payBillSettleOrgId;
        }

        public void setPayBillSettleOrgId(Long payBillSettleOrgId) {
            this.payBillSettleOrgId = payBillSettleOrgId;
        }

        public Long getPayBillPayeeId() {
            return payBillPayeeId;
        }

        public void setPayBillPayeeId(Long payBillPayeeId) {
            this.payBillPayeeId = payBillPayeeId;
        }
        
        public Boolean getSuccess() {
            return isSuccess;
        }

        public void setSuccess(Boolean success) {
            isSuccess = success;
        }

        public Long getPayBillId() {
            return payBillId;
        }

        public Long getCoreBillSettleCurrency() {
            return coreBillSettleCurrency;
        }

        public void setCoreBillSettleCurrency(Long coreBillSettleCurrency) {
            this.coreBillSettleCurrency = coreBillSettleCurrency;
        }

        public Date getCoreBillCreateTime() {
            return coreBillCreateTime;
        }

        public void setCoreBillCreateTime(Date coreBillCreateTime) {
            this.coreBillCreateTime = coreBillCreateTime;
        }

        public void setPayBillId(Long payBillId) {
            this.payBillId = payBillId;
        }

        public Long getCoreBillReceiveSupplierId() {
            return coreBillReceiveSupplierId;
        }

        public void setCoreBillReceiveSupplierId(Long coreBillReceiveSupplierId) {
            this.coreBillReceiveSupplierId = coreBillReceiveSupplierId;
        }

        public String getPayBillNo() {
            return payBillNo;
        }

        public Boolean getCoreBillIsAllowOverPay() {
            return coreBillIsAllowOverPay;
        }

        public void setCoreBillIsAllowOverPay(Boolean coreBillIsAllowOverPay) {
            this.coreBillIsAllowOverPay = coreBillIsAllowOverPay;
        }

        public void setPayBillNo(String payBillNo) {
            this.payBillNo = payBillNo;
        }

        public BigDecimal getCurrentAmount() {
            return currentAmount;
        }

        public void setCurrentAmount(BigDecimal currentAmount) {
            this.currentAmount = currentAmount;
        }

        public BigDecimal getPaidAmount() {
            return paidAmount;
        }

        public void setPaidAmount(BigDecimal paidAmount) {
            this.paidAmount = paidAmount;
        }

        public Long getCoreBillId() {
            return coreBillId;
        }

        public void setCoreBillId(Long coreBillId) {
            this.coreBillId = coreBillId;
        }

        public String getCoreBillNo() {
            return coreBillNo;
        }

        public void setCoreBillNo(String coreBillNo) {
            this.coreBillNo = coreBillNo;
        }

        public BigDecimal getCoreTotalAllAmount() {
            return coreTotalAllAmount;
        }

        public void setCoreTotalAllAmount(BigDecimal coreTotalAllAmount) {
            this.coreTotalAllAmount = coreTotalAllAmount;
        }

        public Long getCoreBillSettleOrgId() {
            return coreBillSettleOrgId;
        }

        public void setCoreBillSettleOrgId(Long coreBillSettleOrgId) {
            this.coreBillSettleOrgId = coreBillSettleOrgId;
        }

        public Long getConmId() {
            return conmId;
        }

        public void setConmId(Long conmId) {
            this.conmId = conmId;
        }
    }
    
    /**
     * Holds the check data for one purchase contract. It carries the first referencing bill's id,
     * number, payee and settle org, the current and historical paid amounts, and header data from
     * the grouped contract query. poIds lists the orders linked to the contract and drives both
     * the current-amount roll-up and the routing of paid amounts.
     */
    static class ConmBillInfo {
        private Boolean isSuccess;
        private String payBillNo;
        private Long payBillId;
        private BigDecimal currentAmount;
        private BigDecimal paidAmount;
        private Long payBillSettleOrgId;
        private Long payBillPayeeId;
        
        private Date conmCreateTime;
        private Boolean conmIsAllowOverPay;
        private BigDecimal conmAmount;
        private Long conmId;
        private String conmBillNo;
        private Long conmReceiveSupplierId;
        private Long conmSettleCurrencyId;
        /**
         * null until relation filtering sets it. Readers treat null like an empty set.
         */
        private Set<Long> poIds;

        public ConmBillInfo(Long payBillId, String payBillNo) {
            this.payBillNo = payBillNo;
            this.payBillId = payBillId;
        }

        public Set<Long> getPoIds() {
            return poIds;
        }

        public String getConmBillNo() {
            return conmBillNo;
        }

        public Long getConmSettleCurrencyId() {
            return conmSettleCurrencyId;
        }

        public void setConmSettleCurrencyId(Long conmSettleCurrencyId) {
            this.conmSettleCurrencyId = conmSettleCurrencyId;
        }

        public void setConmBillNo(String conmBillNo) {
            this.conmBillNo = conmBillNo;
        }

        public void setPoIds(Set<Long> poIds) {
            this.poIds = poIds;
        }

        public Boolean getSuccess() {
            return isSuccess;
        }

        public void setSuccess(Boolean success) {
            isSuccess = success;
        }

        public String getPayBillNo() {
            return payBillNo;
        }

        public void setPayBillNo(String payBillNo) {
            this.payBillNo = payBillNo;
        }

        public Long getPayBillId() {
            return payBillId;
        }

        public void setPayBillId(Long payBillId) {
            this.payBillId = payBillId;
        }

        // 本次付款单的付款金额
        public BigDecimal getCurrentAmount() {
            return currentAmount;
        }

        public void setCurrentAmount(BigDecimal currentAmount) {
            this.currentAmount = currentAmount;
        }

        public BigDecimal getPaidAmount() {
            return paidAmount;
        }

        public void setPaidAmount(BigDecimal paidAmount) {
            this.paidAmount = paidAmount;
        }

        public Long getPayBillSettleOrgId() {
            return payBillSettleOrgId;
        }

        public void setPayBillSettleOrgId(Long payBillSettleOrgId) {
            this.payBillSettleOrgId = payBillSettleOrgId;
        }

        public Long getPayBillPayeeId() {
            return payBillPayeeId;
        }

        public void setPayBillPayeeId(Long payBillPayeeId) {
            this.payBillPayeeId = payBillPayeeId;
        }

        public Date getConmCreateTime() {
            return conmCreateTime;
        }

        public void setConmCreateTime(Date conmCreateTime) {
            this.conmCreateTime = conmCreateTime;
        }

        public Boolean getConmIsAllowOverPay() {
            return conmIsAllowOverPay;
        }

        public void setConmIsAllowOverPay(Boolean conmIsAllowOverPay) {
            this.conmIsAllowOverPay = conmIsAllowOverPay;
        }

        public BigDecimal getConmAmount() {
            return conmAmount;
        }

        public void setConmAmount(BigDecimal conmAmount) {
            this.conmAmount = conmAmount;
        }

        public Long getConmId() {
            return conmId;
        }

        public void setConmId(Long conmId) {
            this.conmId = conmId;
        }

        public Long getConmReceiveSupplierId() {
            return conmReceiveSupplierId;
        }

        public void setConmReceiveSupplierId(Long conmReceiveSupplierId) {
            this.conmReceiveSupplierId = conmReceiveSupplierId;
        }
    }
}
