package kd.scmc.conm.mservice.api.elecsign;

import java.util.Map;

/**
 * 电子签章回调服务
 */
public interface IElectronicSignNotifyService {

    /**
     * 更新单据签章状态，并按签章状态进行协同同步
     */
    void notify(Map<String, Object> argMap);
}
