/*
 * Gathers the finance service signs, one nested class per service name, each holding ServiceSign
 * constants whose key is the class name, a dot and the field name, so SvrArBill.settleAccounts
 * carries "SvrArBill.settleAccounts". The key is a literal: renaming a field leaves it unchanged,
 * and editing the literal changes the name sent, so both must change together to keep the pattern.
 * Nested classes and their fields are listed in ASCII order, capitals first, so SvrAPCashApply
 * precedes SvrAcBankInit and Search precedes getAccMaximum. The constants carry no state and are
 * made once, when their nested class is first used.
 */
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

public class FinanceServices {
    /**
     * Ten signs; SvrARCashApply below mirrors this class with CR, RF and AR in place of CP, PF and
     * AP (importCP against importCR, sourcePFToAP against sourceRFToAR). Only this class has
     * updateFlowH_B, and only the AR class has createARList, createRF and updateStatusAll, so code
     * that switches between the two cannot assume the same field set.
     */
    public static class SvrAPCashApply {
        public static final ServiceSign deleteBody = new ServiceSign("SvrAPCashApply.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrAPCashApply.download");
        public static final ServiceSign importCP = new ServiceSign("SvrAPCashApply.importCP");
        public static final ServiceSign save = new ServiceSign("SvrAPCashApply.save");
        public static final ServiceSign search = new ServiceSign("SvrAPCashApply.search");
        public static final ServiceSign searchPFCanToAP = new ServiceSign("SvrAPCashApply.searchPFCanToAP");
        public static final ServiceSign selectSourceToAP = new ServiceSign("SvrAPCashApply.selectSourceToAP");
        public static final ServiceSign sourcePFToAP = new ServiceSign("SvrAPCashApply.sourcePFToAP");
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrAPCashApply.updateFlowH_B");
        public static final ServiceSign updateStatus = new ServiceSign("SvrAPCashApply.updateStatus");
    }

    /**
     * A class with a single sign still follows the pattern, so
     * FinanceServices.SvrARAPManage.searchARAPData carries "SvrARAPManage.searchARAPData"; another
     * call of this service would be a new field here, not a new class.
     */
    public static class SvrARAPManage {
        public static final ServiceSign searchARAPData = new ServiceSign("SvrARAPManage.searchARAPData");
    }

    /**
     * Twelve signs; deleteBody, download, save, search and updateStatus share field names with
     * SvrAPCashApply, but each key starts with its own class name, so SvrARCashApply.save and
     * SvrAPCashApply.save carry different keys.
     */
    public static class SvrARCashApply {
        public static final ServiceSign createARList = new ServiceSign("SvrARCashApply.createARList");
        public static final ServiceSign createRF = new ServiceSign("SvrARCashApply.createRF");
        public static final ServiceSign deleteBody = new ServiceSign("SvrARCashApply.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrARCashApply.download");
        public static final ServiceSign importCR = new ServiceSign("SvrARCashApply.importCR");
        public static final ServiceSign save = new ServiceSign("SvrARCashApply.save");
        public static final ServiceSign search = new ServiceSign("SvrARCashApply.search");
        public static final ServiceSign searchRFCanToAR = new ServiceSign("SvrARCashApply.searchRFCanToAR");
        public static final ServiceSign selectSourceToAR = new ServiceSign("SvrARCashApply.selectSourceToAR");
        public static final ServiceSign sourceRFToAR = new ServiceSign("SvrARCashApply.sourceRFToAR");
        public static final ServiceSign updateStatus = new ServiceSign("SvrARCashApply.updateStatus");
        public static final ServiceSign updateStatusAll = new ServiceSign("SvrARCashApply.updateStatusAll");
    }

    /**
     * SvrAcBankInit, SvrAcCpPerInit and SvrAcCrInit all expose delete, search and takeEffect, but
     * their add calls differ: append here and in SvrAcCpPerInit, appendAcCusInit in SvrAcCrInit,
     * and only SvrAcCpPerInit has importInit. Pick fields per class rather than by analogy.
     */
    public static class SvrAcBankInit {
        public static final ServiceSign append = new ServiceSign("SvrAcBankInit.append");
        public static final ServiceSign delete = new ServiceSign("SvrAcBankInit.delete");
        public static final ServiceSign search = new ServiceSign("SvrAcBankInit.search");
        public static final ServiceSign takeEffect = new ServiceSign("SvrAcBankInit.takeEffect");
    }

    public static class SvrAcBusiness {
        public static final ServiceSign modify = new ServiceSign("SvrAcBusiness.modify");
        public static final ServiceSign search = new ServiceSign("SvrAcBusiness.search");
    }

    public static class SvrAcCpPerInit {
        public static final ServiceSign append = new ServiceSign("SvrAcCpPerInit.append");
        public static final ServiceSign delete = new ServiceSign("SvrAcCpPerInit.delete");
        public static final ServiceSign importInit = new ServiceSign("SvrAcCpPerInit.importInit");
        public static final ServiceSign search = new ServiceSign("SvrAcCpPerInit.search");
        public static final ServiceSign takeEffect = new ServiceSign("SvrAcCpPerInit.takeEffect");
    }

    public static class SvrAcCrInit {
        public static final ServiceSign appendAcCusInit = new ServiceSign("SvrAcCrInit.appendAcCusInit");
        public static final ServiceSign delete = new ServiceSign("SvrAcCrInit.delete");
        public static final ServiceSign search = new ServiceSign("SvrAcCrInit.search");
        public static final ServiceSign takeEffect = new ServiceSign("SvrAcCrInit.takeEffect");
    }

    /**
     * Field names here repeat the class words (appendAcGeneralInit, deleteAllAcGeneralInit), and
     * the repetition is part of the key, e.g. "SvrAcGeneralInit.downloadAcGeneralInit"; shortening
     * the literal to "SvrAcGeneralInit.download" would send a different name. Three of the nine
     * signs share the export prefix.
     */
    public static class SvrAcGeneralInit {
        public static final ServiceSign appendAcGeneralInit = new ServiceSign("SvrAcGeneralInit.appendAcGeneralInit");
        public static final ServiceSign deleteAcGeneralInit = new ServiceSign("SvrAcGeneralInit.deleteAcGeneralInit");
        public static final ServiceSign deleteAllAcGeneralInit = new ServiceSign("SvrAcGeneralInit.deleteAllAcGeneralInit");
        public static final ServiceSign downloadAcGeneralInit = new ServiceSign("SvrAcGeneralInit.downloadAcGeneralInit");
        public static final ServiceSign exportAppend = new ServiceSign("SvrAcGeneralInit.exportAppend");
        public static final ServiceSign exportData = new ServiceSign("SvrAcGeneralInit.exportData");
        public static final ServiceSign exportDownload = new ServiceSign("SvrAcGeneralInit.exportDownload");
        public static final ServiceSign generalSave = new ServiceSign("SvrAcGeneralInit.generalSave");
        public static final ServiceSign stockImport = new ServiceSign("SvrAcGeneralInit.stockImport");
    }

    /**
     * The set append, delete, modify, search recurs in SvrProcStandardCost; SvrCostAdjust adds
     * download, SvrStockPartAdjust adds searchMK, and SvrWareClassRecord has append, download,
     * modify and search with no delete.
     */
    public static class SvrAcReceivableOffset {
        public static final ServiceSign append = new ServiceSign("SvrAcReceivableOffset.append");
        public static final ServiceSign delete = new ServiceSign("SvrAcReceivableOffset.delete");
        public static final ServiceSign modify = new ServiceSign("SvrAcReceivableOffset.modify");
        public static final ServiceSign search = new ServiceSign("SvrAcReceivableOffset.search");
    }

    /**
     * The class name and its keys keep the spelling Suceesion, as does
     * SvrPresetFactor.suceesionAppend; since the key is literal text, a new sign for this service
     * must copy that spelling exactly, e.g. "SvrAcSuceesion.downloadPresetClass".
     */
    public static class SvrAcSuceesion {
        public static final ServiceSign append = new ServiceSign("SvrAcSuceesion.append");
        public static final ServiceSign delete = new ServiceSign("SvrAcSuceesion.delete");
        public static final ServiceSign downloadClass = new ServiceSign("SvrAcSuceesion.downloadClass");
        public static final ServiceSign downloadPresetClass = new ServiceSign("SvrAcSuceesion.downloadPresetClass");
        public static final ServiceSign search = new ServiceSign("SvrAcSuceesion.search");
    }

    /**
     * Declares only search; the same single-search shape appears in SvrBalanceSheet,
     * SvrCapitalBankJournal, SvrGeneralIedger, SvrItemBookAll, SvrObjBookAll, SvrProfitStatement,
     * SvrSubsidiaryLedger and several others.
     */
    public static class SvrAccBookAll {
        public static final ServiceSign search = new ServiceSign("SvrAccBookAll.search");
    }

    /**
     * Three add variants share the append prefix (append, appendAll, appendFill); in ASCII order
     * they sort before modify and search, which is where a further append variant belongs.
     */
    public static class SvrAccountingObj {
        public static final ServiceSign append = new ServiceSign("SvrAccountingObj.append");
        public static final ServiceSign appendAll = new ServiceSign("SvrAccountingObj.appendAll");
        public static final ServiceSign appendFill = new ServiceSign("SvrAccountingObj.appendFill");
        public static final ServiceSign modify = new ServiceSign("SvrAccountingObj.modify");
        public static final ServiceSign search = new ServiceSign("SvrAccountingObj.search");
    }

    /**
     * append, modify and search with no download or delete; SvrProfitStatementMaintain has the
     * same three plus importNewTwo.
     */
    public static class SvrActualCost {
        public static final ServiceSign append = new ServiceSign("SvrActualCost.append");
        public static final ServiceSign modify = new ServiceSign("SvrActualCost.modify");
        public static final ServiceSign search = new ServiceSign("SvrActualCost.search");
    }

    /**
     * One class holds both selectCP and selectCR, so unlike the split AP and AR classes, the CP or
     * CR choice here is made by field, not by nested class; deleteBody, download, save, search and
     * updateStatus complete a set of seven.
     */
    public static class SvrArApOffset {
        public static final ServiceSign deleteBody = new ServiceSign("SvrArApOffset.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrArApOffset.download");
        public static final ServiceSign save = new ServiceSign("SvrArApOffset.save");
        public static final ServiceSign search = new ServiceSign("SvrArApOffset.search");
        public static final ServiceSign selectCP = new ServiceSign("SvrArApOffset.selectCP");
        public static final ServiceSign selectCR = new ServiceSign("SvrArApOffset.selectCR");
        public static final ServiceSign updateStatus = new ServiceSign("SvrArApOffset.updateStatus");
    }

