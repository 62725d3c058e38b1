/*
 * Reports an action on bills to the supplier cooperation service through the platform's
 * business-service dispatch, sending one message per bill in list order with entity, bill id, bill
 * number, action type, operator and time. The answer map's success flag decides whether to go on.
 * Anything other than Boolean TRUE stops the loop and returns a failed CooperateResponse with the
 * answer's msg, so later bills are not sent while earlier ones already were.
 */
package kd.scmc.conm.business.service.cooperate.impl;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scmc.conm.business.service.cooperate.pojo.CooperateResponse;

/**
 * 协同同步：把单据的动作告知供应商协同网络
 */
public class CooperateServiceExecutor {

    /**
     * 每张单据发送一条消息，遇到第一个失败即返回失败结果
     *
     * @param bills 单据
     * @param entity 单据标识
     * @param opType 动作类型
     * @param operator 操作人
     * @param time 操作时间
     */
    @SuppressWarnings("unchecked")
    public static CooperateResponse sync(List<DynamicObject> bills, String entity, String opType, Long operator, Date time) {
        for (DynamicObject bill : bills) {
            Map<String, Object> message = new HashMap<>(8);
            message.put("entity", entity);
            message.put("billid", bill.getPkValue());
            message.put("billno", bill.getString("billno"));
            message.put("optype", opType);
            message.put("operator", operator);
            message.put("optime", time);
            Map<String, Object> answer = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scmc", "sup",
                "CooperateService", "sync", message);
            if (!Boolean.TRUE.equals(answer.get("success"))) {
                return new CooperateResponse(false, (String) answer.get("msg"));
            }
        }
        // An empty bill list also yields success, with a null message.
        return new CooperateResponse(true, null);
    }
}
