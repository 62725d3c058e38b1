// Stand-in for the supply-chain base application's track log: one log line a call, naming the class and the app.
package kd.mpscmm.msbd.business.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TrackLogService {

    private final Log log;

    private final String prefix;

    public TrackLogService(Class<?> type, String app) {
        this.log = LogFactory.getLog(type);
        this.prefix = "[" + app + "][" + type.getSimpleName() + "] ";
    }

    public void startInfo(String msg) {
        log.info(prefix + "start " + msg);
    }

    public void endInfo(String msg) {
        log.info(prefix + "end " + msg);
    }

    public void info(String msg) {
        log.info(prefix + msg);
    }

    public void warn(String msg) {
        log.warn(prefix + msg);
    }

    public void error(String msg) {
        log.error(prefix + msg);
    }
}