    /**
     * createAccBook also exists on SvrWareInfo; the two keys differ only in prefix,
     * "SvrArBill.createAccBook" against "SvrWareInfo.createAccBook". createAP sorts before
     * createAccBook because 'P' precedes 'c' in ASCII.
     */
    public static class SvrArBill {
        public static final ServiceSign append = new ServiceSign("SvrArBill.append");
        public static final ServiceSign createAP = new ServiceSign("SvrArBill.createAP");
        public static final ServiceSign createAccBook = new ServiceSign("SvrArBill.createAccBook");
        public static final ServiceSign delete = new ServiceSign("SvrArBill.delete");
        public static final ServiceSign exportAppend = new ServiceSign("SvrArBill.exportAppend");
        public static final ServiceSign modify = new ServiceSign("SvrArBill.modify");
        public static final ServiceSign search = new ServiceSign("SvrArBill.search");
        public static final ServiceSign settleAccounts = new ServiceSign("SvrArBill.settleAccounts");
    }

    /**
     * reload is declared in no other class of this file; the rest is the append, modify and search
     * trio.
     */
    public static class SvrAssetsFormula {
        public static final ServiceSign append = new ServiceSign("SvrAssetsFormula.append");
        public static final ServiceSign modify = new ServiceSign("SvrAssetsFormula.modify");
        public static final ServiceSign reload = new ServiceSign("SvrAssetsFormula.reload");
        public static final ServiceSign search = new ServiceSign("SvrAssetsFormula.search");
    }

    public static class SvrBalanceSheet {
        public static final ServiceSign search = new ServiceSign("SvrBalanceSheet.search");
    }

    /**
     * SvrBankAdjust, SvrBmChange, SvrCpChange and SvrCrChange each carry exactly the six signs
     * change, deleteBody, download, save, search and updateStatus, so code that handles all four
     * can pick the nested class and keep the field name, e.g. SvrCpChange.save carries
     * "SvrCpChange.save".
     */
    public static class SvrBankAdjust {
        public static final ServiceSign change = new ServiceSign("SvrBankAdjust.change");
        public static final ServiceSign deleteBody = new ServiceSign("SvrBankAdjust.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrBankAdjust.download");
        public static final ServiceSign save = new ServiceSign("SvrBankAdjust.save");
        public static final ServiceSign search = new ServiceSign("SvrBankAdjust.search");
        public static final ServiceSign updateStatus = new ServiceSign("SvrBankAdjust.updateStatus");
    }

    public static class SvrBankApiLogs {
        public static final ServiceSign append = new ServiceSign("SvrBankApiLogs.append");
    }

    /**
     * ApprovalDA starts with a capital, so in ASCII order it sits before append, and its key keeps
     * that case: "SvrBankExchangeAdjust.ApprovalDA".
     */
    public static class SvrBankExchangeAdjust {
        public static final ServiceSign ApprovalDA = new ServiceSign("SvrBankExchangeAdjust.ApprovalDA");
        public static final ServiceSign append = new ServiceSign("SvrBankExchangeAdjust.append");
        public static final ServiceSign delete = new ServiceSign("SvrBankExchangeAdjust.delete");
        public static final ServiceSign modify = new ServiceSign("SvrBankExchangeAdjust.modify");
        public static final ServiceSign search = new ServiceSign("SvrBankExchangeAdjust.search");
    }

    public static class SvrBmChange {
        public static final ServiceSign change = new ServiceSign("SvrBmChange.change");
        public static final ServiceSign deleteBody = new ServiceSign("SvrBmChange.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrBmChange.download");
        public static final ServiceSign save = new ServiceSign("SvrBmChange.save");
        public static final ServiceSign search = new ServiceSign("SvrBmChange.search");
        public static final ServiceSign updateStatus = new ServiceSign("SvrBmChange.updateStatus");
    }

    /**
     * SvrCPInvoiceApply and SvrCRInvoiceApply share download, search, updateApplyStatus and
     * updateStatus; their create signs differ, createByCP here and createIFByCP there, and both
     * name CP, so the CR class has no createByCR.
     */
    public static class SvrCPInvoiceApply {
        public static final ServiceSign createByCP = new ServiceSign("SvrCPInvoiceApply.createByCP");
        public static final ServiceSign download = new ServiceSign("SvrCPInvoiceApply.download");
        public static final ServiceSign search = new ServiceSign("SvrCPInvoiceApply.search");
        public static final ServiceSign updateApplyStatus = new ServiceSign("SvrCPInvoiceApply.updateApplyStatus");
        public static final ServiceSign updateStatus = new ServiceSign("SvrCPInvoiceApply.updateStatus");
    }

    public static class SvrCRInvoiceApply {
        public static final ServiceSign createIFByCP = new ServiceSign("SvrCRInvoiceApply.createIFByCP");
        public static final ServiceSign download = new ServiceSign("SvrCRInvoiceApply.download");
        public static final ServiceSign search = new ServiceSign("SvrCRInvoiceApply.search");
        public static final ServiceSign updateApplyStatus = new ServiceSign("SvrCRInvoiceApply.updateApplyStatus");
        public static final ServiceSign updateStatus = new ServiceSign("SvrCRInvoiceApply.updateStatus");
    }

    public static class SvrCapitalBankJournal {
        public static final ServiceSign search = new ServiceSign("SvrCapitalBankJournal.search");
    }

    /**
     * Adds getAccType to search; SvrCapitalBankJournal just above has search alone, so the two
     * journal classes do not match field for field.
     */
    public static class SvrCashBankJournal {
        public static final ServiceSign getAccType = new ServiceSign("SvrCashBankJournal.getAccType");
        public static final ServiceSign search = new ServiceSign("SvrCashBankJournal.search");
    }

    /**
     * queryDetails uses a query prefix rather than the get or search prefixes used for detail
     * reads elsewhere, so a search of this file for get*Detail will not find it.
     */
    public static class SvrCashBookAll {
        public static final ServiceSign queryDetails = new ServiceSign("SvrCashBookAll.queryDetails");
        public static final ServiceSign search = new ServiceSign("SvrCashBookAll.search");
    }

    /**
     * collectBranch and importNew sort between append and modify; importNew resembles
     * SvrProfitStatementMaintain.importNewTwo, but the two keys are unrelated literals.
     */
    public static class SvrCashFlow {
        public static final ServiceSign append = new ServiceSign("SvrCashFlow.append");
        public static final ServiceSign collectBranch = new ServiceSign("SvrCashFlow.collectBranch");
        public static final ServiceSign importNew = new ServiceSign("SvrCashFlow.importNew");
        public static final ServiceSign modify = new ServiceSign("SvrCashFlow.modify");
        public static final ServiceSign search = new ServiceSign("SvrCashFlow.search");
    }

    public static class SvrCashFlowAmount {
        public static final ServiceSign search = new ServiceSign("SvrCashFlowAmount.search");
    }

    /**
     * Declares only change, the field name also used by the six-sign adjust and change classes,
     * yet its key "SvrChangeAll.change" is separate from "SvrCpChange.change".
     */
    public static class SvrChangeAll {
        public static final ServiceSign change = new ServiceSign("SvrChangeAll.change");
    }

    /**
     * chargeAlcategory keeps a lower-case 'c' after Al in both the field and the key
     * "SvrChargeCamera.chargeAlcategory"; copy that spelling when calling it.
     */
    public static class SvrChargeCamera {
        public static final ServiceSign append = new ServiceSign("SvrChargeCamera.append");
        public static final ServiceSign chargeAlcategory = new ServiceSign("SvrChargeCamera.chargeAlcategory");
        public static final ServiceSign delete = new ServiceSign("SvrChargeCamera.delete");
        public static final ServiceSign search = new ServiceSign("SvrChargeCamera.search");
    }

    /**
     * getClassName also exists in SvrWareClass, and "SvrChargeClass.getClassName" and
     * "SvrWareClass.getClassName" are different keys, so choose by nested class. searchByFC is the
     * only By-suffixed search in this file.
     */
    public static class SvrChargeClass {
        public static final ServiceSign getClassName = new ServiceSign("SvrChargeClass.getClassName");
        public static final ServiceSign search = new ServiceSign("SvrChargeClass.search");
        public static final ServiceSign searchByFC = new ServiceSign("SvrChargeClass.searchByFC");
    }

    public static class SvrChargeImageManage {
        public static final ServiceSign search = new ServiceSign("SvrChargeImageManage.search");
    }

    /**
     * Like SvrChargeImageManage above, this class carries only search; InOut sorts before Info
     * because 'O' precedes 'f' in ASCII.
     */
    public static class SvrChargeInOut {
        public static final ServiceSign search = new ServiceSign("SvrChargeInOut.search");
    }

    /**
     * Three signs share the InitCost suffix (exportInitCost, saveInitCost, searchInitCost) beside
     * search, searchHistory and searchReport; the suffix is part of the key, so
     * "SvrChargeInfo.search" and "SvrChargeInfo.searchInitCost" are separate calls.
     */
    public static class SvrChargeInfo {
        public static final ServiceSign exportInitCost = new ServiceSign("SvrChargeInfo.exportInitCost");
        public static final ServiceSign saveInitCost = new ServiceSign("SvrChargeInfo.saveInitCost");
        public static final ServiceSign search = new ServiceSign("SvrChargeInfo.search");
        public static final ServiceSign searchHistory = new ServiceSign("SvrChargeInfo.searchHistory");
        public static final ServiceSign searchInitCost = new ServiceSign("SvrChargeInfo.searchInitCost");
        public static final ServiceSign searchReport = new ServiceSign("SvrChargeInfo.searchReport");
    }

    /**
     * clearImportData pairs with append and search; SvrWareCheck has the parallel clearCheckData,
     * and neither class declares a delete sign.
     */
    public static class SvrChargeInventory {
        public static final ServiceSign append = new ServiceSign("SvrChargeInventory.append");
        public static final ServiceSign clearImportData = new ServiceSign("SvrChargeInventory.clearImportData");
        public static final ServiceSign search = new ServiceSign("SvrChargeInventory.search");
    }

