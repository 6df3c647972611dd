package site.diteng.common.admin.report;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.SystemBuffer;
import cn.cerc.mis.other.MemoryBuffer;

import java.io.IOException;
import java.util.Optional;

import org.springframework.context.ApplicationContext;

import com.itextpdf.text.DocumentException;

import jakarta.servlet.http.HttpServletResponse;

/**
 * A printout of the print hub, one bean a report class (getRptClass, the printClassName the print
 * actions hand over): it reads the data to print (getPrintData, from the hub's parameters such as
 * TBNo_) and export writes it as a PDF (head fields, then the lines).
 */
public interface IRemotePrinter {

    DataSet getPrintData(IHandle handle, DataRow head) throws DataException, ServiceExecuteException;

    /** The report class, as the print actions name it (e.g. TRptTranCP). */
    String getRptClass();

    /** Title of the printout. */
    String getRptName();

    /** The search the user kept under the export key of the parameters (exportKey), to print again. */
    default DataSet exportData(IHandle handle, DataRow head) {
        try (MemoryBuffer buff = new MemoryBuffer(SystemBuffer.User.ExportKey, handle.getUserCode(),
                head.getString("exportKey"))) {
            return new DataSet().setJson(buff.getString("data"));
        }
    }

    /** Table of the printed documents, when their prints are counted. */
    default String getTable() {
        return "";
    }

    /**
     * Writes the printout of the data of the parameters to the response as a PDF; a document whose
     * prints are counted gets one more.
     */
    default void export(IHandle handle, DataRow head, HttpServletResponse response)
            throws DataException, ServiceExecuteException, DocumentException, IOException {
        DataSet dataSet = getPrintData(handle, head);
        new RemotePrintReport(response, getRptName(), getRptClass()).export(dataSet);
        if (this instanceof UpdateReportPrintTimes counter && head.hasValue("TBNo_"))
            counter.updatePrintTimes(handle, head.getString("TBNo_"));
    }

    /**
     * The printer of a report class.
     */
    static Optional<IRemotePrinter> find(String rptClass) {
        ApplicationContext context = SpringBean.context();
        if (context == null || Utils.isEmpty(rptClass))
            return Optional.empty();
        for (IRemotePrinter item : context.getBeansOfType(IRemotePrinter.class).values()) {
            if (rptClass.equals(item.getRptClass()))
                return Optional.of(item);
        }
        return Optional.empty();
    }
}
