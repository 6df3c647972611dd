/*
 * Keeps one copied ticket per user in that user's memory buffer, reads it back, and pastes it by
 * calling a named service. A ticket must be saved before copyTicket can succeed. Each save
 * replaces the earlier one.
 */
package site.diteng.common.pur.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;

import site.diteng.common.admin.services.cache.BufferType;

/**
 * 凭证复制：用户复制的票据存于其缓存（ticket），粘贴时由所给服务把来源单据的单身复制到目标单据
 */
public class TicketFactory {
    /**
     * save and load both open the buffer under this key, so they read and write the same entry for
     * each user.
     */
    private static final String Key = "CredentialTicket";

    /**
     * All members are static, so the class is never instantiated.
     */
    private TicketFactory() {
    }

    public static CredentialTicket create(String tb) {
        return new CredentialTicket(tb);
    }

    /** 当前用户复制的票据，没有时为 null */
    public static CredentialTicket load(IForm form) {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), Key)) {
            String tb = buff.getString("tb");
            // An empty tb means nothing has been copied yet, and the method returns null. The tbNo
            // value may still be empty when tb is set.
            if (Utils.isEmpty(tb))
                return null;
            CredentialTicket ticket = new CredentialTicket(tb);
            ticket.setTBNo(buff.getString("tbNo"));
            return ticket;
        }
    }

    /** 记下用户复制的票据 */
    public static void save(IForm form, CredentialTicket ticket) {
        // Overwrites both values, so only the most recent copy is kept.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, form.getUserCode(), Key)) {
            buff.setValue("tb", ticket.getTB());
            buff.setValue("tbNo", ticket.getTBNo());
        }
    }

    /** 把用户复制的票据贴到目标单据（服务 serviceId 接收 srcTB、srcTBNo、targetTB、targetTBNo） */
    public static void copyTicket(IForm form, String corpNo, String serviceId, String targetTB, String targetTBNo)
            throws DataValidateException {
        CredentialTicket ticket = load(form);
        if (ticket == null)
            throw new DataValidateException(Lang.as("没有复制的凭证，请先复制"));
        // The source comes from the saved ticket, and the target and CorpNo_ come from the
        // arguments.
        ServiceSign sign = new ServiceSign(serviceId).callLocal(form, DataRow.of("srcTB", ticket.getTB(), "srcTBNo",
                ticket.getTBNo(), "targetTB", targetTB, "targetTBNo", targetTBNo, "CorpNo_", corpNo));
        // load never clears the buffer, so the ticket is still saved after a paste, whether it
        // succeeds or fails.
        if (sign.isFail())
            throw new DataValidateException(sign.message());
    }
}
