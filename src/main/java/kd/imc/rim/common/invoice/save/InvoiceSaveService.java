/*
 * Copies recognised invoice JSON into DynamicObject records: setMainFieldValue fills the shared
 * rim_invoice fields, setInvoiceFieldValue the serial number, type and code of the type's own
 * record, and subclasses fill line rows through setInvoiceItemsValue. The protected helpers let a
 * subclass carry goods codes over from rows already saved, skip rows with no content and convert
 * values without throwing. The tenant number comes from the current request context rather than
 * from the JSON, so a context must be set before setMainFieldValue runs.
 */
package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

/** Fills an invoice of one type, and the main invoice record, from recognised invoice JSON. */
public abstract class InvoiceSaveService {

    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // Keys missing from the JSON set null, since fastjson getters return null for absent keys.
        dynamicObject.set("serial_no", invoiceJson.getString("serialNo"));
        dynamicObject.set("invoice_type", invoiceJson.getLong("invoiceType"));
        dynamicObject.set("invoice_code", invoiceJson.getString("invoiceCode"));
    }

    /** The main rim_invoice fields, the file state among them as FileSaveTask writes it into the JSON. */
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        dynamicObject.set("tenant_no", TenantUtils.getTenantNo());
        dynamicObject.set("serial_no", invoiceJson.getString("serialNo"));
        dynamicObject.set("invoice_type", invoiceJson.getLong("invoiceType"));
        dynamicObject.set("original_state", invoiceJson.getString("originalState"));
        dynamicObject.set("original_time", invoiceJson.getDate("originalTime"));
        dynamicObject.set("continuous_no", invoiceJson.getString("continuousNo"));
        dynamicObject.set("company_seal", invoiceJson.getString("companySeal"));
        dynamicObject.set("check_status", invoiceJson.getString("checkStatus"));
    }

    public abstract void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject);

    /** Goods name to goods code of the existing rows that have a code. */
    protected Map<String, String> getGoodsCodeMap(DynamicObjectCollection items) {
        // A later row with the same goods name overwrites an earlier one, and rows without a code
        // never enter; rows (A, C1), (A, C2), (B, "") give {A=C2}.
        Map<String, String> nameMap = new HashMap<>();
        for (DynamicObject item : items) {
            if (StringUtils.isNotEmpty(item.getString("goods_code"))) {
                nameMap.put(item.getString("goods_name"), item.getString("goods_code"));
            }
        }
        return nameMap;
    }

    /** The row's goodsCode, else the code that the same goods name had before. */
    protected void setGoodsCode(DynamicObject itemObject, Map<String, String> nameMap, JSONObject itemJson) {
        String goodsCode = itemJson.getString("goodsCode");
        // With the map {A=C2}, a row named A with an empty goodsCode gets C2; a name not in the
        // map gives null, which also clears goods_code.
        if (StringUtils.isEmpty(goodsCode)) {
            goodsCode = nameMap.get(itemJson.getString("goodsName"));
        }
        itemObject.set("goods_code", goodsCode);
    }

    /** True for a row that has no goods name, num, unit or unit price at all. */
    protected boolean ignoreGoodsName(String goodsName, BigDecimal num, String unit, BigDecimal unitPrice) {
        // All four must be empty for the row to be skipped; a row with only a unit price of 1.00
        // returns false and is kept.
        return StringUtils.isEmpty(goodsName) && num == null && StringUtils.isEmpty(unit) && unitPrice == null;
    }

    /** The value converted to type; null when missing or not convertible. */
    protected <T> T getObject(JSONObject json, String key, Class<T> type) {
        try {
            // Any conversion error, such as the text "abc" read as BigDecimal, is turned into null
            // instead of an exception; an absent key also gives null.
            return json.getObject(key, type);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
