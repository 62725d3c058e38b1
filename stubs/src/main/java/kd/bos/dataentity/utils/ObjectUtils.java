// Stand-in for the platform's kd.bos.dataentity.utils.ObjectUtils.
package kd.bos.dataentity.utils;

public class ObjectUtils {

    public static boolean isEmpty(Object[] values) {
        return values == null || values.length == 0;
    }
}