    /**
     * Thirteen signs, with body-level variants of most header calls (append/appendBody,
     * download/downloadBody, modify/modifyBody) plus appendBodyCamera and deleteBody. It holds
     * both updateFlowH_B and update_status, which sort in that order because 'F' precedes '_'.
     */
    public static class SvrChargeReimbursed {
        public static final ServiceSign append = new ServiceSign("SvrChargeReimbursed.append");
        public static final ServiceSign appendBody = new ServiceSign("SvrChargeReimbursed.appendBody");
        public static final ServiceSign appendBodyCamera = new ServiceSign("SvrChargeReimbursed.appendBodyCamera");
        public static final ServiceSign createER = new ServiceSign("SvrChargeReimbursed.createER");
        public static final ServiceSign deleteBody = new ServiceSign("SvrChargeReimbursed.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrChargeReimbursed.download");
        public static final ServiceSign downloadBody = new ServiceSign("SvrChargeReimbursed.downloadBody");
        public static final ServiceSign modify = new ServiceSign("SvrChargeReimbursed.modify");
        public static final ServiceSign modifyBody = new ServiceSign("SvrChargeReimbursed.modifyBody");
        public static final ServiceSign search = new ServiceSign("SvrChargeReimbursed.search");
        public static final ServiceSign selectSourceToPF = new ServiceSign("SvrChargeReimbursed.selectSourceToPF");
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrChargeReimbursed.updateFlowH_B");
        public static final ServiceSign update_status = new ServiceSign("SvrChargeReimbursed.update_status");
    }

    /**
     * Begins six SvrChargeTran classes (AT, AU, BL, BU, FC, RM), each carrying download, modify,
     * search and update_status with an underscore, unlike the updateStatus of SvrWareTranPZ and
     * the change classes. AT, AU, BL and BU add through append, while FC and RM use appendHead.
     */
    public static class SvrChargeTranAT {
        public static final ServiceSign append = new ServiceSign("SvrChargeTranAT.append");
        public static final ServiceSign download = new ServiceSign("SvrChargeTranAT.download");
        public static final ServiceSign modify = new ServiceSign("SvrChargeTranAT.modify");
        public static final ServiceSign search = new ServiceSign("SvrChargeTranAT.search");
        public static final ServiceSign update_status = new ServiceSign("SvrChargeTranAT.update_status");
    }

    /**
     * AU is one of three classes in this family, with FC and RM, that also declare getDetailData;
     * TAppAccType2 has a getDetailData too, under its own key.
     */
    public static class SvrChargeTranAU {
        public static final ServiceSign append = new ServiceSign("SvrChargeTranAU.append");
        public static final ServiceSign download = new ServiceSign("SvrChargeTranAU.download");
        public static final ServiceSign getDetailData = new ServiceSign("SvrChargeTranAU.getDetailData");
        public static final ServiceSign modify = new ServiceSign("SvrChargeTranAU.modify");
        public static final ServiceSign search = new ServiceSign("SvrChargeTranAU.search");
        public static final ServiceSign update_status = new ServiceSign("SvrChargeTranAU.update_status");
    }

    /**
     * BL's five signs are exactly AT's five, so switching between these two services changes only
     * the nested class.
     */
    public static class SvrChargeTranBL {
        public static final ServiceSign append = new ServiceSign("SvrChargeTranBL.append");
        public static final ServiceSign download = new ServiceSign("SvrChargeTranBL.download");
        public static final ServiceSign modify = new ServiceSign("SvrChargeTranBL.modify");
        public static final ServiceSign search = new ServiceSign("SvrChargeTranBL.search");
        public static final ServiceSign update_status = new ServiceSign("SvrChargeTranBL.update_status");
    }

    /**
     * Alone in the family, BU adds a suffixed append and search pair (appendBU, searchBU) and
     * updateFlowH_B, for eight signs in all.
     */
    public static class SvrChargeTranBU {
        public static final ServiceSign append = new ServiceSign("SvrChargeTranBU.append");
        public static final ServiceSign appendBU = new ServiceSign("SvrChargeTranBU.appendBU");
        public static final ServiceSign download = new ServiceSign("SvrChargeTranBU.download");
        public static final ServiceSign modify = new ServiceSign("SvrChargeTranBU.modify");
        public static final ServiceSign search = new ServiceSign("SvrChargeTranBU.search");
        public static final ServiceSign searchBU = new ServiceSign("SvrChargeTranBU.searchBU");
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrChargeTranBU.updateFlowH_B");
        public static final ServiceSign update_status = new ServiceSign("SvrChargeTranBU.update_status");
    }

    /**
     * Adds through appendHead rather than append and has its own suffixed search, searchFC, which
     * echoes SvrChargeClass.searchByFC under a different key.
     */
    public static class SvrChargeTranFC {
        public static final ServiceSign appendHead = new ServiceSign("SvrChargeTranFC.appendHead");
        public static final ServiceSign download = new ServiceSign("SvrChargeTranFC.download");
        public static final ServiceSign getDetailData = new ServiceSign("SvrChargeTranFC.getDetailData");
        public static final ServiceSign modify = new ServiceSign("SvrChargeTranFC.modify");
        public static final ServiceSign search = new ServiceSign("SvrChargeTranFC.search");
        public static final ServiceSign searchFC = new ServiceSign("SvrChargeTranFC.searchFC");
        public static final ServiceSign update_status = new ServiceSign("SvrChargeTranFC.update_status");
    }

    /**
     * Matches FC without searchFC: appendHead, download, getDetailData, modify, search and
     * update_status.
     */
    public static class SvrChargeTranRM {
        public static final ServiceSign appendHead = new ServiceSign("SvrChargeTranRM.appendHead");
        public static final ServiceSign download = new ServiceSign("SvrChargeTranRM.download");
        public static final ServiceSign getDetailData = new ServiceSign("SvrChargeTranRM.getDetailData");
        public static final ServiceSign modify = new ServiceSign("SvrChargeTranRM.modify");
        public static final ServiceSign search = new ServiceSign("SvrChargeTranRM.search");
        public static final ServiceSign update_status = new ServiceSign("SvrChargeTranRM.update_status");
    }

    /**
     * downloadPermission and savePermission form a read and write pair beside append, download,
     * modify and search; both keys carry the Permission suffix.
     */
    public static class SvrChargeType {
        public static final ServiceSign append = new ServiceSign("SvrChargeType.append");
        public static final ServiceSign download = new ServiceSign("SvrChargeType.download");
        public static final ServiceSign downloadPermission = new ServiceSign("SvrChargeType.downloadPermission");
        public static final ServiceSign modify = new ServiceSign("SvrChargeType.modify");
        public static final ServiceSign savePermission = new ServiceSign("SvrChargeType.savePermission");
        public static final ServiceSign search = new ServiceSign("SvrChargeType.search");
    }

    /**
     * SvrCheckCPInvoiceBase and SvrCheckCRInvoice carry the same four signs (addDetail, endDetail,
     * finishDetail, search); only the CP class name ends in Base, and that suffix is in every key
     * of the class, e.g. "SvrCheckCPInvoiceBase.search".
     */
    public static class SvrCheckCPInvoiceBase {
        public static final ServiceSign addDetail = new ServiceSign("SvrCheckCPInvoiceBase.addDetail");
        public static final ServiceSign endDetail = new ServiceSign("SvrCheckCPInvoiceBase.endDetail");
        public static final ServiceSign finishDetail = new ServiceSign("SvrCheckCPInvoiceBase.finishDetail");
        public static final ServiceSign search = new ServiceSign("SvrCheckCPInvoiceBase.search");
    }

    public static class SvrCheckCRInvoice {
        public static final ServiceSign addDetail = new ServiceSign("SvrCheckCRInvoice.addDetail");
        public static final ServiceSign endDetail = new ServiceSign("SvrCheckCRInvoice.endDetail");
        public static final ServiceSign finishDetail = new ServiceSign("SvrCheckCRInvoice.finishDetail");
        public static final ServiceSign search = new ServiceSign("SvrCheckCRInvoice.search");
    }

    /**
     * Seven signs, three of them status changes named auditStatus, disableStatus and reAuditStatus
     * rather than a single updateStatus; each is its own key.
     */
    public static class SvrCollectionRegister {
        public static final ServiceSign append = new ServiceSign("SvrCollectionRegister.append");
        public static final ServiceSign auditStatus = new ServiceSign("SvrCollectionRegister.auditStatus");
        public static final ServiceSign disableStatus = new ServiceSign("SvrCollectionRegister.disableStatus");
        public static final ServiceSign download = new ServiceSign("SvrCollectionRegister.download");
        public static final ServiceSign modify = new ServiceSign("SvrCollectionRegister.modify");
        public static final ServiceSign reAuditStatus = new ServiceSign("SvrCollectionRegister.reAuditStatus");
        public static final ServiceSign search = new ServiceSign("SvrCollectionRegister.search");
    }

    /**
     * append, delete, download, modify and search: SvrAcReceivableOffset's four-sign set plus
     * download.
     */
    public static class SvrCostAdjust {
        public static final ServiceSign append = new ServiceSign("SvrCostAdjust.append");
        public static final ServiceSign delete = new ServiceSign("SvrCostAdjust.delete");
        public static final ServiceSign download = new ServiceSign("SvrCostAdjust.download");
        public static final ServiceSign modify = new ServiceSign("SvrCostAdjust.modify");
        public static final ServiceSign search = new ServiceSign("SvrCostAdjust.search");
    }

    /**
     * costCalculate also exists on SvrStockCost; createAC here ends in a capital C while
     * SvrStockCost.createAcc does not, so "SvrCostTotal.createAC" and "SvrStockCost.createAcc"
     * differ beyond their prefixes.
     */
    public static class SvrCostTotal {
        public static final ServiceSign costCalculate = new ServiceSign("SvrCostTotal.costCalculate");
        public static final ServiceSign createAC = new ServiceSign("SvrCostTotal.createAC");
        public static final ServiceSign search = new ServiceSign("SvrCostTotal.search");
    }

    public static class SvrCpChange {
        public static final ServiceSign change = new ServiceSign("SvrCpChange.change");
        public static final ServiceSign deleteBody = new ServiceSign("SvrCpChange.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrCpChange.download");
        public static final ServiceSign save = new ServiceSign("SvrCpChange.save");
        public static final ServiceSign search = new ServiceSign("SvrCpChange.search");
        public static final ServiceSign updateStatus = new ServiceSign("SvrCpChange.updateStatus");
    }

    public static class SvrCrChange {
        public static final ServiceSign change = new ServiceSign("SvrCrChange.change");
        public static final ServiceSign deleteBody = new ServiceSign("SvrCrChange.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrCrChange.download");
        public static final ServiceSign save = new ServiceSign("SvrCrChange.save");
        public static final ServiceSign search = new ServiceSign("SvrCrChange.search");
        public static final ServiceSign updateStatus = new ServiceSign("SvrCrChange.updateStatus");
    }

