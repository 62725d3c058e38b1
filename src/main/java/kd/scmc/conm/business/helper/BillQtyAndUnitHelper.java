/*
 * Converts a quantity from one measurement unit to another for a given material, using the
 * material's unit-conversion records and the target unit's precision and rounding setting. When
 * both units have the same id, the ratio stays 1 and only rounding is applied. Otherwise the first
 * conversion record that links the two units, in either direction, supplies the ratio. If no such
 * record exists, a business exception names the material and both unit ids.
 */
package kd.scmc.conm.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数量与计量单位换算
 */
public class BillQtyAndUnitHelper {

    /**
     * 按物料的计量单位换算关系把源单位数量换算为目标单位数量，并按目标单位精度及舍入方式取舍
     *
     * @param material 物料
     * @param srcUnit 源计量单位
     * @param srcQty 源数量
     * @param desUnit 目标计量单位
     * @return 目标单位数量；物料、单位或数量为空时返回源数量
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        // With any argument missing, the quantity comes back unconverted and unrounded.
        if (material == null || srcUnit == null || srcQty == null || desUnit == null) {
            return srcQty;
        }
        long srcUnitId = srcUnit.getLong("id");
        long desUnitId = desUnit.getLong("id");
        BigDecimal numerator = BigDecimal.ONE;
        BigDecimal denominator = BigDecimal.ONE;
        if (srcUnitId != desUnitId) {
            boolean found = false;
            // 换算关系：1 measureunit = numerator/denominator desmuid，两个方向均可能维护
            for (DynamicObject conv : BusinessDataServiceHelper.loadFromCache("bd_measureunitconv",
                "material,measureunit,desmuid,numerator,denominator",
                new QFilter("material", "=", material.getPkValue()).toArray()).values()) {
                long from = conv.getLong("measureunit");
                long to = conv.getLong("desmuid");
                if (from == srcUnitId && to == desUnitId) {
                    numerator = conv.getBigDecimal("numerator");
                    denominator = conv.getBigDecimal("denominator");
                } else if (from == desUnitId && to == srcUnitId) {
                    // A record kept in the opposite direction is inverted by swapping its
                    // numerator and denominator. For example, a record 1 box = 12 pieces
                    // (numerator 12, denominator 1) used from pieces to boxes turns 24 into 24 × 1
                    // / 12 = 2.
                    numerator = conv.getBigDecimal("denominator");
                    denominator = conv.getBigDecimal("numerator");
                } else {
                    continue;
                }
                found = true;
                break;
            }
            if (!found) {
                throw new KDBizException(ResManager.loadKDString("物料%1$s没有计量单位%2$s到%3$s的换算关系。",
                    "BillQtyAndUnitHelper_0", "scmc-conm-business", material.getPkValue(), srcUnitId, desUnitId));
            }
        }
        // 舍入方式：1-四舍五入，2-舍位，3-进位
        String precisionAccount = desUnit.getString("precisionaccount");
        // Any precisionaccount value other than 2 or 3, including null, falls back to half-up
        // rounding.
        RoundingMode mode = "2".equals(precisionAccount) ? RoundingMode.DOWN
            : "3".equals(precisionAccount) ? RoundingMode.UP : RoundingMode.HALF_UP;
        // Multiplying before dividing makes the division the only rounded step. For example, 10 ×
        // 1 / 3 at precision 2 gives 3.33 for half-up and down, and 3.34 for up.
        return srcQty.multiply(numerator).divide(denominator, desUnit.getInt("precision"), mode);
    }
}
