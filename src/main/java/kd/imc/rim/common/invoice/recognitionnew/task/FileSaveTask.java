/*
 * Saves or updates the file record of one recognized invoice, found by tenant and serial number,
 * from a JSON payload that carries the invoice's main, snapshot, OFD, PDF and image URLs or an XML
 * URL. call installs the captured request context, reads the invoice row and any existing file
 * record, then either builds a new record or loads the existing one and keeps a map of its old
 * values. Several checks can return early without saving, which keeps the stored files. Otherwise
 * the URLs are copied through replaceUrl, optionally downloaded and re-uploaded by FileUtils,
 * classified by setFileType, and saved. saveHis then writes a history row when fileChange finds a
 * changed URL field.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Each instance holds the context, serial number and payload captured on the submitting thread.
 * call can write originalState, originalTime, continuousNo and companySeal back into invoiceJson,
 * so the caller's payload object can change even when nothing is saved.
 */
public class FileSaveTask implements Callable<JSONObject> {
	private static final Log logger = LogFactory.getLog(FileSaveTask.class);

	private String serialNo;

	private JSONObject invoiceJson;

	private RequestContext ctx;

	public FileSaveTask(RequestContext ctx, String serialNo, JSONObject invoiceJson) {
		this.serialNo = serialNo;
		this.invoiceJson = invoiceJson;
		this.ctx = ctx;
	}

