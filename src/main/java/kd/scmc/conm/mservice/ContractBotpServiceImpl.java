/*
 * Sets default values on purchase and sales contract bills through the shared default-value
 * helpers, and always returns the same instance it received.
 */
package kd.scmc.conm.mservice;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.business.helper.botp.PurContractDefValueHelper;
import kd.mpscmm.msbd.business.helper.botp.SalContractDefValueHelper;
import kd.scmc.conm.mservice.api.IContractBotpService;

/**
 * 合同BOTP服务
 */
public class ContractBotpServiceImpl implements IContractBotpService {


	/**
	 * A deprecated batch form; purContractDefValue reaches the same purchase helper for a single
	 * bill.
	 */
	@Override
	@Deprecated
	public List<DynamicObject> batPurContractDefValue(List<DynamicObject> purContractBills) {
		// A null or empty list skips the helper and is returned as given, so a null input yields
		// null.
		if (purContractBills == null || purContractBills.size() == 0) {
			return purContractBills;
		}
		PurContractDefValueHelper.batchSetPurContractDefValue(purContractBills);
		return purContractBills;
	}

	/**
	 * 批量设置销售合同默认值
	 *
	 * @param salContractBills 销售合同集合
	 * @return 设置默认值后的销售合同集合
	 */
	@Override
	public List<DynamicObject> batSalContractDefValue(List<DynamicObject> salContractBills) {
		if (salContractBills == null || salContractBills.size() == 0) {
			return salContractBills;
		}
		SalContractDefValueHelper.batchSetSalContractDefValue(salContractBills);
		return salContractBills;
	}


	/**
	 * 设置单个采购合同默认值
	 *
	 * @param bill 采购合同
	 * @return 设置默认值后的采购合同
	 */

	@Override
	public DynamicObject purContractDefValue(DynamicObject bill) {
		// A null bill skips the helper and yields null.
		if (bill == null) {
			return bill;
		}
		// Wraps the bill in a one-element immutable list so the batch helper can be reused.
		PurContractDefValueHelper.batchSetPurContractDefValue(Collections.singletonList(bill));
		return bill;
	}


}