    /**
     * updateDisable appears in no other class of this file; the other four signs are append,
     * download, modify and search.
     */
    public static class SvrCurrencyRate {
        public static final ServiceSign append = new ServiceSign("SvrCurrencyRate.append");
        public static final ServiceSign download = new ServiceSign("SvrCurrencyRate.download");
        public static final ServiceSign modify = new ServiceSign("SvrCurrencyRate.modify");
        public static final ServiceSign search = new ServiceSign("SvrCurrencyRate.search");
        public static final ServiceSign updateDisable = new ServiceSign("SvrCurrencyRate.updateDisable");
    }

    /**
     * decisive, replyMessage and sendBill appear in no other class here, and downloadBCDetails
     * uses a plural where SvrTranCRBill has getBCDetail.
     */
    public static class SvrCusARBill {
        public static final ServiceSign decisive = new ServiceSign("SvrCusARBill.decisive");
        public static final ServiceSign download = new ServiceSign("SvrCusARBill.download");
        public static final ServiceSign downloadBCDetails = new ServiceSign("SvrCusARBill.downloadBCDetails");
        public static final ServiceSign getCusARDetail = new ServiceSign("SvrCusARBill.getCusARDetail");
        public static final ServiceSign replyMessage = new ServiceSign("SvrCusARBill.replyMessage");
        public static final ServiceSign search = new ServiceSign("SvrCusARBill.search");
        public static final ServiceSign sendBill = new ServiceSign("SvrCusARBill.sendBill");
    }

    /**
     * The key keeps the class spelling, "SvrGeneralIedger.search", and a caller must match it
     * exactly.
     */
    public static class SvrGeneralIedger {
        public static final ServiceSign search = new ServiceSign("SvrGeneralIedger.search");
    }

    public static class SvrHuaweiGeneralText {
        public static final ServiceSign execute = new ServiceSign("SvrHuaweiGeneralText.execute");
    }

    /**
     * SvrInitCost and SvrStockInitCost share download, refetchPrice and search but differ in their
     * other calls (importStock and modify here, importInit and save there), so one nested class
     * cannot stand in for the other without checking the fields.
     */
    public static class SvrInitCost {
        public static final ServiceSign download = new ServiceSign("SvrInitCost.download");
        public static final ServiceSign importStock = new ServiceSign("SvrInitCost.importStock");
        public static final ServiceSign modify = new ServiceSign("SvrInitCost.modify");
        public static final ServiceSign refetchPrice = new ServiceSign("SvrInitCost.refetchPrice");
        public static final ServiceSign search = new ServiceSign("SvrInitCost.search");
    }

    /**
     * Eight signs; appendBody has no matching downloadBody or modifyBody here, and createVRVP and
     * searchCheck appear in no other class.
     */
    public static class SvrInvoiceInfo {
        public static final ServiceSign append = new ServiceSign("SvrInvoiceInfo.append");
        public static final ServiceSign appendBody = new ServiceSign("SvrInvoiceInfo.appendBody");
        public static final ServiceSign createVRVP = new ServiceSign("SvrInvoiceInfo.createVRVP");
        public static final ServiceSign download = new ServiceSign("SvrInvoiceInfo.download");
        public static final ServiceSign modify = new ServiceSign("SvrInvoiceInfo.modify");
        public static final ServiceSign search = new ServiceSign("SvrInvoiceInfo.search");
        public static final ServiceSign searchCheck = new ServiceSign("SvrInvoiceInfo.searchCheck");
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrInvoiceInfo.updateFlowH_B");
    }

    public static class SvrItemBookAll {
        public static final ServiceSign search = new ServiceSign("SvrItemBookAll.search");
    }

    /**
     * SvrItemSubsidiaryLedger, SvrObjSubsidiaryLedger and SvrSubsidiaryLedger each hold one search
     * sign; only the prefix separates their keys.
     */
    public static class SvrItemSubsidiaryLedger {
        public static final ServiceSign search = new ServiceSign("SvrItemSubsidiaryLedger.search");
    }

    public static class SvrMultiColumnAccount {
        public static final ServiceSign search = new ServiceSign("SvrMultiColumnAccount.search");
    }

    public static class SvrObjBookAll {
        public static final ServiceSign search = new ServiceSign("SvrObjBookAll.search");
    }

    public static class SvrObjSubsidiaryLedger {
        public static final ServiceSign search = new ServiceSign("SvrObjSubsidiaryLedger.search");
    }

    /**
     * SvrPlanTranDC and SvrPlanTranFB carry the same two signs, search and update_finish, and
     * update_finish appears in no other class of this file.
     */
    public static class SvrPlanTranDC {
        public static final ServiceSign search = new ServiceSign("SvrPlanTranDC.search");
        public static final ServiceSign update_finish = new ServiceSign("SvrPlanTranDC.update_finish");
    }

    public static class SvrPlanTranFB {
        public static final ServiceSign search = new ServiceSign("SvrPlanTranFB.search");
        public static final ServiceSign update_finish = new ServiceSign("SvrPlanTranFB.update_finish");
    }

    /**
     * Nine signs in two parallel groups, append, delete, modify, search and the same four with a
     * factor prefix, plus suceesionAppend; the factor group sorts between delete and modify
     * because 'f' falls between 'd' and 'm'.
     */
    public static class SvrPresetFactor {
        public static final ServiceSign append = new ServiceSign("SvrPresetFactor.append");
        public static final ServiceSign delete = new ServiceSign("SvrPresetFactor.delete");
        public static final ServiceSign factorAppend = new ServiceSign("SvrPresetFactor.factorAppend");
        public static final ServiceSign factorDelete = new ServiceSign("SvrPresetFactor.factorDelete");
        public static final ServiceSign factorModify = new ServiceSign("SvrPresetFactor.factorModify");
        public static final ServiceSign factorSearch = new ServiceSign("SvrPresetFactor.factorSearch");
        public static final ServiceSign modify = new ServiceSign("SvrPresetFactor.modify");
        public static final ServiceSign search = new ServiceSign("SvrPresetFactor.search");
        public static final ServiceSign suceesionAppend = new ServiceSign("SvrPresetFactor.suceesionAppend");
    }

    /**
     * Shares search, searchBrand, searchClass1 and searchCus with SvrTradeSalesStatistics; only
     * this class adds searchPart and searchSales, six signs against four.
     */
    public static class SvrProSalesStatistics {
        public static final ServiceSign search = new ServiceSign("SvrProSalesStatistics.search");
        public static final ServiceSign searchBrand = new ServiceSign("SvrProSalesStatistics.searchBrand");
        public static final ServiceSign searchClass1 = new ServiceSign("SvrProSalesStatistics.searchClass1");
        public static final ServiceSign searchCus = new ServiceSign("SvrProSalesStatistics.searchCus");
        public static final ServiceSign searchPart = new ServiceSign("SvrProSalesStatistics.searchPart");
        public static final ServiceSign searchSales = new ServiceSign("SvrProSalesStatistics.searchSales");
    }

    public static class SvrProcStandardCost {
        public static final ServiceSign append = new ServiceSign("SvrProcStandardCost.append");
        public static final ServiceSign delete = new ServiceSign("SvrProcStandardCost.delete");
        public static final ServiceSign modify = new ServiceSign("SvrProcStandardCost.modify");
        public static final ServiceSign search = new ServiceSign("SvrProcStandardCost.search");
    }

    /**
     * calStandardCost and expandBOM appear in no other class; the other three signs are download,
     * modify and search.
     */
    public static class SvrProductCost {
        public static final ServiceSign calStandardCost = new ServiceSign("SvrProductCost.calStandardCost");
        public static final ServiceSign download = new ServiceSign("SvrProductCost.download");
        public static final ServiceSign expandBOM = new ServiceSign("SvrProductCost.expandBOM");
        public static final ServiceSign modify = new ServiceSign("SvrProductCost.modify");
        public static final ServiceSign search = new ServiceSign("SvrProductCost.search");
    }

    public static class SvrProductCostCompare {
        public static final ServiceSign search = new ServiceSign("SvrProductCostCompare.search");
    }

    public static class SvrProfitLossCarry {
        public static final ServiceSign profitLossVoucher = new ServiceSign("SvrProfitLossCarry.profitLossVoucher");
        public static final ServiceSign search = new ServiceSign("SvrProfitLossCarry.search");
    }

    public static class SvrProfitStatement {
        public static final ServiceSign search = new ServiceSign("SvrProfitStatement.search");
    }

    /**
     * importNewTwo is the only import sign here; SvrCashFlow.importNew is a different key.
     */
    public static class SvrProfitStatementMaintain {
        public static final ServiceSign append = new ServiceSign("SvrProfitStatementMaintain.append");
        public static final ServiceSign importNewTwo = new ServiceSign("SvrProfitStatementMaintain.importNewTwo");
        public static final ServiceSign modify = new ServiceSign("SvrProfitStatementMaintain.modify");
        public static final ServiceSign search = new ServiceSign("SvrProfitStatementMaintain.search");
    }

    /**
     * Only modify and search are declared, with no append, download or delete sign.
     */
    public static class SvrProjectCost {
        public static final ServiceSign modify = new ServiceSign("SvrProjectCost.modify");
        public static final ServiceSign search = new ServiceSign("SvrProjectCost.search");
    }

    /**
     * selectSrc is spelled short where other classes use selectSource..., and the key is exactly
     * "SvrPsiAdjust.selectSrc".
     */
    public static class SvrPsiAdjust {
        public static final ServiceSign deleteBody = new ServiceSign("SvrPsiAdjust.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrPsiAdjust.download");
        public static final ServiceSign save = new ServiceSign("SvrPsiAdjust.save");
        public static final ServiceSign search = new ServiceSign("SvrPsiAdjust.search");
        public static final ServiceSign selectSrc = new ServiceSign("SvrPsiAdjust.selectSrc");
        public static final ServiceSign updateStatus = new ServiceSign("SvrPsiAdjust.updateStatus");
    }

    /**
     * downloadDetail sorts after download because, in ASCII order, a prefix comes before its
     * extensions.
     */
    public static class SvrQFConversion {
        public static final ServiceSign download = new ServiceSign("SvrQFConversion.download");
        public static final ServiceSign downloadDetail = new ServiceSign("SvrQFConversion.downloadDetail");
        public static final ServiceSign search = new ServiceSign("SvrQFConversion.search");
    }

    public static class SvrReceiveDispatch {
        public static final ServiceSign search = new ServiceSign("SvrReceiveDispatch.search");
    }

    public static class SvrShareDetailFinish {
        public static final ServiceSign updateShareDetail = new ServiceSign("SvrShareDetailFinish.updateShareDetail");
    }

