// Stand-in for the platform's temporary-file cache: writes the stream to a temporary file and gives its URL.
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import kd.bos.exception.KDBizException;

public class TempFileCache {

    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            File file = File.createTempFile("conm", "-" + name);
            file.deleteOnExit();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file.toURI().toString();
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
