/*
 * Immutable result of a cooperation sync: a success flag plus a message, which CooperateExecutor
 * leaves null on success.
 */
package kd.scmc.conm.business.service.cooperate.pojo;

/**
 * 协同同步结果
 */
public class CooperateResponse {

    private final boolean success;

    private final String msg;

    public CooperateResponse(boolean success, String msg) {
        this.success = success;
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }
}
