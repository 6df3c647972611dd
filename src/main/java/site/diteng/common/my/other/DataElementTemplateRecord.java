package site.diteng.common.my.other;

/**
 * One line of a data element's narrative, with its indent level (0 = top).
 */
public record DataElementTemplateRecord(String text, int level) {

}