	@Override
	public JSONObject call() {
		// This runs first so that the tenant lookup, the queries, the saves and the history row's
		// trace id and user all come from the captured context.
		RequestContext.copyAndSet(ctx);
		logger.info("FileSaveTask coming:{}", serialNo);
		JSONObject result = new JSONObject();
		String tenantNo = TenantUtils.getTenantNo();
		QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
		QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
		// This is null when no invoice row exists yet, and it is read only in the branch for an
		// existing file record.
		DynamicObject mainDynamicObject = QueryServiceHelper.queryOne("rim_invoice",
				"invoice_type, original_state,original_time,continuous_no,company_seal,check_status",
				new QFilter[] { tenantFilter, serialFilter });
		DynamicObject fileIdDynamicObject = QueryServiceHelper.queryOne("rim_invoice_file",
				"id,original_state,snapshot_url", new QFilter[] { tenantFilter, serialFilter });
		String originalState = "0";
		// oldMap stays null for a new record, so fileChange returns false and a first save never
		// writes history.
		Map<String, Object> oldMap = null;

		// A non-empty xmlUrl skips all image, PDF and OFD handling and sets only xml_url.
		String xmlUrlTemp = invoiceJson.getString("xmlUrl");
		boolean fileExists = false;
		if (Objects.isNull(fileIdDynamicObject)) {
			fileIdDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
			fileIdDynamicObject.set("tenant_no", tenantNo);
			fileIdDynamicObject.set("serial_no", this.serialNo);
			fileIdDynamicObject.set("create_time", new Date());
			fileIdDynamicObject.set("update_time", new Date());

			if (StringUtils.isNotEmpty(xmlUrlTemp)) {
				fileIdDynamicObject.set("original_filename", invoiceJson.getString("fileName"));
				fileIdDynamicObject.set("original_state", "0");
			}
		} else {
			fileExists = true;

			// queryOne returned just the three selected fields, so the full entity is loaded by id
			// before it is changed and saved.
			fileIdDynamicObject = BusinessDataServiceHelper.loadSingle(fileIdDynamicObject.get("id"),
					"rim_invoice_file");

			// The snapshot is taken before any field changes, so the history row records the
			// values from before this update.
			oldMap = DynamicObjectUtil.dynamicObject2Map(fileIdDynamicObject);
			fileIdDynamicObject.set("update_time", new Date());

			if (StringUtils.isEmpty(xmlUrlTemp)) {
				String fileState = fileIdDynamicObject.getString("original_state");
				String main_check_status = "";
				if (!Objects.isNull(mainDynamicObject)) {
					originalState = mainDynamicObject.getString("original_state");
					main_check_status = mainDynamicObject.getString("check_status");
				}
				String fileSnapshotUrl = fileIdDynamicObject.getString("snapshot_url");
				String checkStatus = this.invoiceJson.getString("checkStatus");
				// Example: the payload checkStatus is "2", the invoice check_status is "1" and a
				// snapshot exists, so the method returns an empty result and saves nothing.
				boolean checkFlag = (!StringUtils.isEmpty(checkStatus) && !"1".equals(checkStatus)
						&& "1".equals(main_check_status));
				if (checkFlag && !StringUtils.isEmpty(fileSnapshotUrl)) {
					return result;
				}
				// An invoice marked original "1" with a stored snapshot keeps its files. The
				// payload's original fields are refreshed from the invoice when the file record is
				// "1", or when neither the file nor the payload is "1". Example: file "0" with
				// payload "1" leaves the payload as it is, but still returns without saving.
				if ("1".equals(originalState) && !StringUtils.isEmpty(fileSnapshotUrl)) {

					boolean fileOriginal = "1".equals(fileState);
					String invoiceOriginalState = invoiceJson.getString("originalState");
					boolean neitherOriginal = (!"1".equals(fileState) && !"1".equals(invoiceOriginalState));

					if (fileOriginal || neitherOriginal) {
						// mainDynamicObject is non-null here, because originalState can only be
						// "1" if it was read from that row.
						invoiceJson.put("originalState", mainDynamicObject.getString("original_state"));
						invoiceJson.put("originalTime", DynamicObjectUtil.fieldToString(
								mainDynamicObject.get("original_time"), "yyyy-MM-dd HH:mm:ss"));
						invoiceJson.put("continuousNo", mainDynamicObject.getString("continuous_no"));
						invoiceJson.put("companySeal", mainDynamicObject.getString("company_seal"));
					}
					return result;
				}

				// The old links are cleared so that they do not survive when the new payload lacks
				// them.
				fileIdDynamicObject.set("ofd_url", "");
				fileIdDynamicObject.set("pdf_url", "");
				fileIdDynamicObject.set("original_type", "");
			}
		}
		// "pdf" or "1" sends the main URL to pdf_url, and "ofd" or "4" sends it to ofd_url. Any
		// other value, including the default "2", puts it in image_url.
		String fileType = this.invoiceJson.getString("fileType");

		if (StringUtils.isEmpty(fileType)) {
			fileType = "2";
		}

		if (StringUtils.isEmpty(xmlUrlTemp)) {
			fileIdDynamicObject.set("rotation_angle", this.invoiceJson.getBigDecimal("rotationAngle"));
			fileIdDynamicObject.set("region", this.invoiceJson.getString("region"));
			fileIdDynamicObject.set("pixel", this.invoiceJson.getString("pixel"));
			// kdcloudUrl is preferred and localUrl is the fallback. replaceUrl may return null
			// when a re-upload fails, and null counts as empty here.
			String kdCloudUrlTemp = replaceUrl(this.invoiceJson.getString("kdcloudUrl"));
			if (StringUtils.isEmpty(kdCloudUrlTemp)) {
				kdCloudUrlTemp = replaceUrl(this.invoiceJson.getString("localUrl"));
			}

			if (StringUtils.isNotEmpty(kdCloudUrlTemp) && (fileType.equals("pdf") || fileType.equals("1"))) {
				fileIdDynamicObject.set("pdf_url", kdCloudUrlTemp);
			} else if (StringUtils.isNotEmpty(kdCloudUrlTemp) && (fileType.equals("ofd") || fileType.equals("4"))) {
				fileIdDynamicObject.set("ofd_url", kdCloudUrlTemp);
			} else {
				fileIdDynamicObject.set("image_url", kdCloudUrlTemp);
			}

			// Explicit ofdUrl, pdfUrl and imageUrl values override the placement chosen from
			// fileType.
			fileIdDynamicObject.set("snapshot_url", replaceUrl(this.invoiceJson.getString("snapshotUrl")));
			String ofdUrlTemp = this.invoiceJson.getString("ofdUrl");
			if (StringUtils.isNotEmpty(ofdUrlTemp)) {
				fileIdDynamicObject.set("ofd_url", replaceUrl(ofdUrlTemp));
			}
			String pdfUrlTemp = this.invoiceJson.getString("pdfUrl");
			if (StringUtils.isNotEmpty(pdfUrlTemp)) {
				fileIdDynamicObject.set("pdf_url", replaceUrl(pdfUrlTemp));
			}
			String imageUrlTemp = this.invoiceJson.getString("imageUrl");
			if (StringUtils.isNotEmpty(imageUrlTemp)) {
				fileIdDynamicObject.set("image_url", replaceUrl(imageUrlTemp));
			}

			setFileType(fileIdDynamicObject);

			fileIdDynamicObject.set("original_state", invoiceJson.getString("originalState"));

			String ofdUrl = fileIdDynamicObject.getString("ofd_url");
			String kdCloudUrl = replaceUrl(invoiceJson.getString("kdcloudUrl"));
			if (StringUtils.isEmpty(kdCloudUrl)) {
				kdCloudUrl = replaceUrl(this.invoiceJson.getString("localUrl"));
			}
			String snapshot = replaceUrl(fileIdDynamicObject.getString("snapshot_url"));

			// Downloading stays on unless the config value is exactly "0", so a missing config
			// also keeps it on.
			boolean downFile = !"0".equals(RimConfigUtils.getConfig("down_invoice_file"));
			String downloadFileType = "";
			if (downFile) {
				if (fileExists && kdCloudUrl != null && kdCloudUrl.startsWith("http")) {

					// && binds tighter than ||. Example: ".../file/abc/pdf/a.pdf" is matched, so
					// an existing record keeps its file and nothing is saved.
					boolean isDz = (kdCloudUrl.indexOf("/public/pdf/") > 0
							|| kdCloudUrl.indexOf("/file/") > 0 && kdCloudUrl.indexOf("/pdf/") > 0);
					if (isDz) {
						logger.info("文件已经存在{}底账文件{}不覆盖", this.serialNo, kdCloudUrl);
						return result;
					}
				}
				if (!StringUtils.isEmpty(ofdUrl)) {
					// Each URL is re-stored under the serial number plus a suffix. The returned
					// file_url goes through replaceUrl again.
					JSONObject fileInfo = FileUtils.downLoadAndUploadWithFileType(ofdUrl, this.serialNo + "_ofd");
					ofdUrl = replaceUrl(fileInfo.getString("file_url"));
				}

				JSONObject snapFileInfo = FileUtils.downLoadAndUploadWithFileType(snapshot, this.serialNo + "_snap");
				snapshot = replaceUrl(snapFileInfo.getString("file_url"));
				JSONObject kdFileInfo = FileUtils.downLoadAndUploadWithFileType(kdCloudUrl, this.serialNo + "_kd");
				kdCloudUrl = replaceUrl(kdFileInfo.getString("file_url"));
				// The detected type of the main file decides below where the downloaded URL is
				// stored.
				downloadFileType = kdFileInfo.getString("file_type");
				logger.info("downloadFileType:{}", downloadFileType);
			}

			// With downloading off, these are the values from before any download. When all three
			// are empty, the result carries errcode "0001" and nothing is saved.
			boolean noFile = (StringUtils.isEmpty(snapshot) && StringUtils.isEmpty(kdCloudUrl)
					&& StringUtils.isEmpty(ofdUrl));

			if (noFile) {
				result.put("errcode", "0001");
				return result;
			}

			if (kdCloudUrl == null) {
				kdCloudUrl = "";
			}
			// The fileType reassignments below only affect the log line that follows. With no
			// detected type, the earlier placement stands.
			if (StringUtils.isNotEmpty(downloadFileType)) {
				if (StringUtils.isNotEmpty(kdCloudUrl) && "pdf".equalsIgnoreCase(downloadFileType.trim())) {
					fileIdDynamicObject.set("pdf_url", kdCloudUrl);
					fileIdDynamicObject.set("image_url", snapshot);
					fileType = "pdf";
				} else if (StringUtils.isNotEmpty(kdCloudUrl) && "ofd".equalsIgnoreCase(downloadFileType.trim())) {
					fileIdDynamicObject.set("ofd_url", kdCloudUrl);
					fileIdDynamicObject.set("image_url", snapshot);
					fileType = "ofd";
				} else if (StringUtils.isNotEmpty(kdCloudUrl)) {
					fileIdDynamicObject.set("image_url", kdCloudUrl);
					if (StringUtils.isNotEmpty(this.invoiceJson.getString("imageUrl"))) {
						fileIdDynamicObject.set("image_url", replaceUrl(this.invoiceJson.getString("imageUrl")));
					}
				}
			}

			fileIdDynamicObject.set("snapshot_url", snapshot);
			// With no image, the snapshot fills image_url, so setFileType can still yield "2".
			if (StringUtils.isEmpty(fileIdDynamicObject.getString("image_url"))) {
				fileIdDynamicObject.set("image_url", snapshot);
			}
			if (StringUtils.isNotEmpty(ofdUrl)) {
				fileIdDynamicObject.set("original_type", "4");
				fileIdDynamicObject.set("ofd_url", ofdUrl);
			}
			fileIdDynamicObject.set("original_filename", this.invoiceJson.getString("fileName"));
		} else {
			fileIdDynamicObject.set("xml_url", xmlUrlTemp);
		}
		// This runs again because the download step may have changed the URLs. In XML mode, an
		// existing record that still holds a pdf_url keeps type "1" rather than "9".
		setFileType(fileIdDynamicObject);
		logger.info("保存发票文件：{},{},{},{},{}", this.serialNo, fileType,
				fileIdDynamicObject.getString("snapshot_url"), fileIdDynamicObject.getString("image_url"),
				fileIdDynamicObject.getString("pdf_url"));

		SaveServiceHelper.save(new DynamicObject[] { fileIdDynamicObject });
		// newMap is read from the saved object, so fileChange compares the stored old values with
		// the values just written.
		Map<String, Object> newMap = DynamicObjectUtil.dynamicObject2Map(fileIdDynamicObject);

		saveHis(oldMap, newMap);
		return result;
	}

