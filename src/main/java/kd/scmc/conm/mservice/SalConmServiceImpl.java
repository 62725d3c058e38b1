/*
 * Writes receivable and receipt figures back onto sales contracts for a distributed-transaction
 * call. doExecute reads the "method" and "list" values from a CommonParam and passes the list to
 * wbSalContAr or wbSalContAmount. wbSalContAr sorts verification rows into three groups and
 * resolves each row to a contract entry id. All three passes share one contractMap keyed by
 * contract entry id, so an entry loaded by one pass also collects the increments of later passes.
 * The collected totals are then written in one batch SQL update. The two deprecated methods load
 * whole contracts, check the currency, add the paid amounts and save.
 */
package kd.scmc.conm.mservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.DefaultEcServiceIdempotentPropHelper;
import kd.mpscmm.msbd.business.service.TrackLogService;
import kd.scmc.conm.business.helper.BillQtyAndUnitHelper;
import kd.scmc.conm.business.service.writeback.SalWriteServiceExecutor;
import kd.scmc.conm.mservice.api.SalConmService;

/**
 * Acts both as the transaction-aware service entry point and as the source of its own idempotency
 * properties.
 */
public class SalConmServiceImpl extends BaseECService implements SalConmService, IdempotentService {

	private static final Log log = LogFactory.getLog(SalConmServiceImpl.class);

	/**
	 * Shared trace logger used for start/end snapshots and the before/after values of every
	 * updated contract entry.
	 */
	private static final TrackLogService trackLog = new TrackLogService(SalConmServiceImpl.class, "conm");

	@Override
	public IdempotentProperties getIdempotentProperties(Object param, Object extra) {
		// Idempotency is derived from this class name plus the incoming param, so a repeated
		// identical call can be recognised.
		return DefaultEcServiceIdempotentPropHelper.generate(getClass().getName(), param);
	}

	@Override
	protected DtxResponse doExecute(Object param, Object extra) throws Exception {
		// The raw param is logged before any dispatch so failed calls can still be traced.
		trackLog.startInfo(JSON.toJSONString(param));
		CommonDtxResponse response = new CommonDtxResponse();
		// Success is set up front and is never changed here; failure reaches the caller only as a
		// thrown exception, such as the database-write KDBizException.
		response.put("success", Boolean.TRUE);
		// Any other param type falls through and still returns the success response without doing
		// anything.
		if (param instanceof CommonParam) {
			CommonParam commonParam = (CommonParam)param;
			String methodName = (String)commonParam.get("method");
			@SuppressWarnings("unchecked")
			List<Map<String,Object>> mapList = (List<Map<String, Object>>)commonParam.get("list");
			// An empty method name is treated as a no-op rather than an error.
			if(StringUtils.isNotEmpty(methodName)){
				switch (methodName) {
				case "wbSalContAr":
					this.wbSalContAr(mapList);
					break;
				case "wbSalContAmount":
					this.wbSalContAmount(mapList);
					break;
				// Unrecognised method names are ignored silently, and the caller still receives
				// success.
				default:
					break;
				}
			}
		}
		trackLog.endInfo(JSON.toJSONString(response));
		return response;
	}

