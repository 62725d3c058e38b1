// Stand-in for the platform's idempotence properties: the key of one distributed-transaction call.
package kd.bos.kdtx.common.idemponent.properties;

public class IdempotentProperties {

    private final String key;

    public IdempotentProperties(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
