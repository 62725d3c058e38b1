// Stand-in for the platform's distributed-transaction service base: the entry by which the host calls a service.
package kd.bos.kdtx.sdk.ext.provider;

import java.util.HashMap;
import java.util.Map;

import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class BaseECService {

    private static final Map<String, DtxResponse> EXECUTED = new HashMap<>();

    protected abstract DtxResponse doExecute(Object param, Object extra) throws Exception;

    /** Runs the call once: an idempotent service's call whose key was already executed gives the earlier response. */
    public DtxResponse execute(Object param, Object extra) throws Exception {
        String key = this instanceof IdempotentService
            ? ((IdempotentService) this).getIdempotentProperties(param, extra).getKey() : null;
        synchronized (EXECUTED) {
            if (key != null && EXECUTED.containsKey(key)) {
                return EXECUTED.get(key);
            }
            DtxResponse response = doExecute(param, extra);
            if (key != null) {
                EXECUTED.put(key, response);
            }
            return response;
        }
    }

    /** Forgets the executed calls (tests and the start). */
    public static void reset() {
        synchronized (EXECUTED) {
            EXECUTED.clear();
        }
    }
}
