/*
 * Runs the invoice file pipeline once from the command line: it stores a local file in the
 * attachment file service, passes the stored path and the same bytes to FileUploadAndSignTask, and
 * merges the task's file fields into the invoice JSON read from the third argument. FileSaveTask
 * then records the files by the JSON's serialNo, and ElectricSaveService fills a rim_invoice and a
 * rim_inv_electric record that are saved together. One RequestContext object goes to both tasks.
 * The order is needed: the merge reads the sign result, and the rim_invoice_file lookup finds a
 * row only after FileSaveTask has run.
 */
package kd.imc.rim.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.task.FileSaveTask;
import kd.imc.rim.common.invoice.recognitionnew.task.FileUploadAndSignTask;
import kd.imc.rim.common.invoice.save.impl.ElectricSaveService;
import kd.imc.rim.common.utils.FileUploadUtils;

/** Usage: RimExample FILE TYPE INVOICE_JSON, e.g. invoice.pdf pdf example/invoice.json */
public class RimExample {
    public static void main(String[] args) throws Exception {
        Path file = Paths.get(args[0]);
        RequestContext ctx = RequestContext.copyAndSet(new RequestContext("example_tenant", "example_user"));
        String fileName = file.getFileName().toString();
        String localUrl;
        try (InputStream in = Files.newInputStream(file)) {
            // The file lands at rim/upload/yyyyMMdd/ plus its own name, so invoice.pdf becomes
            // rim/upload/yyyyMMdd/invoice.pdf, and that stored path is localUrl.
            localUrl = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("upload") + fileName, fileName, in);
        }
        // The bytes are read from disk a second time because the upload stream has been used up
        // and closed by the try block.
        JSONObject signResult = new FileUploadAndSignTask(localUrl, Files.readAllBytes(file), args[1], true, ctx).call();
        System.out.println("FileUploadAndSignTask: " + signResult);

        JSONObject invoiceJson = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8));
        // Every listed key is written even when the sign result lacks it, in which case the JSON
        // gets null for that key.
        for (String key : new String[] { "fileType", "ofdUrl", "pdfUrl", "imageUrl", "snapshotUrl" }) {
            invoiceJson.put(key, signResult.get(key));
        }
        // fastjson's getBooleanValue gives false for a missing key, so an absent isOriginal is
        // stored as "0".
        invoiceJson.put("originalState", signResult.getBooleanValue("isOriginal") ? "1" : "0");
        invoiceJson.put("localUrl", localUrl);
        invoiceJson.put("fileName", fileName);
        String serialNo = invoiceJson.getString("serialNo");
        System.out.println("FileSaveTask: " + new FileSaveTask(ctx, serialNo, invoiceJson).call());
        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
        // Indexing [0] throws if FileSaveTask wrote no row for this serial number.
        System.out.println(BusinessDataServiceHelper.load("rim_invoice_file", "id", new QFilter[] { serialFilter })[0]);

        ElectricSaveService saveService = new ElectricSaveService();
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        saveService.setMainFieldValue(invoiceJson, invoice);
        DynamicObject electric = BusinessDataServiceHelper.newDynamicObject("rim_inv_electric");
        saveService.setInvoiceFieldValue(invoiceJson, electric);
        // Both records are filled before this single save call.
        SaveServiceHelper.save(new DynamicObject[] { invoice, electric });
        System.out.println(invoice);
        System.out.println(electric);
    }
}
