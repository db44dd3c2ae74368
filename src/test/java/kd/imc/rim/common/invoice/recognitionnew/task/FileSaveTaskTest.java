/*
 * Runs FileSaveTask end to end on fixture files and checks the rim_invoice_file row written for
 * each serial number. The cases cover the original_type each kind of payload gets and the names
 * given to re-uploaded files, and that a second save of the same serial number puts the old URLs
 * into rim_invoice_file_his. They also check that a payload without files fails, that
 * down_invoice_file set to "0" keeps the source paths, and that an http kdcloudUrl is downloaded.
 * Every test uses its own serial number, so none reads another's rows.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.TestFiles;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.junit.jupiter.api.Test;

class FileSaveTaskTest {
    /**
     * Made once for the class and shared by every save.
     */
    private static final RequestContext CTX = RequestContext.copyAndSet(new RequestContext("tenant_fs", "user_fs"));

    /**
     * Reads the same columns by serial number from either the file table or its history table.
     */
    private static DynamicObjectCollection rows(String entityName, String serialNo) {
        return QueryServiceHelper.query(entityName, "original_type, pdf_url, image_url, snapshot_url, xml_url",
                new QFilter[] { new QFilter("serial_no", "=", serialNo) });
    }

    private static JSONObject save(String serialNo, JSONObject invoiceJson) {
        return new FileSaveTask(CTX, serialNo, invoiceJson).call();
    }

    private static JSONObject pdfPayload() throws Exception {
        JSONObject invoiceJson = new JSONObject();
        // A PDF at localUrl with fileType "1", plus a JPEG standing for its snapshot.
        invoiceJson.put("fileType", "1");
        invoiceJson.put("localUrl", TestFiles.store(TestFiles.pdf("invoice"), "in.pdf"));
        invoiceJson.put("snapshotUrl", TestFiles.store(TestFiles.jpg(), "in.jpg"));
        return invoiceJson;
    }

    @Test
    void callSavesRowWithReuploadedFiles() throws Exception {
        // An empty result counts as success here, in contrast to the errcode "0001" of a payload
        // without files.
        assertTrue(save("FS1", pdfPayload()).isEmpty());
        DynamicObject row = rows("rim_invoice_file", "FS1").get(0);
        assertEquals("1", row.getString("original_type"));
        // The PDF is expected again under serial plus "_kd.pdf" and the snapshot under serial plus
        // "_snap.jpg", both present on disk.
        assertTrue(row.getString("pdf_url").endsWith("/FS1_kd.pdf") && TestFiles.exists(row.getString("pdf_url")));
        assertTrue(row.getString("image_url").endsWith("/FS1_snap.jpg") && TestFiles.exists(row.getString("image_url")));
    }

    @Test
    void changedUrlsOfSavedRowLeaveOneHistoryRow() throws Exception {
        save("FS2", pdfPayload());
        String oldPdf = rows("rim_invoice_file", "FS2").get(0).getString("pdf_url");
        JSONObject imagePayload = new JSONObject();
        imagePayload.put("localUrl", TestFiles.store(TestFiles.jpg(), "in.jpg"));
        // The second payload has only an image, so the row changes to original_type "2" with the
        // image named FS2_kd.jpg.
        save("FS2", imagePayload);

        DynamicObject row = rows("rim_invoice_file", "FS2").get(0);
        assertEquals("2", row.getString("original_type"));
        assertTrue(row.getString("image_url").endsWith("/FS2_kd.jpg"));
        DynamicObjectCollection history = rows("rim_invoice_file_his", "FS2");
        // Exactly one history row, holding the pdf_url from before the second save.
        assertEquals(1, history.size());
        assertEquals(oldPdf, history.get(0).getString("pdf_url"));
    }

    @Test
    void xmlPayloadAndPayloadWithoutFiles() {
        JSONObject xmlPayload = new JSONObject();
        xmlPayload.put("xmlUrl", "rim/xml/FS3.xml");
        save("FS3", xmlPayload);
        // An xml-only payload gives original_type "9" and keeps xmlUrl exactly as given.
        assertEquals("9", rows("rim_invoice_file", "FS3").get(0).getString("original_type"));
        assertEquals("rim/xml/FS3.xml", rows("rim_invoice_file", "FS3").get(0).getString("xml_url"));

        // With no file keys at all the task answers errcode "0001" and writes no row.
        assertEquals("0001", save("FS4", new JSONObject()).getString("errcode"));
        assertTrue(rows("rim_invoice_file", "FS4").isEmpty());
    }

    @Test
    void downloadsOffKeepTheSourceFiles() throws Exception {
        // Sets down_invoice_file to "0" in the rim_config settings; the row is deleted in finally
        // so the setting does not outlive this test.
        DynamicObject config = TestFiles.config(RimConfigUtils.CONFIG_TYPE, "down_invoice_file", "0");
        try {
            JSONObject invoiceJson = pdfPayload();
            save("FS5", invoiceJson);
            // With downloads off, pdf_url is the source localUrl itself rather than a FS5_kd copy.
            assertEquals(invoiceJson.getString("localUrl"), rows("rim_invoice_file", "FS5").get(0).getString("pdf_url"));
        } finally {
            DeleteServiceHelper.delete("imc_config", new QFilter[] { new QFilter("id", "=", config.get("id")) });
        }
    }

    @Test
    void httpFileIsDownloaded() throws Exception {
        byte[] pdf = TestFiles.pdf("served");
        // Port 0 lets the system choose a free loopback port, and the handler serves the same PDF
        // for any path.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The exact length is sent so the client reads the whole body.
            exchange.sendResponseHeaders(200, pdf.length);
            exchange.getResponseBody().write(pdf);
            exchange.close();
        });
        server.start();
        try {
            JSONObject invoiceJson = new JSONObject();
            invoiceJson.put("kdcloudUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/invoice");
            save("FS6", invoiceJson);
        } finally {
            // The server can stop before the assertions because the download happens inside save.
            server.stop(0);
        }
        DynamicObject row = rows("rim_invoice_file", "FS6").get(0);
        // The downloaded bytes are typed as PDF from their content and stored as FS6_kd.pdf; the
        // payload had no snapshot, so snapshot_url stays null.
        assertTrue(row.getString("pdf_url").endsWith("/FS6_kd.pdf") && TestFiles.exists(row.getString("pdf_url")));
        assertEquals("1", row.getString("original_type"));
        assertNull(row.getString("snapshot_url"));
    }
}
