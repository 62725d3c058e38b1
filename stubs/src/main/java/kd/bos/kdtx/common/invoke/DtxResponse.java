// Stand-in for the platform's distributed-transaction response: a map.
package kd.bos.kdtx.common.invoke;

import java.util.HashMap;

public class DtxResponse extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
