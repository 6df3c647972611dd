package site.diteng.common.my.entity;

/**
 * Kinds of saved report settings; name() is the stored key.
 */
public enum ReportTypeEnum {
    ReportAGYearAnalysis;
}
