package kd.scmc.conm.mservice.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 采购合同API
 */
public interface PurConmService {

    /**
     * (预)付款单反写采购合同-此接口已废弃
     */
    @Deprecated
    boolean WbPrePaidAmount(List<Map<String, Object>> list);

    /**
     * 付款单反写采购合同-此接口已废弃
     */
    @Deprecated
    boolean WbPaidAmount(List<Map<String, Object>> list);

    /**
     * 付款申请单反写采购合同上的关联付款金额接口-此接口已废弃
     */
    @Deprecated
    boolean WbJoinAmount(List<Map<String, Object>> list);

    /**
     * 应付单核销反写采购合同-此接口已废弃
     */
    @Deprecated
    boolean WbJoinPayableQty(List<Map<String, Object>> list);

    /**
     * 写回采购合同应付信息
     */
    void wbPurContAp(List<Map<String, Object>> mapList);

    /**
     * 采购合同金额回写
     */
    void wbPurContAmount(List<Map<String, Object>> mapList);

    /**
     * 查询采购合同超额付款校验所需参数
     */
    List<Map<String, Object>> queryOverPayParamAndAmount(Map<Long, Set<Long>> conmidAndEntryIdMap);

    /**
     * 付款单超额付款校验
     */
    Map<Long, String> payBillOverPayValService(List<Map<String, Object>> params);
}