	/**
	 * (预)收款单反写收款计划实收金额,单头累计预收金额
	 */
	@Deprecated
	@Override
	public boolean WbPreRecAmount(List<Map<String, Object>> list) {

		// Deprecated path that loads whole contracts, adds the paid amount to the matching
		// payment-plan row and to the header total, then saves.
		log.info("(预)收款单反写收款计划实收金额,单头累计预收金额,入参：" + JSON.toJSONString(list));
		// 入参的非空校验
		if (null == list || list.size() <= 0) {
			log.error("(预)收款单反写销售合同接口参数为空");
			return false;
		}
		// Collected into a set, so several rows for one contract load that contract only once.
		Set<Object> ids = list.stream().map(a -> a.get("sourcepk")).collect(Collectors.toSet());

		DynamicObject[] loads = BusinessDataServiceHelper.load(ids.toArray(),
				BusinessDataServiceHelper.newDynamicObject("conm_salcontract").getDynamicObjectType());
		// Returns false when none of the ids resolves to a stored contract; rows whose contract is
		// missing are otherwise just skipped by the inner loop.
		if (loads == null || loads.length == 0) {
			log.error("(预)收款单反写收款计划销售合同接口参数中的销售合同ID(sourcepk)不存在:-->" + JSON.toJSONString(ids));
			return false;
		}

		for (Map<String, Object> map : list) {

			// 销售合同id
			Long mainBillId = (Long) map.get("sourcepk");
			// 销售合同付款条件分录id
			Long entryId = (Long) map.get("sourceentrypk");
			// 预收金额
			BigDecimal paidAmount = (BigDecimal) map.get("amount");

			// A zero or missing id or a null amount stops processing and returns false. Contracts
			// already saved for earlier rows stay saved.
			if (mainBillId == null || mainBillId == 0 || entryId == null || entryId == 0 || paidAmount == null) {
				return false;
			}

			for (DynamicObject load : loads) {
				// Only the loaded contract whose primary key equals the row's sourcepk is updated.
				if(mainBillId.compareTo((Long)load.getPkValue())==0){
					// 收款单接口传的原币币种id
					Long currencypk = (Long) map.get("currencyid");
					DynamicObject settlecurrency = load.getDynamicObject("settlecurrency");
					DynamicObject exchangerate = load.getDynamicObject("exchangerate");
					// A zero amount is rejected here along with missing currency or exchange rate
					// data, so it also returns false.
					if (settlecurrency == null || exchangerate == null || currencypk == null
							|| paidAmount.compareTo(BigDecimal.ZERO) == 0) {
						log.error("金额换算失败！");
						return false;
					}
					/**
					 * 收款合同币和结算币相同时； 将传过来的原币金额赋值给实收金额 将传过来的原币金额赋值给预收金额
					 * 根据传过来的的付款条件分录id,更新付款条件分录的实收金额字段 更新单据头的累计预收款字段
					 */
					if (Long.compare((Long) settlecurrency.getPkValue(), currencypk) != 0) {
						// The passed currency must equal the contract's settlement currency; no
						// conversion is attempted, so a mismatch aborts the whole call.
						throw new KDBizException(ResManager.loadKDString("反写销售合同时，币种不一致。","SalConmServiceImpl_0", "scmc-conm-mservice", new Object[0]));
					}
					{

						DynamicObjectCollection planDy = load.getDynamicObjectCollection("payentry");
						for (DynamicObject row : planDy) {
							// Rows are matched on the payment-term entry id, and all other rows
							// are skipped.
							if (row.getLong("id") != entryId) {
								continue;
							}
							BigDecimal amount = row.getBigDecimal("paidamount");

							// Accumulates: an existing paidamount of 100 with an incoming 30
							// becomes 130, and prereceiptamount also grows by 30.
							row.set("paidamount", amount.add(paidAmount));
							load.set("prereceiptamount",
									load.getBigDecimal("prereceiptamount").add(paidAmount));
							// Stops after the first matching row, so a given entry id is credited
							// at most once per input row.
							break;
						}
					}
				}
			}
			// Saves all loaded contracts after each input row, not once at the end.
			SaveServiceHelper.save(loads);
		}
		return true;
	}

