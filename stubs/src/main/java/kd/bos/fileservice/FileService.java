// Stand-in for the Kingdee Cosmic platform: the file service; keeps the bytes by path (read them with Store.readFile).
package kd.bos.fileservice;

import java.io.IOException;

import kd.bos.stub.Store;

public class FileService {
    /** Keeps the item's bytes under its path and returns the path. */
    public String upload(FileItem item) throws IOException {
        Store.FILES.put(item.getPath(), item.getInputStream().readAllBytes());
        return item.getPath();
    }
}
