// Stand-in for the supply-chain base application's DateUtils.
package kd.mpscmm.msbd.common.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** Midnight of that day. */
    public static Date getStartOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
