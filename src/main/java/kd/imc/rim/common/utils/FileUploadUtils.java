/*
 * Names and stores files in the attachment file service: upload writes a stream at a path,
 * getInvoiceDir builds dated folders such as rim/invoice/yyyyMMdd/, and getSnapshotPathByUploadUrl
 * derives from a stored path the base path that snapshot files share.
 */
package kd.imc.rim.common.utils;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.fileservice.FileServiceFactory;

public class FileUploadUtils {

    /** Stores the stream in the attachment file service at path and returns the stored path. */
    public static String upload(String path, String fileName, InputStream inputStream) {
        return FileServiceFactory.getAttachmentFileService().upload(path, inputStream);
    }

    /** The dated folder for one type of file, ending in "/". */
    public static String getInvoiceDir(String type) {
        // The date comes from the clock at each call in the default time zone, so uploads on
        // either side of midnight go to different folders.
        return "rim/" + type + "/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/";
    }

    /** The stored file's path without extension plus "_snapshot": P.jpg and P.pdf are its snapshot image and pdf. */
    public static String getSnapshotPathByUploadUrl(String url) {
        int dot = url.lastIndexOf('.');
        // Only a dot after the last slash counts as the extension: "rim/x/f.pdf" gives
        // "rim/x/f_snapshot", and "rim/a.b/file" gives "rim/a.b/file_snapshot".
        return (dot > url.lastIndexOf('/') ? url.substring(0, dot) : url) + "_snapshot";
    }
}
