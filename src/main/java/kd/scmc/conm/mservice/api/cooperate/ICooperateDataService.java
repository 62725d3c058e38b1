package kd.scmc.conm.mservice.api.cooperate;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 供网服务-供方数据服务协同服务
 */
public interface ICooperateDataService {

    /**
     * 增量单据同步
     */
    void cooperate(String entity, String billNo, String opType, Long operator);

    /**
     * 附件同步
     */
    void fileSync(String entity, Object pkId, String opType, Long operator, Date time, List<Map<String, Object>> fileInfos);

    /**
     * 操作信息同步
     */
    void operateInfoSync(String entityName, Object[] pkArray, String opType, Long operator, Date time);
}
