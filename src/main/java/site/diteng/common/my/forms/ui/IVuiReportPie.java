package site.diteng.common.my.forms.ui;

import cn.cerc.mis.core.IVuiReport;

/**
 * Marks a report-card service whose output is drawn as a pie chart.
 */
public interface IVuiReportPie extends IVuiReport {
}
