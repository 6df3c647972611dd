/*
 * Lists the supported document types, each with a translatable title and the form method that
 * opens one document. The constant name is the code. All lookups go through find, which trims the
 * code and ignores case, and of and ofElseThrow differ only in what happens when nothing matches.
 * NULL is the fallback result for unknown codes, and no code ever matches it.
 */
package site.diteng.common.admin.other;

import java.util.Optional;

import cn.cerc.db.core.Lang;
import site.diteng.common.admin.other.exception.TBNotSupportException;

/**
 * 单别：单号的前缀即单别代码
 */
public enum TBType implements ITBConfig {
    /**
     * Titles are not unique (AA and AB share one, as do AH and DB), so a type is identified by its
     * code rather than by its title.
     */
    AR("收款单", "TFrmPaidAR.modify"),
    AP("付款单", "TFrmPaidAP.modify"),
    RA("应收增加单", "TFrmPaidRA.modify"),
    RB("应收减少单", "TFrmPaidRB.modify"),
    PA("应付增加单", "TFrmPaidPA.modify"),
    FY("费用单", "TFrmPaidFY.modify"),
    PB("应付减少单", "TFrmPaidPB.modify"),
    BM("转账单", "TFrmPaidBM.modify"),
    CR("应收对账单", "FrmTranCRBill.modify"),
    CP("应付对账单", "FrmTranCPBill.modify"),
    BE("零售单", "TFrmTranBE.modify"),
    AG("销售退货单", "TFrmTranAG.modify"),
    AC("会计凭证", "TFrmAccBook.modify"),
    BC("销售单", "TFrmTranBC.modify"),
    AI("零售退货单", "TFrmTranAI.modify"),
    VP("进项发票", "FrmTranCPInvoice.modify"),
    BG("进货退回单", "TFrmTranBG.modify"),
    AB("进货单", "TFrmTranAB.modify"),
    TC("运单", "TFrmTranTC.modify"),
    AU("物品入库单", "FrmChargeTranAU.modify"),
    GR("销售调整单", "FrmTranGR.modify"),
    BU("物品领用单", "FrmChargeTranBU.modify"),
    AE("盘点单", "TFrmTranAE.modify"),
    PZ("资产变动单", "FrmWareTranPZ.modify"),
    AL("拆装单", "TFrmTranAL.modify"),
    VR("销项发票", "FrmTranCRInvoice.modify"),
    FB("资产请购单", "FrmWareTranFB.modify"),
    BF("资产处置单", "FrmWareTranBF.modify"),
    OB("其他应收减少单", "TFrmPaidOB.modify"),
    OA("其他应收增加单", "TFrmPaidOA.modify"),
    ER("费用报销单", "FrmChargeReimbursed.modify"),
    EB("预收减少单", "TFrmPaidEB.modify"),
    EA("预收增加单", "TFrmPaidEA.modify"),
    DC("资产采购单", "FrmWareTranDC.modify"),
    OG("其他应付减少单", "TFrmPaidOG.modify"),
    OF("其他应付增加单", "TFrmPaidOF.modify"),
    ED("预付减少单", "TFrmPaidED.modify"),
    EC("预付增加单", "TFrmPaidEC.modify"),
    AT("物品还库单", "FrmChargeTranAT.modify"),
    AF("资产进库单", "TFrmTranAF.modify"),
    AD("商品进货单", "TFrmTranAD.modify"),
    FC("物品请购单", "FrmChargeTranFC.modify"),
    BL("物品报废单", "FrmChargeTranBL.modify"),
    BD("资产领用单", "FrmWareTranBD.modify"),
    RP("应收应付冲抵单", "FrmTranRP.modify"),
    PF("付款申请单", "FrmAPCashApply.modify"),
    FT("贸易成本", "TFrmTranFT.modify"),
    BA("领料单", "TFrmTranBA.modify"),
    AM("完工入库单", "TFrmTranAM.modify"),
    AJ("资产还库单", "FrmWareTranAJ.modify"),
    AO("其它入库单", "TFrmTranAO.modify"),
    RM("物品交接单", "FrmChargeTranRM.modify"),
    IV("发票", "TFrmTranIV.modify"),
    BO("其它出库单", "TFrmTranBO.modify"),
    AA("进货单", "TFrmTranAA.modify"),
    RF("收款申请单", "FrmARCashApply.modify"),
    BR("退料单", "TFrmTranBR.modify"),
    PR("应付应收冲抵单", "FrmTranPR.modify"),
    OD("销售订单", "TFrmTranOD.modify"),
    FD("生产成本", "TFrmTranFD.modify"),
    BI("订货单", "TFrmTranBI.modify"),
    AH("调拨单", "TFrmTranAH.modify"),
    EL("电子对账单", "TFrmTranEL.modify"),
    OP("生产日报", "TFrmTranOP.modify"),
    MK("制令单", "TFrmTranMK.modify"),
    LG("物流单", "TFrmTranLG.modify"),
    DA("采购订单", "TFrmTranDA.modify"),
    BY("报验单", "TFrmTranBY.modify"),
    BX("报销单", "TFrmTranBX.modify"),
    YD("预订单", "TFrmTranYD.modify"),
    TQ("提前结算单", "TFrmTranTQ.modify"),
    RN("退货通知单", "TFrmTranRN.modify"),
    QR("收款确认单", "TFrmTranQR.modify"),
    QP("付款确认单", "TFrmTranQP.modify"),
    QM("质检单", "TFrmTranQM.modify"),
    PWO("生产工单", "TFrmTranPWO.modify"),
    PN("采购询价单", "TFrmTranPN.modify"),
    OM("委外订单", "TFrmTranOM.modify"),
    KS("客诉单", "TFrmTranKS.modify"),
    GP("进货调整单", "FrmTranGP.modify"),
    EO("委外单", "TFrmTranEO.modify"),
    DB("调拨单", "TFrmTranDB.modify"),
    CV("车辆费用单", "TFrmTranCV.modify"),
    CN("合同", "TFrmTranCN.modify"),
    CA("现金单", "TFrmTranCA.modify"),
    RS("运输结算单", "TFrmTranRS.modify"),
    /**
     * NULL has an empty detail URL; find skips it, so the code "NULL" resolves to NULL through of
     * but throws in ofElseThrow.
     */
    NULL("未知单别", "");

