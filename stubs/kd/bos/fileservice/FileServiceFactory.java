// Stand-in for the host platform's file service factory (not the platform's code): the attachment service is the
// folder named by the system property rim.fileservice.dir, target/fileservice by default.
package kd.bos.fileservice;

import java.nio.file.Paths;

public class FileServiceFactory {
    public static FileService getAttachmentFileService() {
        return new FileService(Paths.get(System.getProperty("rim.fileservice.dir", "target/fileservice")));
    }
}