	/**
	 * 收款单反写 销售合同单头上的已收金额字段
	 */
	@Deprecated
	@Override
	public boolean WbRecAmount(List<Map<String, Object>> list) {

		// Deprecated path that only raises the contract header's accumulated received amount.
		log.info("收款单反写销售合同单头上的已收金额接口,入参：" + JSON.toJSONString(list));

		// 入参的非空校验
		if (null == list || list.size() <= 0) {
			log.error("收款单反写销售合同接口参数为空");
			return false;
		}

		// Duplicate contract ids collapse, so each contract is loaded once even when several rows
		// refer to it.
		Set<Object> ids = list.stream().map(a -> a.get("mainbillid")).collect(Collectors.toSet());

		DynamicObject[] loads = BusinessDataServiceHelper.load(ids.toArray(),
				BusinessDataServiceHelper.newDynamicObject("conm_salcontract").getDynamicObjectType());
		if (loads == null || loads.length == 0) {
			log.error("收款单反写销售合同接口参数中的合同ID(mainbillid)不存在:-->" + JSON.toJSONString(ids));
			return false;
		}

		for (Map<String, Object> map : list) {
			Long mainBillId = (Long) map.get("mainbillid");
			// 预收金额
			BigDecimal paidAmount = (BigDecimal) map.get("paidamount");
			// 收款单接口传的原币币种id
			Long currencypk = (Long) map.get("currencyid");
			// A missing contract id or amount returns false before any save in this method.
			if (mainBillId == null || paidAmount == null) {
				log.error("收款单反写销售合同 ,mainbillid或paidamount为空");
				return false;
			}
			for (DynamicObject load : loads) {
				if(mainBillId.compareTo((Long)load.getPkValue())==0){
					DynamicObject settlecurrency = load.getDynamicObject("settlecurrency");
					DynamicObject exratetable = load.getDynamicObject("exratetable");
					// Here the exchange-rate table must be present, and a null currency id also
					// returns false.
					if (settlecurrency == null || exratetable == null || currencypk == null) {
						log.error("金额换算失败！");
						return false;
					}
					/**
					 * 根据销售合同id,更新销售合同单头上的已收金额字段
					 */
					if (Long.compare((Long) settlecurrency.getPkValue(), currencypk) != 0) {
						// The same currency-equality rule as the pre-receipt path applies; a
						// mismatch throws and nothing is saved.
						throw new KDBizException(ResManager.loadKDString("反写销售合同时，币种不一致。","SalConmServiceImpl_0", "scmc-conm-mservice", new Object[0]));
					}
					{
						BigDecimal oldPaidAmount = load.getBigDecimal("receiptallamount");
						// A contract with no prior received amount is treated as starting from
						// zero.
						if (oldPaidAmount == null) {
							oldPaidAmount = BigDecimal.ZERO;
						}

						// Example: a stored receiptallamount of 500 plus an incoming paidamount of
						// 120 is saved as 620. Several rows for one contract add up on the same
						// loaded object.
						load.set("receiptallamount", oldPaidAmount.add(paidAmount));
					}
				}
			}
		}
		// One save for all contracts after every row is applied, unlike the per-row save in the
		// pre-receipt path.
		Object[] save = SaveServiceHelper.save(loads);
		// The saved objects are cast to DynamicObject so their bill numbers can be logged.
		log.info("收款单反写销售合同成功的有:-->" + JSON.toJSONString(Arrays.stream(save).map(a->((DynamicObject)a).getString("billno")).collect(Collectors.toList())));
		return true;
	}

