/*
 * Tests how ElectricSaveService maps recognised invoice JSON onto rim_inv_electric and rim_invoice
 * objects. The objects are built fresh by newDynamicObject and never saved. item and invoice build
 * the JSON with fixed values: serialNo ES1, invoiceType 1, totalAmount 113 and num 1 for each
 * item. purchaseTicket maps one invoice and reads back its purchase_ticket flag. Property names
 * are checked against the entity metadata, so the service throws IllegalArgumentException if it
 * writes a field the entity does not define.
 */
package kd.imc.rim.common.invoice.save.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.junit.jupiter.api.Test;

class ElectricSaveServiceTest {
    /**
     * JUnit's default lifecycle creates a new test instance for each test method, so this service
     * is not shared between tests.
     */
    private final ElectricSaveService service = new ElectricSaveService();

    private static JSONObject item(String goodsName, String goodsCode, String taxRate) {
        JSONObject item = new JSONObject();
        item.put("goodsName", goodsName);
        item.put("goodsCode", goodsCode);
        item.put("taxRate", taxRate);
        item.put("num", "1");
        return item;
    }

    private static JSONObject invoice(String salerTaxNo, JSONObject... items) {
        JSONObject invoiceJson = new JSONObject();
        invoiceJson.put("serialNo", "ES1");
        invoiceJson.put("invoiceType", 1);
        invoiceJson.put("salerTaxNo", salerTaxNo);
        invoiceJson.put("totalAmount", "113");
        // The cast to Object[] makes asList return a List<Object>, which is the list type the
        // JSONArray constructor takes.
        invoiceJson.put("items", new JSONArray(java.util.Arrays.asList((Object[]) items)));
        return invoiceJson;
    }

    private static String purchaseTicket(JSONObject invoiceJson) {
        DynamicObject electric = BusinessDataServiceHelper.newDynamicObject("rim_inv_electric");
        // A new service is created here because this static helper cannot reach the instance
        // field.
        new ElectricSaveService().setInvoiceFieldValue(invoiceJson, electric);
        return electric.getString("purchase_ticket");
    }

    @Test
    void fillsElectricInvoiceAndItems() {
        // The middle item is an empty JSONObject, which the service is expected to skip, and Ink
        // has no goods code of its own.
        JSONObject invoiceJson = invoice("91440300MA5EXAMPLE", item("Pen", "3040101", "0.13"), new JSONObject(), item("Ink", null, "0.13"));
        invoiceJson.put("amount", "100");
        invoiceJson.put("taxAmount", "13");
        invoiceJson.put("totalAmount", "-113");
        DynamicObject electric = BusinessDataServiceHelper.newDynamicObject("rim_inv_electric");
        // This row already sits on the entry before mapping. Only two rows remain afterwards, so
        // the service is expected to replace existing rows, yet Ink's missing goods code must be
        // taken from this earlier row with the same goods name.
        DynamicObject earlier = ((DynamicObjectCollection) electric.get("items")).addNew();
        earlier.set("goods_name", "Ink");
        earlier.set("goods_code", "1090101");

        service.setInvoiceFieldValue(invoiceJson, electric);
        DynamicObjectCollection items = (DynamicObjectCollection) electric.get("items");
        assertEquals(2, items.size());
        // seq counts only the items kept: Ink is the third input but gets seq 2, so the skipped
        // empty item leaves no gap.
        assertEquals(2, items.get(1).get("seq"));
        assertEquals("1090101", items.get(1).getString("goods_code"));
        // BigDecimal.equals also compares scale, so a stored value of 100.00 would fail against
        // 100 here.
        assertEquals(new BigDecimal("100"), electric.getBigDecimal("invoice_amount"));
        assertEquals(new BigDecimal("13"), electric.getBigDecimal("total_tax_amount"));
        assertEquals("1", electric.getString("type"));
        assertEquals("Pen", electric.getString("main_goods_name"));
        assertEquals("ES1", electric.getString("serial_no"));
    }

    @Test
    void purchaseTicketNeedsZeroRateFarmGoodsAndPersonSeller() {
        // The two invoices differ only in salerTaxNo, so the flag depends on the seller. The first
        // number is the person seller named in the test, and with it the flag is 1; with the other
        // number it is 0.
        assertEquals("1", purchaseTicket(invoice("11010119900101123X", item("Rice", "1010101", "0"))));
        assertEquals("0", purchaseTicket(invoice("91440300MA5EXAMPLE", item("Rice", "1010101", "0"))));
    }

    @Test
    void setsMainFields() {
        // tenant_no is expected to come from the thread's current context. copyAndSet leaves this
        // context on the test thread after the test ends, and nothing here restores the previous
        // one.
        RequestContext.copyAndSet(new RequestContext("tenant_es", "user_es"));
        JSONObject invoiceJson = invoice("91440300MA5EXAMPLE", item("Pen", "3040101", "0.13"));
        invoiceJson.put("originalState", "1");
        invoiceJson.put("originalTime", "2026-12-01 10:00:00");
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        service.setMainFieldValue(invoiceJson, invoice);
        assertEquals("tenant_es", invoice.getString("tenant_no"));
        assertEquals("1", invoice.getString("original_state"));
        // The class must be exactly java.util.Date, so a String left unparsed, or a subclass such
        // as java.sql.Timestamp, fails.
        assertEquals(Date.class, invoice.get("original_time").getClass());
        assertEquals("Pen", invoice.getString("main_goods_name"));
    }
}