    /**
     * calHistoryInup keeps its mixed case in the key "SvrShiftCost.calHistoryInup".
     */
    public static class SvrShiftCost {
        public static final ServiceSign calHistoryInup = new ServiceSign("SvrShiftCost.calHistoryInup");
        public static final ServiceSign search = new ServiceSign("SvrShiftCost.search");
    }

    /**
     * No append or plain search: the searches are the counts searchDailyCount and
     * searchlastSevenDayCount, the latter with a lower-case 'l', and getDraftNo is the only
     * draft-number sign in this file.
     */
    public static class SvrSimpleBookKeeping {
        public static final ServiceSign download = new ServiceSign("SvrSimpleBookKeeping.download");
        public static final ServiceSign getDraftNo = new ServiceSign("SvrSimpleBookKeeping.getDraftNo");
        public static final ServiceSign modify = new ServiceSign("SvrSimpleBookKeeping.modify");
        public static final ServiceSign searchDailyCount = new ServiceSign("SvrSimpleBookKeeping.searchDailyCount");
        public static final ServiceSign searchlastSevenDayCount = new ServiceSign("SvrSimpleBookKeeping.searchlastSevenDayCount");
    }

    /**
     * Sixteen signs; the details prefix groups four reads (detailsAcc, detailsData, detailsDetail,
     * detailsDetailByAccNo) and the refresh prefix three (refreshBatchVoucher, refreshHistory,
     * refreshVoucher). templateSearch also exists in SvrSourceTemplate, under a different key.
     */
    public static class SvrSourceRecords {
        public static final ServiceSign appendBody = new ServiceSign("SvrSourceRecords.appendBody");
        public static final ServiceSign appendDetail = new ServiceSign("SvrSourceRecords.appendDetail");
        public static final ServiceSign deleteDetail = new ServiceSign("SvrSourceRecords.deleteDetail");
        public static final ServiceSign detailsAcc = new ServiceSign("SvrSourceRecords.detailsAcc");
        public static final ServiceSign detailsData = new ServiceSign("SvrSourceRecords.detailsData");
        public static final ServiceSign detailsDetail = new ServiceSign("SvrSourceRecords.detailsDetail");
        public static final ServiceSign detailsDetailByAccNo = new ServiceSign("SvrSourceRecords.detailsDetailByAccNo");
        public static final ServiceSign download = new ServiceSign("SvrSourceRecords.download");
        public static final ServiceSign modify = new ServiceSign("SvrSourceRecords.modify");
        public static final ServiceSign refreshBatchVoucher = new ServiceSign("SvrSourceRecords.refreshBatchVoucher");
        public static final ServiceSign refreshHistory = new ServiceSign("SvrSourceRecords.refreshHistory");
        public static final ServiceSign refreshVoucher = new ServiceSign("SvrSourceRecords.refreshVoucher");
        public static final ServiceSign saveSourceDetail = new ServiceSign("SvrSourceRecords.saveSourceDetail");
        public static final ServiceSign search = new ServiceSign("SvrSourceRecords.search");
        public static final ServiceSign templateSearch = new ServiceSign("SvrSourceRecords.templateSearch");
        public static final ServiceSign updateDetailIt = new ServiceSign("SvrSourceRecords.updateDetailIt");
    }

    /**
     * The template and type calls carry prefixes (templateAppend, templateDelete, templateModify,
     * templateSearch, typeModify), so this class has no plain append; only search and
     * downloadAcType are unprefixed.
     */
    public static class SvrSourceTemplate {
        public static final ServiceSign downloadAcType = new ServiceSign("SvrSourceTemplate.downloadAcType");
        public static final ServiceSign search = new ServiceSign("SvrSourceTemplate.search");
        public static final ServiceSign templateAppend = new ServiceSign("SvrSourceTemplate.templateAppend");
        public static final ServiceSign templateDelete = new ServiceSign("SvrSourceTemplate.templateDelete");
        public static final ServiceSign templateModify = new ServiceSign("SvrSourceTemplate.templateModify");
        public static final ServiceSign templateSearch = new ServiceSign("SvrSourceTemplate.templateSearch");
        public static final ServiceSign typeModify = new ServiceSign("SvrSourceTemplate.typeModify");
    }

    /**
     * createTBTotal and searchTBTotal pair up, and createAcc matches the createAcc of SvrTBToACC
     * and TAppTBToACC in field name only, since each key carries its own class.
     */
    public static class SvrStockCost {
        public static final ServiceSign costCalculate = new ServiceSign("SvrStockCost.costCalculate");
        public static final ServiceSign createAcc = new ServiceSign("SvrStockCost.createAcc");
        public static final ServiceSign createTBTotal = new ServiceSign("SvrStockCost.createTBTotal");
        public static final ServiceSign searchDetail = new ServiceSign("SvrStockCost.searchDetail");
        public static final ServiceSign searchTBTotal = new ServiceSign("SvrStockCost.searchTBTotal");
        public static final ServiceSign searchTotal = new ServiceSign("SvrStockCost.searchTotal");
    }

    public static class SvrStockInitCost {
        public static final ServiceSign download = new ServiceSign("SvrStockInitCost.download");
        public static final ServiceSign importInit = new ServiceSign("SvrStockInitCost.importInit");
        public static final ServiceSign refetchPrice = new ServiceSign("SvrStockInitCost.refetchPrice");
        public static final ServiceSign save = new ServiceSign("SvrStockInitCost.save");
        public static final ServiceSign search = new ServiceSign("SvrStockInitCost.search");
    }

    /**
     * Five searches and nothing else; searchDetail and searchTotal recur in SvrStockProc, each
     * under its own key.
     */
    public static class SvrStockPart {
        public static final ServiceSign searchADDetail = new ServiceSign("SvrStockPart.searchADDetail");
        public static final ServiceSign searchBADetail = new ServiceSign("SvrStockPart.searchBADetail");
        public static final ServiceSign searchDetail = new ServiceSign("SvrStockPart.searchDetail");
        public static final ServiceSign searchProcDetail = new ServiceSign("SvrStockPart.searchProcDetail");
        public static final ServiceSign searchTotal = new ServiceSign("SvrStockPart.searchTotal");
    }

    /**
     * Adds searchMK to the append, delete, modify and search set.
     */
    public static class SvrStockPartAdjust {
        public static final ServiceSign append = new ServiceSign("SvrStockPartAdjust.append");
        public static final ServiceSign delete = new ServiceSign("SvrStockPartAdjust.delete");
        public static final ServiceSign modify = new ServiceSign("SvrStockPartAdjust.modify");
        public static final ServiceSign search = new ServiceSign("SvrStockPartAdjust.search");
        public static final ServiceSign searchMK = new ServiceSign("SvrStockPartAdjust.searchMK");
    }

    /**
     * importInit, modify and search; importInit also names signs in SvrAcCpPerInit and
     * SvrStockInitCost, each under its own prefix.
     */
    public static class SvrStockPartInit {
        public static final ServiceSign importInit = new ServiceSign("SvrStockPartInit.importInit");
        public static final ServiceSign modify = new ServiceSign("SvrStockPartInit.modify");
        public static final ServiceSign search = new ServiceSign("SvrStockPartInit.search");
    }

    /**
     * downloadTotal and modifyTotal carry a Total suffix that plain download and modify would not,
     * searchDetail and searchTotal match SvrStockPart by name, and importProc is declared nowhere
     * else.
     */
    public static class SvrStockProc {
        public static final ServiceSign downloadTotal = new ServiceSign("SvrStockProc.downloadTotal");
        public static final ServiceSign importProc = new ServiceSign("SvrStockProc.importProc");
        public static final ServiceSign modifyTotal = new ServiceSign("SvrStockProc.modifyTotal");
        public static final ServiceSign searchDetail = new ServiceSign("SvrStockProc.searchDetail");
        public static final ServiceSign searchTotal = new ServiceSign("SvrStockProc.searchTotal");
    }

    public static class SvrSubsidiaryLedger {
        public static final ServiceSign search = new ServiceSign("SvrSubsidiaryLedger.search");
    }

    /**
     * SvrTBToACC and TAppTBToACC share createAcc, deleteAcc and updateAllToAcc but send different
     * keys, "SvrTBToACC.createAcc" against "TAppTBToACC.createAcc". Only this class has
     * createTBAcc, deleteAccByAccNo and remodifyToAcc, and only TAppTBToACC has
     * getAllStockAmountTB.
     */
    public static class SvrTBToACC {
        public static final ServiceSign createAcc = new ServiceSign("SvrTBToACC.createAcc");
        public static final ServiceSign createTBAcc = new ServiceSign("SvrTBToACC.createTBAcc");
        public static final ServiceSign deleteAcc = new ServiceSign("SvrTBToACC.deleteAcc");
        public static final ServiceSign deleteAccByAccNo = new ServiceSign("SvrTBToACC.deleteAccByAccNo");
        public static final ServiceSign remodifyToAcc = new ServiceSign("SvrTBToACC.remodifyToAcc");
        public static final ServiceSign updateAllToAcc = new ServiceSign("SvrTBToACC.updateAllToAcc");
    }

    public static class SvrTradeSalesStatistics {
        public static final ServiceSign search = new ServiceSign("SvrTradeSalesStatistics.search");
        public static final ServiceSign searchBrand = new ServiceSign("SvrTradeSalesStatistics.searchBrand");
        public static final ServiceSign searchClass1 = new ServiceSign("SvrTradeSalesStatistics.searchClass1");
        public static final ServiceSign searchCus = new ServiceSign("SvrTradeSalesStatistics.searchCus");
    }

