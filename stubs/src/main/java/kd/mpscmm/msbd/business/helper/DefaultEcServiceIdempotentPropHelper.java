// Stand-in for the supply-chain base application's idempotence helper: the key is the service name with the JSON of the parameters.
package kd.mpscmm.msbd.business.helper;

import com.alibaba.fastjson.JSON;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

public class DefaultEcServiceIdempotentPropHelper {

    public static IdempotentProperties generate(String serviceName, Object param) {
        return new IdempotentProperties(serviceName + ":" + JSON.toJSONString(param));
    }
}
