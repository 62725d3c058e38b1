package kd.scmc.conm.mservice.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合同BOTP服务
 */
public interface IContractBotpService {

    /**
     * 批量设置采购合同默认值
     */
    @Deprecated
    List<DynamicObject> batPurContractDefValue(List<DynamicObject> purContractBills);

    /**
     * 批量设置销售合同默认值
     */
    List<DynamicObject> batSalContractDefValue(List<DynamicObject> salContractBills);

    /**
     * 设置单个采购合同默认值
     */
    DynamicObject purContractDefValue(DynamicObject bill);
}