    /**
     * SvrTranCPBill (20 signs) and SvrTranCRBill (21) mirror each other: fourteen fields match by
     * name, selectSourceToCP pairs with selectSourceToCR, and the five detail getters differ
     * (getABDetail, getAPDetail, getBGDetail, getCPYMDetail, getPADetail here). The CR class's
     * extra sign is applyForInvoicing.
     */
    public static class SvrTranCPBill {
        public static final ServiceSign append = new ServiceSign("SvrTranCPBill.append");
        public static final ServiceSign download = new ServiceSign("SvrTranCPBill.download");
        public static final ServiceSign getABDetail = new ServiceSign("SvrTranCPBill.getABDetail");
        public static final ServiceSign getAPDetail = new ServiceSign("SvrTranCPBill.getAPDetail");
        public static final ServiceSign getBGDetail = new ServiceSign("SvrTranCPBill.getBGDetail");
        public static final ServiceSign getCPYMDetail = new ServiceSign("SvrTranCPBill.getCPYMDetail");
        public static final ServiceSign getPADetail = new ServiceSign("SvrTranCPBill.getPADetail");
        public static final ServiceSign getReportData = new ServiceSign("SvrTranCPBill.getReportData");
        public static final ServiceSign importExcel = new ServiceSign("SvrTranCPBill.importExcel");
        public static final ServiceSign importSrcTBDetail = new ServiceSign("SvrTranCPBill.importSrcTBDetail");
        public static final ServiceSign importTB = new ServiceSign("SvrTranCPBill.importTB");
        public static final ServiceSign modify = new ServiceSign("SvrTranCPBill.modify");
        public static final ServiceSign reconciliationCompleted = new ServiceSign("SvrTranCPBill.reconciliationCompleted");
        public static final ServiceSign save = new ServiceSign("SvrTranCPBill.save");
        public static final ServiceSign search = new ServiceSign("SvrTranCPBill.search");
        public static final ServiceSign selectSourceTB = new ServiceSign("SvrTranCPBill.selectSourceTB");
        public static final ServiceSign selectSourceToCP = new ServiceSign("SvrTranCPBill.selectSourceToCP");
        public static final ServiceSign showAmountIncurred = new ServiceSign("SvrTranCPBill.showAmountIncurred");
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrTranCPBill.updateFlowH_B");
        public static final ServiceSign updateStatus = new ServiceSign("SvrTranCPBill.updateStatus");
    }

    /**
     * Twelve signs; SvrTranCRInvoice mirrors eleven of them with CR in place of CP
     * (getIVDetailByCP and getIVDetailByCR, importDetailCP and importDetailCR, selectCP and
     * selectCR, and so on), and createRedIV has no CR counterpart.
     */
    public static class SvrTranCPInvoice {
        public static final ServiceSign append = new ServiceSign("SvrTranCPInvoice.append");
        public static final ServiceSign createRedIV = new ServiceSign("SvrTranCPInvoice.createRedIV");
        public static final ServiceSign download = new ServiceSign("SvrTranCPInvoice.download");
        public static final ServiceSign getIVDetailByCP = new ServiceSign("SvrTranCPInvoice.getIVDetailByCP");
        public static final ServiceSign importCP = new ServiceSign("SvrTranCPInvoice.importCP");
        public static final ServiceSign importDetailCP = new ServiceSign("SvrTranCPInvoice.importDetailCP");
        public static final ServiceSign modify = new ServiceSign("SvrTranCPInvoice.modify");
        public static final ServiceSign save = new ServiceSign("SvrTranCPInvoice.save");
        public static final ServiceSign search = new ServiceSign("SvrTranCPInvoice.search");
        public static final ServiceSign selectCP = new ServiceSign("SvrTranCPInvoice.selectCP");
        public static final ServiceSign selectDetailCP = new ServiceSign("SvrTranCPInvoice.selectDetailCP");
        public static final ServiceSign updateStatus = new ServiceSign("SvrTranCPInvoice.updateStatus");
    }

    /**
     * The detail getters here are getAGDetail, getARDetail, getBCDetail, getCRYMDetail and
     * getRADetail; SvrCusARBill reads BC details through downloadBCDetails instead, a different
     * key and field name.
     */
    public static class SvrTranCRBill {
        public static final ServiceSign append = new ServiceSign("SvrTranCRBill.append");
        public static final ServiceSign applyForInvoicing = new ServiceSign("SvrTranCRBill.applyForInvoicing");
        public static final ServiceSign download = new ServiceSign("SvrTranCRBill.download");
        public static final ServiceSign getAGDetail = new ServiceSign("SvrTranCRBill.getAGDetail");
        public static final ServiceSign getARDetail = new ServiceSign("SvrTranCRBill.getARDetail");
        public static final ServiceSign getBCDetail = new ServiceSign("SvrTranCRBill.getBCDetail");
        public static final ServiceSign getCRYMDetail = new ServiceSign("SvrTranCRBill.getCRYMDetail");
        public static final ServiceSign getRADetail = new ServiceSign("SvrTranCRBill.getRADetail");
        public static final ServiceSign getReportData = new ServiceSign("SvrTranCRBill.getReportData");
        public static final ServiceSign importExcel = new ServiceSign("SvrTranCRBill.importExcel");
        public static final ServiceSign importSrcTBDetail = new ServiceSign("SvrTranCRBill.importSrcTBDetail");
        public static final ServiceSign importTB = new ServiceSign("SvrTranCRBill.importTB");
        public static final ServiceSign modify = new ServiceSign("SvrTranCRBill.modify");
        public static final ServiceSign reconciliationCompleted = new ServiceSign("SvrTranCRBill.reconciliationCompleted");
        public static final ServiceSign save = new ServiceSign("SvrTranCRBill.save");
        public static final ServiceSign search = new ServiceSign("SvrTranCRBill.search");
        public static final ServiceSign selectSourceTB = new ServiceSign("SvrTranCRBill.selectSourceTB");
        public static final ServiceSign selectSourceToCR = new ServiceSign("SvrTranCRBill.selectSourceToCR");
        public static final ServiceSign showAmountIncurred = new ServiceSign("SvrTranCRBill.showAmountIncurred");
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrTranCRBill.updateFlowH_B");
        public static final ServiceSign updateStatus = new ServiceSign("SvrTranCRBill.updateStatus");
    }

    public static class SvrTranCRInvoice {
        public static final ServiceSign append = new ServiceSign("SvrTranCRInvoice.append");
        public static final ServiceSign download = new ServiceSign("SvrTranCRInvoice.download");
        public static final ServiceSign getIVDetailByCR = new ServiceSign("SvrTranCRInvoice.getIVDetailByCR");
        public static final ServiceSign importCR = new ServiceSign("SvrTranCRInvoice.importCR");
        public static final ServiceSign importDetailCR = new ServiceSign("SvrTranCRInvoice.importDetailCR");
        public static final ServiceSign modify = new ServiceSign("SvrTranCRInvoice.modify");
        public static final ServiceSign save = new ServiceSign("SvrTranCRInvoice.save");
        public static final ServiceSign search = new ServiceSign("SvrTranCRInvoice.search");
        public static final ServiceSign selectCR = new ServiceSign("SvrTranCRInvoice.selectCR");
        public static final ServiceSign selectDetailCR = new ServiceSign("SvrTranCRInvoice.selectDetailCR");
        public static final ServiceSign updateStatus = new ServiceSign("SvrTranCRInvoice.updateStatus");
    }

    public static class SvrTrialBalanceSurface {
        public static final ServiceSign search = new ServiceSign("SvrTrialBalanceSurface.search");
    }

    public static class SvrWareBasic {
        public static final ServiceSign search = new ServiceSign("SvrWareBasic.search");
    }

    /**
     * append, clearCheckData and search, the same shape as SvrChargeInventory with
     * clearImportData.
     */
    public static class SvrWareCheck {
        public static final ServiceSign append = new ServiceSign("SvrWareCheck.append");
        public static final ServiceSign clearCheckData = new ServiceSign("SvrWareCheck.clearCheckData");
        public static final ServiceSign search = new ServiceSign("SvrWareCheck.search");
    }

    /**
     * getBarCodeData and getClassName sit among append, download, modify and search; getClassName
     * shares its field name with SvrChargeClass but not its key.
     */
    public static class SvrWareClass {
        public static final ServiceSign append = new ServiceSign("SvrWareClass.append");
        public static final ServiceSign download = new ServiceSign("SvrWareClass.download");
        public static final ServiceSign getBarCodeData = new ServiceSign("SvrWareClass.getBarCodeData");
        public static final ServiceSign getClassName = new ServiceSign("SvrWareClass.getClassName");
        public static final ServiceSign modify = new ServiceSign("SvrWareClass.modify");
        public static final ServiceSign search = new ServiceSign("SvrWareClass.search");
    }

    public static class SvrWareClassRecord {
        public static final ServiceSign append = new ServiceSign("SvrWareClassRecord.append");
        public static final ServiceSign download = new ServiceSign("SvrWareClassRecord.download");
        public static final ServiceSign modify = new ServiceSign("SvrWareClassRecord.modify");
        public static final ServiceSign search = new ServiceSign("SvrWareClassRecord.search");
    }

    /**
     * scrap appears in no other class; getWareDeptReport and search are the other two signs.
     */
    public static class SvrWareDept {
        public static final ServiceSign getWareDeptReport = new ServiceSign("SvrWareDept.getWareDeptReport");
        public static final ServiceSign scrap = new ServiceSign("SvrWareDept.scrap");
        public static final ServiceSign search = new ServiceSign("SvrWareDept.search");
    }

    public static class SvrWareInOut {
        public static final ServiceSign search = new ServiceSign("SvrWareInOut.search");
    }

    /**
     * Fourteen signs; createAccBook shares its name with SvrArBill, and three ware-share reads
     * (searchWareShareDetail, wareShareDetail, wareShareTotal) include two without a verb prefix,
     * which therefore sort after search.
     */
    public static class SvrWareInfo {
        public static final ServiceSign append = new ServiceSign("SvrWareInfo.append");
        public static final ServiceSign createAccBook = new ServiceSign("SvrWareInfo.createAccBook");
        public static final ServiceSign download = new ServiceSign("SvrWareInfo.download");
        public static final ServiceSign downloadCardManageReport = new ServiceSign("SvrWareInfo.downloadCardManageReport");
        public static final ServiceSign downloadDetail = new ServiceSign("SvrWareInfo.downloadDetail");
        public static final ServiceSign downloadReport = new ServiceSign("SvrWareInfo.downloadReport");
        public static final ServiceSign downloadWareDetailAccount = new ServiceSign("SvrWareInfo.downloadWareDetailAccount");
        public static final ServiceSign history = new ServiceSign("SvrWareInfo.history");
        public static final ServiceSign modify = new ServiceSign("SvrWareInfo.modify");
        public static final ServiceSign modifyNetSalvage = new ServiceSign("SvrWareInfo.modifyNetSalvage");
        public static final ServiceSign search = new ServiceSign("SvrWareInfo.search");
        public static final ServiceSign searchWareShareDetail = new ServiceSign("SvrWareInfo.searchWareShareDetail");
        public static final ServiceSign wareShareDetail = new ServiceSign("SvrWareInfo.wareShareDetail");
        public static final ServiceSign wareShareTotal = new ServiceSign("SvrWareInfo.wareShareTotal");
    }

