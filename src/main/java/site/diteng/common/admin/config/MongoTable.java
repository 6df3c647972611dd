/*
 * Collection names of the document store, one static getter each.
 */
package site.diteng.common.admin.config;

/**
 * 文档库（MongoQuery）中的集合名称
 */
public class MongoTable {

    /**
     * @return 客户料号用途资料
     */
    public static String getCusPart() {
        return "cus_part";
    }

}
