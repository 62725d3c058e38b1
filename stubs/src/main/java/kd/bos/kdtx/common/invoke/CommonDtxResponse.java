// Stand-in for the platform's common distributed-transaction response: a map.
package kd.bos.kdtx.common.invoke;

public class CommonDtxResponse extends DtxResponse {

    private static final long serialVersionUID = 1L;
}
