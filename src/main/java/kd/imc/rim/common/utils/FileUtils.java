/*
 * Fetches an invoice file, works out its real format and stores a copy:
 * downLoadAndUploadWithFileType reads from an http(s) URL or the attachment file service,
 * getContentType decides the type from the leading bytes or an ImageIO reader, and the bytes are
 * uploaded again into the dated invoice folder under the caller's name. Failures are logged and
 * show only as an empty result, never as an exception.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class FileUtils {
    private static final Log logger = LogFactory.getLog(FileUtils.class);

    public static byte[] getByte(InputStream inputStream) throws IOException {
        // Guava reads the whole stream into memory and leaves it open, so closing it stays with
        // the caller.
        return ByteStreams.toByteArray(inputStream);
    }

    /** The lowercase extension of the url, "" when it has none. */
    public static String getFileType(String url) {
        // "a/Invoice.PDF" gives "pdf" and a url without a dot gives "".
        return StringUtils.substringAfterLast(url, ".").toLowerCase();
    }

    /**
     * Reads the file (http and https by download, anything else from the attachment file service), stores it in the
     * invoice folder as name + "." + its type told from its content, and returns file_url and file_type. An empty url
     * or a failed read gives an empty result.
     */
    public static JSONObject downLoadAndUploadWithFileType(String url, String name) {
        JSONObject result = new JSONObject();
        if (StringUtils.isEmpty(url)) {
            return result;
        }
        // The "http" prefix covers https as well, and either stream is closed by the try block.
        try (InputStream inputStream = url.startsWith("http") ? new URL(url).openStream()
                : FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
            byte[] bytes = getByte(inputStream);
            // The content decides the type, so PDF bytes at a path ending in .jpg are stored as
            // .pdf.
            String fileType = getContentType(bytes, url);
            String fileName = name + "." + fileType;
            // With name N and PDF content the copy goes to rim/invoice/yyyyMMdd/N.pdf.
            result.put("file_url", FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("invoice") + fileName, fileName,
                    new ByteArrayInputStream(bytes)));
            result.put("file_type", fileType);
        } catch (Exception e) {
            logger.info("文件下载失败:{},{}", url, e.getMessage());
        }
        return result;
    }

    /** pdf, ofd (a zip package) or the image format; the url's extension for any other content. */
    private static String getContentType(byte[] bytes, String url) throws IOException {
        // ISO-8859-1 maps each byte to one char, so up to four leading bytes compare exactly, and
        // content shorter than four bytes still works.
        String head = new String(bytes, 0, Math.min(bytes.length, 4), StandardCharsets.ISO_8859_1);
        if (head.startsWith("%PDF")) {
            return "pdf";
        }
        // Any zip package starting with PK is taken as ofd without looking inside.
        if (head.startsWith("PK")) {
            return "ofd";
        }
        // ImageIO chooses a reader by the image header; "jpeg" becomes "jpg" so JPEG files get the
        // same extension as the rest of the code uses, while PNG stays "png".
        try (ImageInputStream imageStream = ImageIO.createImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(imageStream);
            if (readers.hasNext()) {
                String format = readers.next().getFormatName().toLowerCase();
                return "jpeg".equals(format) ? "jpg" : format;
            }
        }
        // When no format is recognised the url's own extension is used, which is "" when it has
        // none.
        return getFileType(url);
    }
}
