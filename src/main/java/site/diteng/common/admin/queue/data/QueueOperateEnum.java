package site.diteng.common.admin.queue.data;

/**
 * What a queued document change does to what was made from the document.
 */
public enum QueueOperateEnum {
    创建, 作废;
}
