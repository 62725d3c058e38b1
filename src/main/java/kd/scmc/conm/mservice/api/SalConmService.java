package kd.scmc.conm.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 销售合同API
 */
public interface SalConmService {

    /**
     * (预)收款单反写收款计划实收金额,单头累计预收金额
     */
    @Deprecated
    boolean WbPreRecAmount(List<Map<String, Object>> list);

    /**
     * 收款单反写 销售合同单头上的已收金额字段
     */
    @Deprecated
    boolean WbRecAmount(List<Map<String, Object>> list);

    /**
     * 销售合同反写应收金额
     */
    void wbSalContAr(List<Map<String, Object>> list);

    /**
     * 销售合同反写累计收款金额
     */
    void wbSalContAmount(List<Map<String, Object>> list);
}