    /**
     * wareToAccBook and yearMonthTotal follow search in ASCII order; wareToAccBook is one of the
     * few To-named signs in the Ware classes, with createDCToAF and createFBToDC.
     */
    public static class SvrWareTotalTypeDept {
        public static final ServiceSign search = new ServiceSign("SvrWareTotalTypeDept.search");
        public static final ServiceSign wareToAccBook = new ServiceSign("SvrWareTotalTypeDept.wareToAccBook");
        public static final ServiceSign yearMonthTotal = new ServiceSign("SvrWareTotalTypeDept.yearMonthTotal");
    }

    /**
     * Starts seven SvrWareTran classes (AF, AJ, BD, BF, DC, FB, PZ), all carrying download and
     * modify; AF, BD, DC and FB set status through update_status, PZ through updateStatus, and AJ
     * and BF have no status sign. createDCToAF here and createFBToDC in SvrWareTranDC name another
     * class's code in the field.
     */
    public static class SvrWareTranAF {
        public static final ServiceSign append = new ServiceSign("SvrWareTranAF.append");
        public static final ServiceSign createDCToAF = new ServiceSign("SvrWareTranAF.createDCToAF");
        public static final ServiceSign download = new ServiceSign("SvrWareTranAF.download");
        public static final ServiceSign modify = new ServiceSign("SvrWareTranAF.modify");
        public static final ServiceSign update_status = new ServiceSign("SvrWareTranAF.update_status");
    }

    /**
     * AJ selects from BD through selectFromBD and declares getReportData, which BD and BF also
     * declare under their own keys.
     */
    public static class SvrWareTranAJ {
        public static final ServiceSign download = new ServiceSign("SvrWareTranAJ.download");
        public static final ServiceSign getReportData = new ServiceSign("SvrWareTranAJ.getReportData");
        public static final ServiceSign modify = new ServiceSign("SvrWareTranAJ.modify");
        public static final ServiceSign selectFromBD = new ServiceSign("SvrWareTranAJ.selectFromBD");
    }

    /**
     * BD and DC share append, download, downloadFB, modify, selectFromFB and update_status; BD
     * adds getReportData and DC adds createFBToDC, seven signs each.
     */
    public static class SvrWareTranBD {
        public static final ServiceSign append = new ServiceSign("SvrWareTranBD.append");
        public static final ServiceSign download = new ServiceSign("SvrWareTranBD.download");
        public static final ServiceSign downloadFB = new ServiceSign("SvrWareTranBD.downloadFB");
        public static final ServiceSign getReportData = new ServiceSign("SvrWareTranBD.getReportData");
        public static final ServiceSign modify = new ServiceSign("SvrWareTranBD.modify");
        public static final ServiceSign selectFromFB = new ServiceSign("SvrWareTranBD.selectFromFB");
        public static final ServiceSign update_status = new ServiceSign("SvrWareTranBD.update_status");
    }

    /**
     * BF is the smallest of the family, with download, getReportData and modify only.
     */
    public static class SvrWareTranBF {
        public static final ServiceSign download = new ServiceSign("SvrWareTranBF.download");
        public static final ServiceSign getReportData = new ServiceSign("SvrWareTranBF.getReportData");
        public static final ServiceSign modify = new ServiceSign("SvrWareTranBF.modify");
    }

    public static class SvrWareTranDC {
        public static final ServiceSign append = new ServiceSign("SvrWareTranDC.append");
        public static final ServiceSign createFBToDC = new ServiceSign("SvrWareTranDC.createFBToDC");
        public static final ServiceSign download = new ServiceSign("SvrWareTranDC.download");
        public static final ServiceSign downloadFB = new ServiceSign("SvrWareTranDC.downloadFB");
        public static final ServiceSign modify = new ServiceSign("SvrWareTranDC.modify");
        public static final ServiceSign selectFromFB = new ServiceSign("SvrWareTranDC.selectFromFB");
        public static final ServiceSign update_status = new ServiceSign("SvrWareTranDC.update_status");
    }

    /**
     * FB adds downloadItem to append, download, modify and update_status.
     */
    public static class SvrWareTranFB {
        public static final ServiceSign append = new ServiceSign("SvrWareTranFB.append");
        public static final ServiceSign download = new ServiceSign("SvrWareTranFB.download");
        public static final ServiceSign downloadItem = new ServiceSign("SvrWareTranFB.downloadItem");
        public static final ServiceSign modify = new ServiceSign("SvrWareTranFB.modify");
        public static final ServiceSign update_status = new ServiceSign("SvrWareTranFB.update_status");
    }

    /**
     * PZ uses appendHead, as SvrChargeTranFC and RM do, and updateStatus without the underscore,
     * and alone in the family it has changeRecord and search.
     */
    public static class SvrWareTranPZ {
        public static final ServiceSign appendHead = new ServiceSign("SvrWareTranPZ.appendHead");
        public static final ServiceSign changeRecord = new ServiceSign("SvrWareTranPZ.changeRecord");
        public static final ServiceSign download = new ServiceSign("SvrWareTranPZ.download");
        public static final ServiceSign modify = new ServiceSign("SvrWareTranPZ.modify");
        public static final ServiceSign search = new ServiceSign("SvrWareTranPZ.search");
        public static final ServiceSign updateStatus = new ServiceSign("SvrWareTranPZ.updateStatus");
    }

    /**
     * TAppAPAccDiffCheck, TAppARAccDiffCheck and TAppBankAccDiffCheck each hold a check and a
     * detail-check sign; the AP and AR fields begin with capitals (APAccDiffCheck) while the bank
     * ones begin in lower case (bankAccDiffCheck), and each key keeps that case.
     */
    public static class TAppAPAccDiffCheck {
        public static final ServiceSign APAccDiffCheck = new ServiceSign("TAppAPAccDiffCheck.APAccDiffCheck");
        public static final ServiceSign APAccDiffDetailCheck = new ServiceSign("TAppAPAccDiffCheck.APAccDiffDetailCheck");
    }

    public static class TAppARAccDiffCheck {
        public static final ServiceSign ARAccDiffCheck = new ServiceSign("TAppARAccDiffCheck.ARAccDiffCheck");
        public static final ServiceSign ARAccDiffDetailCheck = new ServiceSign("TAppARAccDiffCheck.ARAccDiffDetailCheck");
    }

    /**
     * Seventeen signs in mixed styles: the capitalised GetReportDatal and Search_BalanceSheet sort
     * first, then lower-case names including underscore forms such as append_AC_Init,
     * download_AC_Init and update_status. TAppInitAccInput.delete_AC_Init belongs to the same
     * AC_Init names but carries that class's key.
     */
    public static class TAppAccBook {
        /**
         * GetReportDatal ends in a letter, while TAppTranAR's GetReportData1 ends in the digit 1;
         * each key must be copied exactly.
         */
        public static final ServiceSign GetReportDatal = new ServiceSign("TAppAccBook.GetReportDatal");
        public static final ServiceSign Search_BalanceSheet = new ServiceSign("TAppAccBook.Search_BalanceSheet");
        public static final ServiceSign append = new ServiceSign("TAppAccBook.append");
        public static final ServiceSign append_AC_Init = new ServiceSign("TAppAccBook.append_AC_Init");
        public static final ServiceSign carryForward = new ServiceSign("TAppAccBook.carryForward");
        public static final ServiceSign copyTicket = new ServiceSign("TAppAccBook.copyTicket");
        public static final ServiceSign download = new ServiceSign("TAppAccBook.download");
        public static final ServiceSign download_AC_Init = new ServiceSign("TAppAccBook.download_AC_Init");
        public static final ServiceSign download_AccTB = new ServiceSign("TAppAccBook.download_AccTB");
        public static final ServiceSign getVoucher = new ServiceSign("TAppAccBook.getVoucher");
        public static final ServiceSign import_AC_Init = new ServiceSign("TAppAccBook.import_AC_Init");
        public static final ServiceSign modify = new ServiceSign("TAppAccBook.modify");
        public static final ServiceSign searchAccEntry = new ServiceSign("TAppAccBook.searchAccEntry");
        public static final ServiceSign search_AccBook_Detail = new ServiceSign("TAppAccBook.search_AccBook_Detail");
        public static final ServiceSign updateStatusAll = new ServiceSign("TAppAccBook.updateStatusAll");
        public static final ServiceSign updateVoucher = new ServiceSign("TAppAccBook.updateVoucher");
        public static final ServiceSign update_status = new ServiceSign("TAppAccBook.update_status");
    }

    /**
     * Twelve signs; Append, Delete, Download, Modify, Search and Search_Expenses2 are capitalised
     * and sort before the lower-case getters and search_Expenses1_analyse. Search_Expenses2 and
     * search_Expenses1_analyse differ in case and suffix and are separate keys.
     */
    public static class TAppAccType2 {
        public static final ServiceSign Append = new ServiceSign("TAppAccType2.Append");
        public static final ServiceSign Delete = new ServiceSign("TAppAccType2.Delete");
        public static final ServiceSign Download = new ServiceSign("TAppAccType2.Download");
        public static final ServiceSign GetAccAmount = new ServiceSign("TAppAccType2.GetAccAmount");
        public static final ServiceSign Modify = new ServiceSign("TAppAccType2.Modify");
        public static final ServiceSign Search = new ServiceSign("TAppAccType2.Search");
        public static final ServiceSign Search_Expenses2 = new ServiceSign("TAppAccType2.Search_Expenses2");
        public static final ServiceSign getAccMaximum = new ServiceSign("TAppAccType2.getAccMaximum");
        public static final ServiceSign getBankAmount = new ServiceSign("TAppAccType2.getBankAmount");
        public static final ServiceSign getBankDetail = new ServiceSign("TAppAccType2.getBankDetail");
        public static final ServiceSign getDetailData = new ServiceSign("TAppAccType2.getDetailData");
        public static final ServiceSign search_Expenses1_analyse = new ServiceSign("TAppAccType2.search_Expenses1_analyse");
    }

    public static class TAppBankAccDiffCheck {
        public static final ServiceSign bankAccDiffCheck = new ServiceSign("TAppBankAccDiffCheck.bankAccDiffCheck");
        public static final ServiceSign bankAccDiffDetailCheck = new ServiceSign("TAppBankAccDiffCheck.bankAccDiffDetailCheck");
    }

    public static class TAppConsignment {
        public static final ServiceSign getConsignmentDetail = new ServiceSign("TAppConsignment.getConsignmentDetail");
        public static final ServiceSign getSendSaleAmount = new ServiceSign("TAppConsignment.getSendSaleAmount");
    }