	/***
	 * 销售合同反写应收金额
	 */
	@Override
	public void wbSalContAr(List<Map<String, Object>> list) {
		// Adds receivable verification results to contract entries: priced quantities and
		// receivable amount.
		trackLog.startInfo(JSON.toJSONString(list));
		// A null or empty list does nothing and throws nothing.
		if (list != null && list.size() > 0) {
			List<Map<String, Object>> contractInfo = new ArrayList<>();
			List<Map<String,Object>> mainBillInfo = new ArrayList<>();
			List<Map<String,Object>> orderBillInfo = new ArrayList<>();

			// Shared across all three passes, keyed by contract entry id; its values are the
			// in-memory entries whose totals are finally written.
			Map<Long, DynamicObject> contractMap = new HashMap<>();
			String orderEntity = "sm_salorder";
			String defaultContractEntity = "conm_salcontract";
			for (Map<String, Object> verifyInfo : list) {
				Long contractId = (Long) verifyInfo.get("conbillid");
				Long contractEntryId = (Long) verifyInfo.get("conbillentryid");
				// Rows without a usable contract link are routed by the receivable's main bill
				// entity. Rows naming any other entity are dropped.
				if (contractId == null || contractEntryId == null || 0 == contractId
						|| 0 == contractEntryId) {
					String mainEnityType = (String)verifyInfo.get("arMainBillEntity");
					if(defaultContractEntity.equalsIgnoreCase(mainEnityType)){
						mainBillInfo.add(verifyInfo);
					}else if(orderEntity.equalsIgnoreCase(mainEnityType)){
						orderBillInfo.add(verifyInfo);
					}
				} else {
					contractInfo.add(verifyInfo);
				}
			}
			/**
			 * 已带合同ID和合同分录ID的核销信息
			 */
			dealWithContractInfo(contractInfo, contractMap);
			/**
			 * 针对应收单主要单据类型为合同时，合同分录ID为空的场景处理
			 */
			dealWithMainBillInfo(mainBillInfo,contractMap);
			/**
			 * 针对应收单主要单据类型为订单时，合同分录ID为空的场景处理：
			 * 通过订单分录上的合同信息或源单信息查找合同分录
			 */
			dealWithOrderBillInfo(orderBillInfo,contractMap);

			// When no row resolved to a contract entry, no SQL runs.
			if (!contractMap.isEmpty()) {
				List<Object[]> paramList = new ArrayList<>(contractMap.size());
				for (DynamicObject entry : contractMap.values()) {
					// The array order must match the SQL placeholders: priced qty, priced base
					// qty, receivable amount, then entry id.
					Object[] obj = new Object[4];
					obj[0] = entry.getBigDecimal("billentry.joinpriceqty");
					obj[1] = entry.getBigDecimal("billentry.joinpricebaseqty");
					obj[2] = entry.getBigDecimal("billentry.aramount");
					obj[3] = entry.getLong("billentry.id");
					paramList.add(obj);
					// Checked after the in-memory accumulation, so warnings reflect the totals
					// about to be written.
					excessWarning(entry);
				}
				// The statement writes absolute totals (queried value plus this call's
				// increments), not deltas.
				String sql = "update t_conm_salcontractentry_r set fjoinpriceqty = ?,fjoinpricebaseqty = ? ,faramount = ? where fentryid = ?";
				trackLog.info("prepare to update contract data,sql=" + sql + ",param=" + JSON.toJSONString(paramList));
				if (paramList.size() > 0) {
					try {
						// Runs as one batch on the scm route; any failure is logged and rethrown
						// as a business exception so the transaction can fail.
						DB.executeBatch(DBRoute.of("scm"), sql, paramList);
					} catch (Exception e) {
						trackLog.error(e.getMessage());
						throw new KDBizException(ResManager.loadKDString("反写销售合同时，写入数据库失败。","SalConmServiceImpl_3", "scmc-conm-mservice", new Object[0]));
					}
				}
			}
		}
	}

	/**
	 * 销售合同反写累计收款金额
	 */
	@Override
	public void wbSalContAmount(List<Map<String,Object>> list){
		// Delegates to SalWriteServiceExecutor; an empty or null list skips it.
		if(list!=null&&list.size()>0){
			SalWriteServiceExecutor salWriteServiceExecutor = new SalWriteServiceExecutor();
			salWriteServiceExecutor.execute(list);
		}
	}

