/*
 * Supplier confirmation states, each carrying a code string read through getValue.
 */
package kd.scmc.conm.enums;

/**
 * 供方确认状态
 */
public enum BizConfirmStatusEnum {

    /** 未确认 */
    UNCONFIRM("A");

    private final String value;

    BizConfirmStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