	/**
	 * Copies every history property except id from oldMap by matching name; properties absent from
	 * oldMap become null. Any failure is only logged. By this point the file record is already
	 * saved, so a failed history write does not undo it.
	 */
	private void saveHis(Map<String, Object> oldMap, Map<String, Object> newMap) {
		if (fileChange(oldMap, newMap)) {
			try {
				DynamicObject hisObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_his");
				DataEntityPropertyCollection typeCollect = hisObject.getDataEntityType().getProperties();
				for (IDataEntityProperty property : typeCollect) {
					if ("id".equals(property.getName())) {
						continue;
					}
					hisObject.set(property.getName(), oldMap.get(property.getName()));
				}
				hisObject.set("operate_time", new Date());
				// This is the context installed in call, so the trace id and user are those of the
				// submitter.
				RequestContext context = RequestContext.get();
				hisObject.set("traceid", context.getTraceId());
				hisObject.set("creater", context.getUserId());
				SaveServiceHelper.save(new DynamicObject[] { hisObject });
			} catch (Exception e) {
				logger.info("保存发票文件历史报错");
			}
		}
	}

	/**
	 * These are the only fields whose change triggers a history row. xml_url and original_type are
	 * not compared.
	 */
	private static final String[] fields = new String[] { "ofd_url", "pdf_url", "image_url", "snapshot_url" };