	/**
	 * 主要单据类型为销售订单
	 */
	private void dealWithOrderBillInfo(List<Map<String,Object>> orderBillInfo,
									   Map<Long, DynamicObject> contractMap){
		// Resolves rows whose receivable came from a sales order, using the order entry id held in
		// "soentryid".
		trackLog.info("deal main bill is order scene:" + JSON.toJSONString(orderBillInfo));
		String orderEntity = "sm_salorder";
		Set<Long> orderEntryIds = new HashSet<>(orderBillInfo.size());
		for(Map<String,Object> orderInfo:orderBillInfo){
			Long orderEntryId = (Long)orderInfo.get("soentryid");
			orderEntryIds.add(orderEntryId);
		}
		if(orderEntryIds.size()>0){
			Map<Long,DynamicObject> orderEntryMap = new HashMap<>();
			// Reads each order entry's direct contract link and its source bill link in one query.
			DynamicObjectCollection orderBillEntry = QueryServiceHelper.query(orderEntity,"billentry.id,billentry.conbillentity,billentry.conbillid,billentry.conbillentryid,billentry.srcbillentity,billentry.srcbillid,billentry.srcbillentryid",new QFilter[]{new QFilter("billentry.id","in",orderEntryIds)});
			for(DynamicObject entry:orderBillEntry){
				orderEntryMap.put(entry.getLong("billentry.id"),entry);
			}
			String contractEntity = "conm_salcontract";
			List<Map<String,Object>> contractInfos =  new ArrayList<>();
			for(Map<String,Object> orderInfo:orderBillInfo){
				Long orderEntryId = (Long)orderInfo.get("soentryid");
				DynamicObject orderEntry = orderEntryMap.get(orderEntryId);
				if(orderEntry!=null){
					String conbillentity = orderEntry.getString("billentry.conbillentity");
					Long conbillid = orderEntry.getLong("billentry.conbillid");
					Long conbillentryid = orderEntry.getLong("billentry.conbillentryid");
					// The explicit contract link wins when entity, id and entry id are all set and
					// nonzero.
					if(StringUtils.isNotEmpty(conbillentity)&&conbillid!=null&&Long.compare(conbillid,0)!=0&&conbillentryid!=null&&Long.compare(conbillentryid,0)!=0){
						// The input map is changed in place so dealWithContractInfo can read the
						// contract ids from the usual keys.
						orderInfo.put("conbillid",conbillid);
						orderInfo.put("conbillentryid",conbillentryid);
						contractInfos.add(orderInfo);
						trackLog.info("write back with order's contrct information where contractId is " + conbillid + " and contract entryid is " + conbillentryid);
					}else{
						String srcbillentity = orderEntry.getString("billentry.srcbillentity");
						Long srcbillid = orderEntry.getLong("billentry.srcbillid");
						Long srcbillentryid = orderEntry.getLong("billentry.srcbillentryid");
						// Fallback: the order's source bill is used only when that source is a
						// sales contract with nonzero ids. Orders with neither link are skipped.
						if(StringUtils.isNotEmpty(srcbillentity)&& contractEntity.equalsIgnoreCase(srcbillentity)&&srcbillid!=null&& Long.compare(srcbillid,0L)!=0&&srcbillentryid!=null&&Long.compare(srcbillentryid,0)!=0){
							orderInfo.put("conbillid",srcbillid);
							orderInfo.put("conbillentryid",srcbillentryid);
							contractInfos.add(orderInfo);
							trackLog.info("write back with order's source bill ,where order's source bill type is contract and source bill's id is " + srcbillid+" and source bill's entryId is" + srcbillentryid);
						}
					}
				}
			}
			// Only rows that were given contract ids above are passed on; unmatched order rows
			// make no change.
			dealWithContractInfo(contractInfos,contractMap);
		}
	}