    /**
     * GetARDetailedHistory is capitalised and get_custrade_history uses underscores, so the two
     * history reads sort far apart and each must be copied with its exact case.
     */
    public static class TAppCusBook {
        public static final ServiceSign GetARDetailedHistory = new ServiceSign("TAppCusBook.GetARDetailedHistory");
        public static final ServiceSign batchExportARDetailed = new ServiceSign("TAppCusBook.batchExportARDetailed");
        public static final ServiceSign changeBillStatus = new ServiceSign("TAppCusBook.changeBillStatus");
        public static final ServiceSign get_custrade_history = new ServiceSign("TAppCusBook.get_custrade_history");
        public static final ServiceSign saveOriUP = new ServiceSign("TAppCusBook.saveOriUP");
        public static final ServiceSign updateIsBill = new ServiceSign("TAppCusBook.updateIsBill");
        public static final ServiceSign updateRemarkB = new ServiceSign("TAppCusBook.updateRemarkB");
    }

    /**
     * The _new suffix is part of the key "TAppCusYMCheck.getCusYMDetailed_new".
     */
    public static class TAppCusYMCheck {
        public static final ServiceSign getCusYMDetailed_new = new ServiceSign("TAppCusYMCheck.getCusYMDetailed_new");
    }

    /**
     * Only delete_AC_Init and save; the append, download and import calls for AC_Init are declared
     * on TAppAccBook, so a caller working with that data uses two nested classes.
     */
    public static class TAppInitAccInput {
        public static final ServiceSign delete_AC_Init = new ServiceSign("TAppInitAccInput.delete_AC_Init");
        public static final ServiceSign save = new ServiceSign("TAppInitAccInput.save");
    }

    /**
     * GetAPDetailedHistory and batchExportAPDetailed pair with GetARDetailedHistory and
     * batchExportARDetailed in TAppCusBook, while getDetail and get_SupTrade_Detail have no
     * same-named counterpart there.
     */
    public static class TAppSupBook {
        public static final ServiceSign GetAPDetailedHistory = new ServiceSign("TAppSupBook.GetAPDetailedHistory");
        public static final ServiceSign batchExportAPDetailed = new ServiceSign("TAppSupBook.batchExportAPDetailed");
        public static final ServiceSign getDetail = new ServiceSign("TAppSupBook.getDetail");
        public static final ServiceSign get_SupTrade_Detail = new ServiceSign("TAppSupBook.get_SupTrade_Detail");
    }

    /**
     * getCusInDetail and getSupOutDetail each name one side, beside the combined
     * getSupCusOutInTotal.
     */
    public static class TAppSupCusOutInDeal {
        public static final ServiceSign getCusInDetail = new ServiceSign("TAppSupCusOutInDeal.getCusInDetail");
        public static final ServiceSign getSupCusOutInTotal = new ServiceSign("TAppSupCusOutInDeal.getSupCusOutInTotal");
        public static final ServiceSign getSupOutDetail = new ServiceSign("TAppSupCusOutInDeal.getSupOutDetail");
    }

    public static class TAppTBToACC {
        public static final ServiceSign createAcc = new ServiceSign("TAppTBToACC.createAcc");
        public static final ServiceSign deleteAcc = new ServiceSign("TAppTBToACC.deleteAcc");
        public static final ServiceSign getAllStockAmountTB = new ServiceSign("TAppTBToACC.getAllStockAmountTB");
        public static final ServiceSign updateAllToAcc = new ServiceSign("TAppTBToACC.updateAllToAcc");
    }

    public static class TAppTaskdayTotal {
        public static final ServiceSign reset = new ServiceSign("TAppTaskdayTotal.reset");
    }

    /**
     * TAppTaskdayTotal above holds only reset, while this class holds Download and GetDetail, both
     * capitalised in field and key.
     */
    public static class TAppTodayTotal {
        public static final ServiceSign Download = new ServiceSign("TAppTodayTotal.Download");
        public static final ServiceSign GetDetail = new ServiceSign("TAppTodayTotal.GetDetail");
    }

    /**
     * Update_PayRemark also appears on TAppTranAP; the keys differ only in prefix,
     * "TAppTranA1H.Update_PayRemark" against "TAppTranAP.Update_PayRemark".
     */
    public static class TAppTranA1H {
        public static final ServiceSign Update_PayRemark = new ServiceSign("TAppTranA1H.Update_PayRemark");
    }

    /**
     * Thirty-two signs, the most of any class in this document. Prefix groups include getDetailAP,
     * getDetailDA and getDetailIn; offSetDelete and offSetImportCP; and paidAppend, paidDelete,
     * paidDownload and paidModify. Search and Update_PayRemark are capitalised and come first, and
     * update_status uses the underscore form alongside directUpdateStatus.
     */
    public static class TAppTranAP {
        public static final ServiceSign Search = new ServiceSign("TAppTranAP.Search");
        public static final ServiceSign Update_PayRemark = new ServiceSign("TAppTranAP.Update_PayRemark");
        public static final ServiceSign apDetail = new ServiceSign("TAppTranAP.apDetail");
        public static final ServiceSign createAP = new ServiceSign("TAppTranAP.createAP");
        public static final ServiceSign createAndFinalAP = new ServiceSign("TAppTranAP.createAndFinalAP");
        public static final ServiceSign detailExportExcel = new ServiceSign("TAppTranAP.detailExportExcel");
        public static final ServiceSign directUpdateStatus = new ServiceSign("TAppTranAP.directUpdateStatus");
        public static final ServiceSign download = new ServiceSign("TAppTranAP.download");
        public static final ServiceSign getAPInfo = new ServiceSign("TAppTranAP.getAPInfo");
        public static final ServiceSign getDetailAP = new ServiceSign("TAppTranAP.getDetailAP");
        public static final ServiceSign getDetailDA = new ServiceSign("TAppTranAP.getDetailDA");
        public static final ServiceSign getDetailIn = new ServiceSign("TAppTranAP.getDetailIn");
        public static final ServiceSign getVoucherData = new ServiceSign("TAppTranAP.getVoucherData");
        public static final ServiceSign importCP = new ServiceSign("TAppTranAP.importCP");
        public static final ServiceSign offSetDelete = new ServiceSign("TAppTranAP.offSetDelete");
        public static final ServiceSign offSetImportCP = new ServiceSign("TAppTranAP.offSetImportCP");
        public static final ServiceSign paidAppend = new ServiceSign("TAppTranAP.paidAppend");
        public static final ServiceSign paidDelete = new ServiceSign("TAppTranAP.paidDelete");
        public static final ServiceSign paidDownload = new ServiceSign("TAppTranAP.paidDownload");
        public static final ServiceSign paidModify = new ServiceSign("TAppTranAP.paidModify");
        public static final ServiceSign payAP = new ServiceSign("TAppTranAP.payAP");
        public static final ServiceSign payThirdParty = new ServiceSign("TAppTranAP.payThirdParty");
        public static final ServiceSign save = new ServiceSign("TAppTranAP.save");
        public static final ServiceSign searchDABill = new ServiceSign("TAppTranAP.searchDABill");
        public static final ServiceSign selectCP = new ServiceSign("TAppTranAP.selectCP");
        public static final ServiceSign supAnalysis = new ServiceSign("TAppTranAP.supAnalysis");
        public static final ServiceSign supDetail = new ServiceSign("TAppTranAP.supDetail");
        public static final ServiceSign tranBappend = new ServiceSign("TAppTranAP.tranBappend");
        public static final ServiceSign updateAmount = new ServiceSign("TAppTranAP.updateAmount");
        public static final ServiceSign updateFlowH_B = new ServiceSign("TAppTranAP.updateFlowH_B");
        public static final ServiceSign update_status = new ServiceSign("TAppTranAP.update_status");
        public static final ServiceSign workFinish = new ServiceSign("TAppTranAP.workFinish");
    }

    /**
     * Nineteen signs; Search, download, offSetDelete, save, updateAmount, update_status and
     * workFinish match TAppTranAP by name, importCR, offSetImportCR and selectCR mirror its CP
     * forms, and getAPDetailByYear sits here next to getARDetailByYear.
     */
    public static class TAppTranAR {
        public static final ServiceSign GetReportData1 = new ServiceSign("TAppTranAR.GetReportData1");
        public static final ServiceSign Search = new ServiceSign("TAppTranAR.Search");
        public static final ServiceSign createRB = new ServiceSign("TAppTranAR.createRB");
        public static final ServiceSign download = new ServiceSign("TAppTranAR.download");
        public static final ServiceSign getAPDetailByYear = new ServiceSign("TAppTranAR.getAPDetailByYear");
        public static final ServiceSign getARDetailByYear = new ServiceSign("TAppTranAR.getARDetailByYear");
        public static final ServiceSign getARInfo2 = new ServiceSign("TAppTranAR.getARInfo2");
        public static final ServiceSign getDetailAR = new ServiceSign("TAppTranAR.getDetailAR");
        public static final ServiceSign importCR = new ServiceSign("TAppTranAR.importCR");
        public static final ServiceSign offSetDelete = new ServiceSign("TAppTranAR.offSetDelete");
        public static final ServiceSign offSetImportCR = new ServiceSign("TAppTranAR.offSetImportCR");
        public static final ServiceSign save = new ServiceSign("TAppTranAR.save");
        public static final ServiceSign searchCheckTotal = new ServiceSign("TAppTranAR.searchCheckTotal");
        public static final ServiceSign searchODBill = new ServiceSign("TAppTranAR.searchODBill");
        public static final ServiceSign searchRF = new ServiceSign("TAppTranAR.searchRF");
        public static final ServiceSign selectCR = new ServiceSign("TAppTranAR.selectCR");
        public static final ServiceSign updateAmount = new ServiceSign("TAppTranAR.updateAmount");
        public static final ServiceSign update_status = new ServiceSign("TAppTranAR.update_status");
        public static final ServiceSign workFinish = new ServiceSign("TAppTranAR.workFinish");
    }

    /**
     * search_FY joins the class suffix with an underscore, and updateFlowH_B again sorts before
     * update_status because 'F' precedes '_'.
     */
    public static class TAppTranFY {
        public static final ServiceSign append = new ServiceSign("TAppTranFY.append");
        public static final ServiceSign download = new ServiceSign("TAppTranFY.download");
        public static final ServiceSign modify = new ServiceSign("TAppTranFY.modify");
        public static final ServiceSign search_FY = new ServiceSign("TAppTranFY.search_FY");
        public static final ServiceSign updateFlowH_B = new ServiceSign("TAppTranFY.updateFlowH_B");
        public static final ServiceSign update_status = new ServiceSign("TAppTranFY.update_status");
    }
}
