package site.diteng.common.accounting.utils;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;

import java.util.Optional;

import site.diteng.common.accounting.entity.AcSourceDataEntity;
import site.diteng.common.admin.other.TBType;

/**
 * Helpers of the finance pages and services.
 */
public class FinanceTools {

    /**
     * The document waiting in (or gone through) the voucher source table.
     */
    public static Optional<AcSourceDataEntity> getAcSourceData(IHandle handle, String sourceClass, String tbNo) {
        EntityOne<AcSourceDataEntity> entity = EntityOne.open(handle, AcSourceDataEntity.class, sourceClass, tbNo);
        return entity.isPresent() ? Optional.of(entity.get()) : Optional.empty();
    }

    /**
     * Link to the page of a document, its type read from the first two letters of its number; the
     * line number, when given, follows the number. Plain text for a type without page.
     */
    public static String getTBNoLink(String tbNo, String it) {
        if (Utils.isEmpty(tbNo))
            return "";
        String text = Utils.isEmpty(it) ? escape(tbNo) : escape(tbNo) + "-" + escape(it);
        TBType tb = TBType.of(tbNo.length() >= 2 ? tbNo.substring(0, 2) : tbNo);
        if (tb == null || Utils.isEmpty(tb.detailUrl()))
            return text;
        return String.format("<a href=\"%s?tbNo=%s\" target=\"_blank\">%s</a>", tb.detailUrl(), escape(tbNo), text);
    }

    /**
     * Indentation of a tree level, in full-width spaces.
     */
    public static String copyBlankSpace(int level) {
        return level > 0 ? "\u3000".repeat(level) : "";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