	private void dealWithMainBillInfo(List<Map<String,Object>> mainBillInfo, Map<Long, DynamicObject> contractMap){
		// Handles rows whose main bill is the contract itself, so the main bill ids are the
		// contract ids.
		trackLog.info("write back where main bill type is contract: " + JSON.toJSONString(mainBillInfo));
		if(mainBillInfo!=null&&mainBillInfo.size()>0){
			for(Map<String,Object> info:mainBillInfo){
				Long contractId = (Long)info.get("soid");
				Long contractEntryId = (Long)info.get("soentryid");
				// Copies soid and soentryid into the contract keys in place before the shared
				// resolution step.
				info.put("conbillid",contractId);
				info.put("conbillentryid",contractEntryId);
				trackLog.info("write back where mian bill type is contract and main bill'id is " + contractId + " and main bill entry'id is " + contractEntryId);
			}
			dealWithContractInfo(mainBillInfo,contractMap);
		}
	}

	/**
	 * Loads contract entries not yet in contractMap, then adds each row's base quantity and amount
	 * onto its entry in memory.
	 */
	private void dealWithContractInfo(List<Map<String,Object>> contractInfo, Map<Long, DynamicObject> contractMap){
		if (contractInfo != null && contractInfo.size() > 0) {

			String contractEntity = "conm_salcontract";
			Set<Long> contractEntryIds = new HashSet<>();
			// A live view of the map's keys, so entries loaded by earlier passes are seen here.
			Set<Long> ids = contractMap.keySet();

			for(Map<String,Object> info:contractInfo){
				Long conbillentryid = (Long) info.get("conbillentryid");
				trackLog.info("prepare to write back's contract entry ids is " + conbillentryid);
				// Entries already held are not queried again, so increments applied by an earlier
				// pass are not lost to a fresh database read.
				if (!ids.contains(conbillentryid)) {
					contractEntryIds.add(conbillentryid);
				}
			}

			if (contractEntryIds.size() > 0) {
				DynamicObjectCollection billentry = QueryServiceHelper.query(contractEntity,
						"customer,billentry.id,billentry.material.masterid,billentry.unit,billentry.baseunit,billentry.entrysettleorg,billentry.joinpriceqty,billentry.joinpricebaseqty," +
								"billentry.aramount,billentry.baseqty,billentry.amountandtax",
						new QFilter[] { new QFilter("billentry.id", "in", contractEntryIds) });
				if (billentry != null) {
					for (DynamicObject entry : billentry) {
						if (!contractMap.containsKey(entry.getPkValue())) {
							contractMap.put(entry.getLong("billentry.id"), entry);
						}
					}
				}
			}
			// Materials and units are gathered for every entry in the map, including entries
			// loaded by earlier passes.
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

			// Material and unit records are read through the cache and later looked up by id for
			// quantity conversion.
			Map<Object, DynamicObject> materialMap = BusinessDataServiceHelper.loadFromCache("bd_material", "id",
					materialFilter.toArray(), null);
			Map<Object, DynamicObject> unitMap = BusinessDataServiceHelper.loadFromCache("bd_measureunits",
					"id, precision, precisionaccount", unitFilter.toArray(), null);

			for (Map<String, Object> verifyInfo : contractInfo) {
				Long contractEntryId = (Long) verifyInfo.get("conbillentryid");
				Long arsettleorgid = (Long) verifyInfo.get("arsettleorgid");
				BigDecimal baseqty = (BigDecimal) verifyInfo.get("baseqty");
				BigDecimal amount = (BigDecimal) verifyInfo.get("amount");

				DynamicObject entry = contractMap.get(contractEntryId);

				// Logged at warn level so rows pointing to a missing contract entry show up in the
				// trace.
				trackLog.warn("contract entry id equals " + contractEntryId + " is " + ((entry==null)?"not exist":"exist"));

				if (entry != null) {
					Long entryId = entry.getLong("billentry.id");
					Long entrysettleorg = entry.getLong("billentry.entrysettleorg");
					// The receivable's settlement org must equal the entry's settlement org;
					// otherwise the row is skipped without an error.
					if (contractEntryId.compareTo(entryId) == 0 && arsettleorgid.compareTo(entrysettleorg) == 0) {
						BigDecimal joinpriceqty = entry.getBigDecimal("billentry.joinpriceqty");
						BigDecimal joinpricebaseqty = entry.getBigDecimal("billentry.joinpricebaseqty");
						BigDecimal aramount = entry.getBigDecimal("billentry.aramount");

						Long material = entry.getLong("billentry.material.masterid");
						Long baseunit = entry.getLong("billentry.baseunit");
						Long unit = entry.getLong("billentry.unit");

						DynamicObject materialObj = materialMap.get(material);
						DynamicObject unitObj = unitMap.get(unit);
						DynamicObject baseUnitObj = unitMap.get(baseunit);

						// The new cumulative base quantity is converted into the contract's unit
						// using the material and both unit records. This derives joinpriceqty from
						// the total rather than adding a converted increment.
						BigDecimal verifyQty = BillQtyAndUnitHelper.getDesQtyConv(materialObj, baseUnitObj, joinpricebaseqty.add(baseqty), unitObj);

						trackLog.info("before update database snopshot is { billentryid=" + entryId +
								",joinpriceqty=" + joinpriceqty.toPlainString() + ",joinpricebaseqty=" + joinpricebaseqty.toPlainString() +
								",aramount=" + aramount.toPlainString() + " }");

						// Example: joinpricebaseqty 10 plus baseqty 5 stores 15, and aramount 200
						// plus amount 50 stores 250. joinpriceqty takes the converted value of 15.
						entry.set("billentry.joinpriceqty", verifyQty);
						entry.set("billentry.joinpricebaseqty", joinpricebaseqty.add(baseqty));
						entry.set("billentry.aramount", aramount.add(amount));

						trackLog.info("after update database snopshot is { billentryid=" + entryId +
								",joinpriceqty=" + entry.getBigDecimal("billentry.joinpriceqty").toPlainString() +
								",joinpricebaseqty=" + entry.getBigDecimal("billentry.joinpricebaseqty").toPlainString() +
								",aramount="+entry.getBigDecimal("billentry.aramount").toPlainString() + " }");
					}
				}
			}
		}
	}


