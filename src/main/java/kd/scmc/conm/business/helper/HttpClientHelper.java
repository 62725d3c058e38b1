/*
 * Opens a URL's content as a stream through java.net.URL, turning any I/O failure, including a
 * malformed URL, into a business exception carrying its message.
 */
package kd.scmc.conm.business.helper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import kd.bos.exception.KDBizException;

/**
 * 远程文件读取
 */
public class HttpClientHelper {

    /**
     * 根据URL获取文件流
     */
    public static InputStream getInputStreamByWebUrl(String url) {
        try {
            return new URL(url).openStream();
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
