/*
 * Checks an uploaded invoice file's signature and works out the image, snapshot, PDF and OFD URLs
 * used to display it, returning them in a JSON object. call() takes one of three paths: a
 * sign-only check that returns just "isOriginal"; a bare URL passthrough when no bytes are held;
 * or an optional signature check followed by conversion. Single-page pdf and ofd content is
 * rendered to a snapshot image by convert(). When that yields no image URL, syncConvert() queues a
 * row in rim_invoice_file_aws through saveFileAws() and fills in the URLs that job is expected to
 * produce. signOnly and totalPage are set only through setters, so they must be set before call()
 * runs.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.model.FileConvertResult;
import kd.imc.rim.file.utils.FileConvertUtils;
import kd.imc.rim.file.utils.SignatureUtils;

public class FileUploadAndSignTask implements Callable<JSONObject> {
    private final static Log logger = LogFactory.getLog(FileUploadAndSignTask.class);

    private String localUrl;
    private byte[] fileContent;
    private String fileType;
    /**
     * When true, call() verifies the signature before converting; the result lands in
     * "isOriginal".
     */
    boolean signFlag = false;
    private RequestContext ctx;
    /**
     * Any value above 1 skips conversion: the raw bytes are uploaded as the image instead.
     */
    private int totalPage = 1;

    /**
     * Has effect only together with signFlag; the pair makes call() verify and return without
     * producing any URLs.
     */
    boolean signOnly = false;

    public FileUploadAndSignTask(String localUrl, byte[] fileContent, String fileType, boolean signFlag, RequestContext ctx) {
        this.localUrl = localUrl;
        this.fileContent = fileContent;
        this.fileType = fileType;
        this.signFlag = signFlag;
        this.ctx = ctx;
    }

    @Override
    public JSONObject call() throws Exception {
        JSONObject result = new JSONObject();

        boolean isOriginal = false;
        if (signOnly && signFlag) {
            if (fileContent == null) {
                // The stream is closed by try-with-resources once read. The bytes are kept in
                // fileContent so that sign() has something to verify.
                try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(localUrl))) {
                    fileContent = FileUtils.getByte(fileInputStream);
                }
            }
            isOriginal = sign();
            result.put("isOriginal", isOriginal);
            return result;
        }

        // With no bytes nothing can be verified or rendered, so localUrl serves as both image and
        // snapshot, with file type "2".
        if (fileContent == null) {
            result.put("fileType", "2");
            result.put("imageUrl", localUrl);
            result.put("snapshotUrl", localUrl);
            return result;
        }

        if (signFlag) {
            isOriginal = sign();
        }

        result.put("isOriginal", isOriginal);

        long start = System.currentTimeMillis();
        FileConvertResult convertResult;
        // Multi-page path: the content is uploaded unchanged and its URL is used as both image and
        // snapshot, pdfUrl stays localUrl, and fileType is "1" whatever the actual type. ofdUrl is
        // left unset.
        if (totalPage > 1) {
            convertResult = new FileConvertResult();
            String url = FileConvertUtils.upload(fileContent, fileType);
            convertResult.setImageUrl(url);
            convertResult.setSnapshotUrl(url);
            convertResult.setPdfUrl(localUrl);
            result.put("fileType", "1");
        } else {
            convertResult = convert(fileContent, localUrl, fileType, result);
            // Type codes written here: "4" for ofd, "1" for pdf, "2" for anything else.
            if ("ofd".equals(fileType)) {
                result.put("fileType", "4");
            } else if ("pdf".equals(fileType)) {
                result.put("fileType", "1");
            } else {
                result.put("fileType", "2");
            }
        }
        result.put("ofdUrl", convertResult.getOfdUrl());
        result.put("pdfUrl", convertResult.getPdfUrl());
        result.put("imageUrl", convertResult.getImageUrl());
        result.put("snapshotUrl", convertResult.getSnapshotUrl());
        logger.info("生成快照耗时:{},{},{},{}", fileType, ctx.getTraceId(), (System.currentTimeMillis() - start), result);
        return result;
    }

    /**
     * Any Throwable from verification is logged and reported as false, so a failed check never
     * aborts call().
     */
    private boolean sign() {
        boolean isOriginal = false;
        long start = System.currentTimeMillis();
        try {
            isOriginal = SignatureUtils.isOriginal(fileContent, fileType, getOriginType(fileType));
        } catch (Throwable t) {
            logger.info("SignatureUtils.isOriginal error:{}", t);
        }
        logger.info("验签耗时:{},{},{}", fileType, ctx.getTraceId(), (System.currentTimeMillis() - start));
        return isOriginal;
    }

    /**
     * Defaults to 1; for pdf a non-zero sign_type in the rim_recog_check config replaces it.
     */
    private int getOriginType(String type) {
        int originType = 1;
        if ("pdf".equalsIgnoreCase(type)) {
            Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
            String signType = configMap.get("sign_type");
            // The config value must convert to a non-zero number to take effect; for example,
            // sign_type "2" yields 2, while a value converting to 0 falls back to 1.
            int configuredType = BigDecimalUtil.transDecimal(signType).intValue();
            if (configuredType != 0) {
                return configuredType;
            }
        }
        return originType;
    }

    /**
     * pdf keeps localUrl as the PDF URL and renders an image to the snapshot path plus ".jpg". ofd
     * keeps localUrl as the OFD URL and takes the PDF and image URLs from the map the converter
     * returns. Any other type uses localUrl itself as the image. Only pdf and ofd add "synConvert"
     * to the caller's JSON.
     */
    private FileConvertResult convert(byte[] fileContent, String localUrl, String type, JSONObject returnResult) {
        FileConvertResult result = new FileConvertResult();
        long start = System.currentTimeMillis();
        if ("pdf".equalsIgnoreCase(type)) {
            result.setPdfUrl(localUrl);

            String path = FileUploadUtils.getSnapshotPathByUploadUrl(localUrl);
            String image = FileConvertUtils.pdf2imageAndUpload(fileContent,  null, path + ".jpg");

            logger.info("文件处理耗时1{},{}", type, (System.currentTimeMillis() - start));
            result.setImageUrl(image);
            result.setSnapshotUrl(image);
            result.setSuccess(true);
            // "synConvert" is true only when rendering gave no image and a queue row was saved.
            returnResult.put("synConvert", syncConvert(result));
        } else if ("ofd".equalsIgnoreCase(type)) {
            result.setOfdUrl(localUrl);
            String path = FileUploadUtils.getSnapshotPathByUploadUrl(localUrl);

            Map<String, String> fileMap = FileConvertUtils.ofd2imageAndPdf(fileContent,  0, null, path);
            String pdf = fileMap.get("pdfUrl");
            String image = fileMap.get("imageUrl");

            result.setPdfUrl(pdf);
            result.setImageUrl(image);
            result.setSnapshotUrl(image);
            result.setSuccess(true);
            returnResult.put("synConvert", syncConvert(result));
        } else {
            result.setImageUrl(localUrl);
            result.setSnapshotUrl(result.getImageUrl());
            result.setSuccess(true);
        }
        return result;
    }

    /**
     * Acts only when the image URL is empty. It prefers the OFD URL (type "4") and otherwise uses
     * the PDF URL (type "1"). It returns false when both are empty or when saving throws; the
     * exception is swallowed and logged.
     */
    private boolean syncConvert(FileConvertResult result) {

        if (StringUtils.isEmpty(result.getImageUrl())) {
            try {
                String localUrl = result.getOfdUrl();
                String fileType = "4";
                if (StringUtils.isEmpty(localUrl)) {
                    fileType = "1";
                    localUrl = result.getPdfUrl();
                }

                if (StringUtils.isEmpty(localUrl)) {
                    logger.info("文件地址为空");
                    return false;
                }
                logger.info("文件处理生成快照失败，插入中间表定时生成快照{}", localUrl);
                saveFileAws(result, localUrl, fileType);

                return true;
            } catch (Exception e) {
                logger.info("文件处理保存到中间表失败");
            }
        }

        return false;
    }

    /**
     * The row id is the MD5 hex of localUrl, so the same URL always maps to the same id. Deleting
     * any existing row with that id and the image download type first makes a re-queue replace the
     * row instead of adding a second one. The new row starts with status "0" and deal_times 0.
     */
    public static void saveFileAws(FileConvertResult result, String localUrl, String fileType) {
        String fileId = MD5.md5Hex(localUrl);
        QFilter filter1 = new QFilter("id", "=", fileId);
        QFilter filter2 = new QFilter("down_type", "=", FileHandleService.DOWN_TYPE_IMG);
        DeleteServiceHelper.delete("rim_invoice_file_aws", new QFilter[]{filter1, filter2});

        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_aws");
        obj.set("id", fileId);
        obj.set("serial_no", fileId);
        obj.set("deal_times", 0);
        obj.set("update_time", new Date());
        obj.set("status", "0");
        obj.set("create_time", new Date());
        obj.set("down_type", FileHandleService.DOWN_TYPE_IMG);
        obj.set("download_url", localUrl);
        String path = FileUploadUtils.getSnapshotPathByUploadUrl(localUrl);
        String imageUrl = path + ".jpg";
        // The result is updated in place with the predicted path plus ".jpg", so the caller
        // reports the URL that the queued job is meant to fill.
        result.setImageUrl(imageUrl);
        result.setSnapshotUrl(imageUrl);
        obj.set("snapshot_url", imageUrl);
        // For OFD ("4") a ".pdf" path beside the snapshot is also predicted; it goes into the
        // ofd_url column and into the result's pdfUrl.
        if (fileType.equals("4")) {
            String pdfUrl = path + ".pdf";
            result.setPdfUrl(pdfUrl);
            obj.set("ofd_url", pdfUrl);
        }
        obj.set("file_type", fileType);
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public RequestContext getCtx() {
        return ctx;
    }

    public void setCtx(RequestContext ctx) {
        this.ctx = ctx;
    }

    public byte[] getFileContent() {
        return fileContent;
    }

    public void setFileContent(byte[] fileContent) {
        this.fileContent = fileContent;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public boolean isSignFlag() {
        return signFlag;
    }

    public void setSignFlag(boolean signFlag) {
        this.signFlag = signFlag;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public void setSignOnly(boolean signOnly) {
        this.signOnly = signOnly;
    }
}
