/*
 * Exposes the @Data-marked fields of a document object, its own and any subclass's, as
 * name-to-value and name-to-description maps built by reflection on each call.
 * AccTransferModeExecute fills {field} placeholders from gatherFieldValues, so a template must use
 * a field's Java name.
 */
package site.diteng.common.accounting.queue.transfer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.FastDate;

/**
 * The values of one business document that a voucher template names as {field}: the common ones
 * here, the document's own in the subclass (each field marked with @Data).
 */
public class FunctionData {
    @Data(describe = "单据编号")
    private String tbNo;
    @Data(describe = "单据日期")
    private FastDate tbDate;
    @Data(describe = "摘要")
    private String subject;
    @Data(describe = "备注")
    private String remark;
    @Data(describe = "金额")
    private Double amount;
    @Data(describe = "单头金额")
    private Double amountHead;
    @Data(describe = "单身金额")
    private Double amountBody;
    @Data(describe = "对象代码")
    private String objCode;

    public FunctionData() {
    }

    /**
     * Collects marked fields from the topmost class below Object down to the runtime class, so
     * FunctionData's fields come first and a subclass's follow; unmarked fields are skipped.
     */
    private List<Field> dataFields() {
        List<Field> items = new ArrayList<>();
        List<Class<?>> classes = new ArrayList<>();
        // Each superclass is inserted at index 0, reversing the walk, so for a subclass S the list
        // ends as FunctionData, S.
        for (Class<?> clazz = getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass())
            classes.add(0, clazz);
        for (Class<?> clazz : classes) {
            for (Field field : clazz.getDeclaredFields()) {
                if (field.isAnnotationPresent(Data.class))
                    items.add(field);
            }
        }
        return items;
    }

    /**
     * Field name to its description, for the template editor.
     */
    public Map<String, String> gatherFieldDescriptions() {
        Map<String, String> items = new LinkedHashMap<>();
        for (Field field : dataFields())
            items.put(field.getName(), field.getAnnotation(Data.class).describe());
        return items;
    }

    /**
     * Field name to its value.
     */
    public Map<String, Object> gatherFieldValues() {
        // LinkedHashMap keeps field order. A subclass field with a base field's name replaces the
        // base value, but the key keeps its first position.
        Map<String, Object> items = new LinkedHashMap<>();
        for (Field field : dataFields()) {
            try {
                // Fields are private, so access is opened before reading. A null value stays null,
                // which amount reads as 0 and text as "".
                field.setAccessible(true);
                items.put(field.getName(), field.get(this));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        return items;
    }

    public String getTbNo() {
        return tbNo;
    }

    public void setTbNo(String tbNo) {
        this.tbNo = tbNo;
    }

    public FastDate getTbDate() {
        return tbDate;
    }

    public void setTbDate(FastDate tbDate) {
        this.tbDate = tbDate;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Double getAmount() {
        return amount;
    }

    public void setAmount(Double amount) {
        this.amount = amount;
    }

    public Double getAmountHead() {
        return amountHead;
    }

    public void setAmountHead(Double amountHead) {
        this.amountHead = amountHead;
    }

    public Double getAmountBody() {
        return amountBody;
    }

    public void setAmountBody(Double amountBody) {
        this.amountBody = amountBody;
    }

    public String getObjCode() {
        return objCode;
    }

    public void setObjCode(String objCode) {
        this.objCode = objCode;
    }
}