	/**
	 * Returns true at the first of the compared URL fields that differs. It returns false when
	 * either map is null.
	 */
	private boolean fileChange(Map<String, Object> oldMap, Map<String, Object> newMap) {
		if (oldMap == null || newMap == null) {
			return false;
		}
		for (String field : fields) {
			if (!fieldEqual(oldMap, newMap, field)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * null and "" are treated as equal, and values are compared by toString, so a null old value
	 * against a new "" counts as unchanged.
	 */
	private boolean fieldEqual(Map<String, Object> oldMap, Map<String, Object> newMap, String field) {
		Object val1 = oldMap.get(field);
		Object val2 = newMap.get(field);
		if (val1 == null) {
			val1 = "";
		}
		if (val2 == null) {
			val2 = "";
		}
		return val1.toString().equals(val2.toString());
	}

	/**
	 * Sets original_type by priority: ofd_url gives "4", then pdf_url "1", image_url "2" and
	 * xml_url "9", and "2" when all are empty.
	 */
	private void setFileType(DynamicObject fileObject) {
		if (!StringUtils.isEmpty(fileObject.getString("ofd_url"))) {
			fileObject.set("original_type", "4");
		} else if (!StringUtils.isEmpty(fileObject.getString("pdf_url"))) {
			fileObject.set("original_type", "1");
		} else if (!StringUtils.isEmpty(fileObject.getString("image_url"))) {
			fileObject.set("original_type", "2");
		} else if (!StringUtils.isEmpty(fileObject.getString("xml_url"))) {
			fileObject.set("original_type", "9");
		} else {
			fileObject.set("original_type", "2");
		}
	}

	/**
	 * Empty or http URLs are returned as given. A stored path with '+' after its first character
	 * is read from the attachment service and re-uploaded under a random name in the invoice
	 * directory. The new path is returned, or null on any failure, which is logged. Other values
	 * pass through unchanged.
	 */
	private String replaceUrl(String url) {
		if (StringUtils.isEmpty(url) || url.startsWith("http")) {
			return url;
		}
		// indexOf > 0 ignores a '+' at position 0, so "+a" passes through unchanged.
		if (url.indexOf('+') > 0) {
			FileService service = FileServiceFactory.getAttachmentFileService();
			// The try-with-resources block closes the input stream after the upload or after a
			// failure.
			try (InputStream fileInputStream = service.getInputStream(url)) {
				String fileType = FileUtils.getFileType(url);
				// 生成文件在服务器的名称
				String fileName = UUID.randomUUIDZero() + "." + fileType;
				return FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("invoice") + fileName, fileName,
						fileInputStream);
			} catch (Exception e) {
				logger.info("文件重新上传失败:{}", url, e);
				// The null returned here reaches the callers, which test values with StringUtils
				// and so treat null as an empty URL.
				return null;
			}
		}
		return url;
	}

}
