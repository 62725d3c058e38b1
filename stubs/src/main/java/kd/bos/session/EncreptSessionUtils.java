// Stand-in for the platform's session URL signer: the stand-in has no session to bind, so the URL stays as it is.
package kd.bos.session;

public class EncreptSessionUtils {

    public static String encryptSession(String url) {
        return url;
    }
}
