/*
 * Runs FileUploadAndSignTask end to end against the attachment file service and the process-wide
 * in-memory data store, then checks the JSONObject each call returns. run builds a task from bytes
 * already stored at a URL and calls it once. isOriginal builds a task with no bytes in sign-only
 * mode, so the task must read the stored file itself and return only the verdict. Every task gets
 * the same CTX. Generated files are read back from target/fileservice, the attachment folder
 * whenever the system property rim.fileservice.dir is unset.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.TestFiles;
import kd.imc.rim.common.utils.MD5;

import org.junit.jupiter.api.Test;

class FileUploadAndSignTaskTest {
    /**
     * Built once per class load: copyAndSet also makes this copy the current context of the
     * loading thread, and the same copy is passed to every task.
     */
    private static final RequestContext CTX = RequestContext.copyAndSet(new RequestContext("tenant_sign", "user_sign"));

    private static JSONObject run(byte[] bytes, String fileType, String localUrl) throws Exception {
        // call() runs on the test thread, so the returned map is complete and any files or queued
        // rows already exist when the assertions run.
        return new FileUploadAndSignTask(localUrl, bytes, fileType, true, CTX).call();
    }

    /** Verify-only, reading the stored file as the task does when it is given no bytes. */
    private static boolean isOriginal(byte[] bytes, String fileType) throws Exception {
        FileUploadAndSignTask task = new FileUploadAndSignTask(TestFiles.store(bytes, "v." + fileType), null, fileType, true, CTX);
        task.setSignOnly(true);
        JSONObject result = task.call();
        // Sign-only mode is expected to return the isOriginal flag and nothing else, so any
        // conversion field in the result fails here.
        assertEquals(1, result.size());
        // getBooleanValue reads a missing key as false, so a one-key result holding some other key
        // would count as not original.
        return result.getBooleanValue("isOriginal");
    }

    @Test
    void callMakesPdfSnapshot() throws Exception {
        byte[] pdf = TestFiles.pdf("invoice");
        String url = TestFiles.store(pdf, "p.pdf");
        JSONObject result = run(pdf, "pdf", url);
        // Compared against get rather than getBooleanValue so that a missing key gives null and
        // fails, instead of passing as false; an unsigned PDF that converts must report both flags
        // false.
        assertEquals(false, result.get("isOriginal"));
        assertEquals(false, result.get("synConvert"));
        // The fileType codes these tests expect are 1 for a PDF result, 2 for an image and 4 for
        // OFD.
        assertEquals("1", result.getString("fileType"));
        assertEquals(url, result.getString("pdfUrl"));
        // imageUrl is a path relative to the attachment folder, and ImageIO.read returns null when
        // no reader can decode the file, so this checks that a real image snapshot was written.
        assertNotNull(ImageIO.read(new File("target/fileservice", result.getString("imageUrl"))));
    }

    @Test
    void verifyOnlyChecksSignatures() throws Exception {
        byte[] signedPdf = TestFiles.signedPdf(TestFiles.pdf("invoice"));
        byte[] altered = signedPdf.clone();
        // Flipping one bit breaks the digest but leaves the signature in the file, which is what
        // lets the sign_type 2 case below still pass.
        altered[10] ^= 1; // a byte of the header comment, inside the signed range
        assertTrue(isOriginal(signedPdf, "pdf"));
        // The same signed PDF sent as Base64 ASCII text must also verify, so the task is expected
        // to recognise and decode Base64 content before checking.
        assertTrue(isOriginal(Base64.getEncoder().encodeToString(signedPdf).getBytes(StandardCharsets.US_ASCII), "pdf"));
        assertFalse(isOriginal(TestFiles.pdf("invoice"), "pdf"));
        assertFalse(isOriginal(altered, "pdf"));
        byte[] ofd = TestFiles.ofd("invoice");
        assertTrue(isOriginal(TestFiles.signedOfd(ofd), "ofd"));
        assertFalse(isOriginal(ofd, "ofd"));

        // sign_type 2: a pdf signature present is enough
        DynamicObject config = TestFiles.config("rim_recog_check", "sign_type", "2");
        // The config row saved by TestFiles.config goes into the shared in-memory store, so it is
        // deleted in finally; otherwise sign_type 2 would change the verdicts of every later test
        // in the process.
        try {
            assertTrue(isOriginal(altered, "pdf"));
        } finally {
            DeleteServiceHelper.delete("imc_config", new QFilter[] { new QFilter("id", "=", config.get("id")) });
        }
    }

    @Test
    void ofdMakesImageAndPdf() throws Exception {
        byte[] ofd = TestFiles.ofd("invoice");
        String url = TestFiles.store(ofd, "o.ofd");
        JSONObject result = run(ofd, "ofd", url);
        assertEquals("4", result.getString("fileType"));
        assertEquals(url, result.getString("ofdUrl"));
        // For OFD, the stored original stays at ofdUrl, while pdfUrl must name a newly written
        // converted file.
        assertTrue(TestFiles.exists(result.getString("pdfUrl")));
        assertNotNull(ImageIO.read(new File("target/fileservice", result.getString("imageUrl"))));
    }

    @Test
    void imagesMissingContentAndManyPagesSkipConversion() throws Exception {
        String url = TestFiles.store(TestFiles.jpg(), "i.jpg");
        JSONObject image = run(TestFiles.jpg(), "jpg", url);
        assertEquals("2", image.getString("fileType"));
        assertEquals(url, image.getString("imageUrl"));
        // An image needs no conversion, so synConvert is expected to be absent rather than false.
        assertFalse(image.containsKey("synConvert"));

        // With no bytes, the task can neither sign nor convert and is expected to report the
        // stored file as an image, even though fileType says pdf and the URL is the JPG's.
        JSONObject noContent = run(null, "pdf", url);
        assertEquals("2", noContent.getString("fileType"));
        assertFalse(noContent.containsKey("isOriginal"));

        FileUploadAndSignTask task = new FileUploadAndSignTask(url, TestFiles.pdf("invoice"), "pdf", false, CTX);
        // With two pages, no image snapshot is expected: imageUrl must be a separate stored file
        // that still ends in .pdf, while pdfUrl keeps the given URL.
        task.setTotalPage(2);
        JSONObject manyPages = task.call();
        assertEquals("1", manyPages.getString("fileType"));
        assertEquals(url, manyPages.getString("pdfUrl"));
        assertNotEquals(url, manyPages.getString("imageUrl"));
        assertTrue(manyPages.getString("imageUrl").endsWith(".pdf") && TestFiles.exists(manyPages.getString("imageUrl")));
    }

    @Test
    void unconvertibleFileIsQueued() throws Exception {
        byte[] broken = "not a pdf".getBytes(StandardCharsets.US_ASCII);
        String url = TestFiles.store(broken, "b.pdf");
        JSONObject result = run(broken, "pdf", url);
        // Content that cannot be converted turns synConvert on, and the snapshot path is still
        // returned, derived from the stored name b.pdf as b_snapshot.jpg.
        assertEquals(true, result.get("synConvert"));
        assertTrue(result.getString("imageUrl").endsWith("b_snapshot.jpg"));
        // The queued row's id is expected to be the MD5 hex of the download URL; for any other id
        // loadSingle returns null and the next line throws NullPointerException.
        DynamicObject queued = BusinessDataServiceHelper.loadSingle(MD5.md5Hex(url), "rim_invoice_file_aws");
        assertEquals(url, queued.getString("download_url"));
        assertEquals("1", queued.getString("file_type"));
        // The returned imageUrl and the queued snapshot_url must be the same path.
        assertEquals(result.getString("imageUrl"), queued.getString("snapshot_url"));
    }
}