	/***
	 * 反写后预警
	 */
	private void excessWarning(DynamicObject entry) {
		// Only logs warnings; it never blocks or changes the write-back.
		BigDecimal joinPriceBaseQty = entry.getBigDecimal("billentry.joinpricebaseqty");
		BigDecimal arAmount = entry.getBigDecimal("billentry.aramount");
		BigDecimal amountAndTax =  entry.getBigDecimal("billentry.amountandtax");
		BigDecimal baseQty = entry.getBigDecimal("billentry.baseqty");
		Long entryId = entry.getLong("billentry.id");

		// Priced base quantity beyond the contract base quantity, e.g. 12 against 10, is logged as
		// an overrun.
		if (joinPriceBaseQty.compareTo(baseQty) > 0) {
			trackLog.warn("contractEntryId:"+entryId+",joinPriceBaseQty[" + joinPriceBaseQty.toPlainString() + "] is greater than baseQty[" + baseQty.toPlainString() + "]");
		}
		// A negative total can come from negative verification quantities and is also logged.
		if (joinPriceBaseQty.compareTo(BigDecimal.ZERO) < 0) {
			trackLog.warn("contractEntryId:"+entryId+",joinPriceBaseQty[" + joinPriceBaseQty.toPlainString() + "] is less than zero");
		}

		// A receivable amount above the entry's tax-inclusive amount is logged the same way.
		if (arAmount.compareTo(amountAndTax) > 0) {
			trackLog.warn("contractEntryId:"+entryId+",arAmount[" + arAmount.toPlainString() + "] is greater than amountAndTax[" + amountAndTax.toPlainString() + "]");
		}

		if (arAmount.compareTo(BigDecimal.ZERO) < 0) {
			trackLog.warn("contractEntryId:"+entryId+",arAmount[" + arAmount.toPlainString() + "] is less than zero");
		}
	}
}
