// Stand-in for the platform's idempotent-service contract: a service that names the key of each call.
package kd.bos.kdtx.common.idemponent.service;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

public interface IdempotentService {

    IdempotentProperties getIdempotentProperties(Object param, Object extra);
}
