/*
 * Maps an electronic invoice JSON onto a DynamicObject, extending the base save service.
 * setInvoiceFieldValue copies the buyer, seller and amount header fields, with fallbacks between
 * alternative JSON keys, and cuts the remark to 400 characters. It sets the red/blue type from the
 * sign of total_amount, then calls setInvoiceItemsValue to rebuild the item rows and the
 * purchase_ticket flag. setMainFieldValue touches only the main goods name and the remark.
 */
package kd.imc.rim.common.invoice.save.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;

public class ElectricSaveService extends InvoiceSaveService {

    @Override
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        super.setInvoiceFieldValue(invoiceJson, dynamicObject);
        dynamicObject.set("buyer_name", invoiceJson.getString("buyerName"));
        dynamicObject.set("buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
        dynamicObject.set("buyer_account", invoiceJson.getString("buyerAccount"));
        dynamicObject.set("buyer_address_phone", invoiceJson.getString("buyerAddressPhone"));
        // An empty invoiceAmount falls back to the "amount" key, and an empty totalTaxAmount below
        // falls back to "taxAmount".
        if(StringUtils.isNotEmpty(invoiceJson.getString("invoiceAmount"))) {
            dynamicObject.set("invoice_amount", invoiceJson.getBigDecimal("invoiceAmount"));
        }else {
            dynamicObject.set("invoice_amount", invoiceJson.getBigDecimal("amount"));
        }
        dynamicObject.set("invoice_date", invoiceJson.getDate("invoiceDate"));
        dynamicObject.set("invoice_no", invoiceJson.getString("invoiceNo"));
        dynamicObject.set("invoice_status", invoiceJson.getString("invoiceStatus"));
        dynamicObject.set("drawer", invoiceJson.getString("drawer"));
        dynamicObject.set("proxy_mark", invoiceJson.getString("proxyMark"));
        String remark = invoiceJson.getString("remark");
        // Remarks over 400 characters are cut to their first 400; a 450-character remark is stored
        // as 400 characters.
        if (StringUtils.isNotEmpty(remark) && remark.length() > 400) {
            dynamicObject.set("remark", invoiceJson.getString("remark").substring(0, 400));
        } else {
            dynamicObject.set("remark", invoiceJson.getString("remark"));
        }

        dynamicObject.set("saler_name", invoiceJson.getString("salerName"));
        dynamicObject.set("saler_tax_no", invoiceJson.getString("salerTaxNo"));
        dynamicObject.set("saler_account", invoiceJson.getString("salerAccount"));
        dynamicObject.set("saler_address_phone", invoiceJson.getString("salerAddressPhone"));
        // Stored from a string, then read back below as a BigDecimal to decide the invoice type.
        dynamicObject.set("total_amount", invoiceJson.getString("totalAmount"));
        if(StringUtils.isNotEmpty(invoiceJson.getString("totalTaxAmount"))) {
            dynamicObject.set("total_tax_amount", invoiceJson.getBigDecimal("totalTaxAmount"));
        }else {
            dynamicObject.set("total_tax_amount", invoiceJson.getBigDecimal("taxAmount"));
        }
        dynamicObject.set("type", invoiceJson.getString("type"));
        //通过合计金额判断是蓝票还是红票
        BigDecimal total = dynamicObject.getBigDecimal("total_amount");
        // A zero or positive total gives "0" (blue), and a negative or null total gives "1" (red).
        // So -100.00 gives "1", and a missing total also gives "1".
        if(total != null && total.compareTo(BigDecimal.ZERO) >= 0) {
            dynamicObject.set("type", "0");//蓝票
        }else{
            dynamicObject.set("type", "1");//红票
        }
        setInvoiceItemsValue(invoiceJson, dynamicObject);
    }

