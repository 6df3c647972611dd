package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.IVuiReport;

/**
 * Marks a report-card service whose output is drawn as a bar chart.
 */
public interface IVuiReportBar extends IVuiReport {
}