    private final String title;
    private final String detailUrl;

    TBType(String title, String detailUrl) {
        this.title = title;
        this.detailUrl = detailUrl;
    }

    /**
     * @return 单别名称
     */
    @Override
    public String title() {
        // The stored title is the source text; Lang.as translates it on each call.
        return Lang.as(title);
    }

    /**
     * @return 查看单据的表单地址，调用者以参数 tbNo 传入单号
     */
    public String detailUrl() {
        // Returned as stored, without the document number; NULL yields an empty string.
        return detailUrl;
    }

    /**
     * @return 代码对应的单别，找不到时返回 NULL
     */
    public static TBType of(String code) {
        // Example: " bc " resolves to BC; null, blank or unknown codes yield NULL rather than an
        // exception.
        return find(code).orElse(NULL);
    }

    /**
     * @return 代码对应的单别，找不到时抛出 TBNotSupportException
     */
    public static TBType ofElseThrow(String code) throws TBNotSupportException {
        // The message shows the code as given, before trimming.
        return find(code).orElseThrow(
                () -> new TBNotSupportException(String.format(Lang.as("不支持的单别：%s"), code)));
    }

    private static Optional<TBType> find(String code) {
        // A null code matches nothing instead of failing on trim.
        if (code == null)
            return Optional.empty();
        String value = code.trim();
        // Linear scan over all constants; equalsIgnoreCase after trim lets both "ar" and " AR "
        // match AR.
        for (TBType item : values()) {
            if (item != NULL && item.name().equalsIgnoreCase(value))
                return Optional.of(item);
        }
        return Optional.empty();
    }

}