    @Override
    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // validMap carries the seller's tax number and name under the buyer_ keys and is passed to
        // VerifyUtil.isPersonInvoice for each row.
        boolean isPurchaseTicket = false;//采购用票
        Map<String, Object> validMap = Maps.newHashMap();
        Long invoiceType = invoiceJson.getLong("invoiceType");
        validMap.put("invoice_type",invoiceType);
        validMap.put("buyer_tax_no",invoiceJson.getString("salerTaxNo"));
        validMap.put("buyer_name",invoiceJson.getString("salerName"));
        JSONArray items = invoiceJson.getJSONArray("items");
        // Without an items array, the existing rows and purchase_ticket are left as they were.
        if (items != null) {
            DynamicObjectCollection collection = (DynamicObjectCollection) dynamicObject.get("items");
            // The map is built before clear() empties the collection, so setGoodsCode can still
            // draw on the old rows.
            Map<String, String> nameMap = getGoodsCodeMap(collection);
            collection.clear();
            for(int i = 0; i < items.size(); i++){
                JSONObject itemJson = items.getJSONObject(i);
                //忽略红线字段变更行数据
                boolean ignoreFlag = ignoreGoodsName(itemJson.getString("goodsName"),getObject(itemJson,"num", BigDecimal.class),itemJson.getString("unit"),getObject(itemJson,"unitPrice", BigDecimal.class));
                // Rows flagged by ignoreGoodsName are dropped only when the invoice has more than
                // one row. seq keeps the JSON index, so skipping index 1 of 3 leaves seq 0 and 2.
                // If index 0 is skipped, main_goods_name is not set here.
                if(ignoreFlag && items.size() > 1 ) {
                    continue;
                }
                if(i == 0){
                    dynamicObject.set("main_goods_name", itemJson.getString("goodsName"));
                }
                DynamicObject itemObject = collection.addNew();
                itemObject.set("detail_amount", BigDecimalUtil.transDecimal(itemJson.get("detailAmount")));
                itemObject.set("discount_type", itemJson.getString("discountType"));
                setGoodsCode(itemObject, nameMap, itemJson);
                itemObject.set("seq", i);
                itemObject.set("goods_name", itemJson.getString("goodsName"));
                itemObject.set("num", BigDecimalUtil.transDecimal(itemJson.get("num")));
                //优惠政策标识
                itemObject.set("preferential_policy", itemJson.getString("preferentialPolicy"));
                itemObject.set("spec_model", itemJson.getString("specModel"));
                // Parse failures are swallowed; if taxAmount throws, tax_rate is not set for that
                // row either.
                try {
                    itemObject.set("tax_amount", itemJson.getBigDecimal("taxAmount"));
                    itemObject.set("tax_rate", itemJson.getBigDecimal("taxRate"));
                } catch (Exception e) { }
                itemObject.set("unit", itemJson.getString("unit"));
                String unitPrice = itemJson.getString("unitPrice");
                // Strings longer than 11 characters are cut before conversion, so "12.3456789012"
                // becomes "12.34567890".
                if (StringUtils.isNotEmpty(unitPrice) && unitPrice.length() > 11) {
                    //截取前 11 个字符
                    itemObject.set("unit_price", BigDecimalUtil.transDecimal(unitPrice.substring(0, 11)));
                } else {
                    itemObject.set("unit_price", BigDecimalUtil.transDecimal(itemJson.get("unitPrice")));
                }
                itemObject.set("zerotaxrate_flag", itemJson.getString("zeroTaxRateFlag"));
                //版本号
                itemObject.set("version_no", itemJson.getString("versionNo"));

                //判断是否采购用票
                if(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
                    String goodsCode = itemObject.getString("goods_code");
                    boolean goodCodeCheck;
                    if(StringUtils.isEmpty(goodsCode)){
                        goodCodeCheck = true;
                    }else{
                        // An empty goods code counts as not starting with "101".
                        goodCodeCheck = !goodsCode.startsWith("101");
                    }
                    BigDecimal taxRate =  BigDecimalUtil.transDecimal(itemJson.getString("taxRate"));
                    boolean nonZeroRate = BigDecimal.ZERO.compareTo(taxRate) != 0;
                    boolean notPersonInvoice = !VerifyUtil.isPersonInvoice(validMap);
                    // A row marks the invoice as a purchase ticket when its tax rate is zero, its
                    // goods code starts with "101", and isPersonInvoice is true. Once any row
                    // matches, the flag stays true.
                    if(!nonZeroRate && !goodCodeCheck && !notPersonInvoice){
                        isPurchaseTicket = true;
                    }
                }
            }
            //采购用票
            dynamicObject.set("purchase_ticket", isPurchaseTicket ? "1" : "0");
        }
    }

    @Override
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // Takes the first JSON item's goods name without the skip rule used in
        // setInvoiceItemsValue. The remark follows the same 400-character cut.
        super.setMainFieldValue(invoiceJson, dynamicObject);
        JSONArray items = invoiceJson.getJSONArray("items");
        if (!CollectionUtils.isEmpty(items)) {
            JSONObject itemJson = items.getJSONObject(0);
            dynamicObject.set("main_goods_name", itemJson.getString("goodsName"));
        }
        String remark = invoiceJson.getString("remark");
        if (StringUtils.isNotEmpty(remark) && remark.length() > 400) {
            dynamicObject.set("remark", invoiceJson.getString("remark").substring(0, 400));
        } else {
            dynamicObject.set("remark", invoiceJson.getString("remark"));
        }
    }
}
