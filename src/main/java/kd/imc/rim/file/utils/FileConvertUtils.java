/*
 * Converts invoice files into preview forms and stores them in the attachment file service: a
 * PDF's first page is rendered to JPEG, and an OFD is converted to PDF with ofdrw and then the
 * chosen page is rendered the same way. The public methods catch and log every failure, giving
 * null or a partial map, while uploadImage throws to them. Callers give the target path, to which
 * ofd2imageAndPdf adds .pdf and .jpg itself.
 */
package kd.imc.rim.file.utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.ofdrw.converter.export.PDFExporterPDFBox;

public class FileConvertUtils {
    private static final Log logger = LogFactory.getLog(FileConvertUtils.class);

    /**
     * Used when the caller passes a null dpi; at 150 dpi a US Letter page of 8.5 by 11 inches
     * renders to 1275 by 1650 pixels.
     */
    private static final int DEFAULT_DPI = 150;

    /** Stores the bytes under a new name with that extension in the invoice folder and returns the stored path. */
    public static String upload(byte[] fileContent, String fileType) {
        // A fileType of "pdf" gives rim/invoice/yyyyMMdd/ plus 32 random hex characters plus
        // ".pdf", so files stored on the same day get distinct names.
        String fileName = UUID.randomUUIDZero() + "." + fileType;
        return FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("invoice") + fileName, fileName,
                new ByteArrayInputStream(fileContent));
    }

    /** Renders the PDF's first page to a JPEG stored at path (dpi null: 150); null when it can't be rendered. */
    public static String pdf2imageAndUpload(byte[] pdf, Integer dpi, String path) {
        try {
            // PDFBox numbers pages from 0, so 0 is the first page.
            return uploadImage(pdf, 0, dpi, path);
        } catch (Exception e) {
            logger.info("pdf转图片失败:{},{}", path, e.getMessage());
            return null;
        }
    }

    /**
     * Converts the OFD to path + ".pdf" and renders that page to path + ".jpg" (dpi null: 150), returning imageUrl and
     * pdfUrl; the map lacks what could not be made.
     */
    public static Map<String, String> ofd2imageAndPdf(byte[] ofd, int page, Integer dpi, String path) {
        Map<String, String> fileMap = new HashMap<>();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (PDFExporterPDFBox exporter = new PDFExporterPDFBox(new ByteArrayInputStream(ofd), out)) {
                exporter.export();
            }
            byte[] pdf = out.toByteArray();
            String pdfPath = path + ".pdf";
            // The PDF is stored before rendering, so a failed render still leaves pdfUrl in the
            // map, while a failed export leaves the map empty; path "rim/x/f_snapshot" yields
            // rim/x/f_snapshot.pdf and rim/x/f_snapshot.jpg.
            fileMap.put("pdfUrl", FileUploadUtils.upload(pdfPath, fileName(pdfPath), new ByteArrayInputStream(pdf)));
            // page counts from 0, and a page past the end throws, leaving only pdfUrl.
            fileMap.put("imageUrl", uploadImage(pdf, page, dpi, path + ".jpg"));
        } catch (Exception e) {
            logger.info("ofd转换失败:{},{}", path, e.getMessage());
        }
        return fileMap;
    }

    private static String uploadImage(byte[] pdf, int page, Integer dpi, String path) throws IOException {
        try (PDDocument document = PDDocument.load(pdf)) {
            BufferedImage image = new PDFRenderer(document).renderImageWithDPI(page, dpi == null ? DEFAULT_DPI : dpi);
            ByteArrayOutputStream jpg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpg);
            return FileUploadUtils.upload(path, fileName(path), new ByteArrayInputStream(jpg.toByteArray()));
        }
    }

    private static String fileName(String path) {
        // "rim/x/f.jpg" gives "f.jpg"; a path without a slash gives lastIndexOf -1, so substring
        // starts at 0 and the whole path is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
