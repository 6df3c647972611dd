// TFrmCheckARAP_showTBDetail.js: scripts of the statement detail pages (TFrmCheckAP/TFrmCheckAR.showTBDetail).

/** Prepares the page: its argument is a customer plugin flag (1 on, 2 off), not a document status, so the
 *  remark inputs stay editable. */
function page_main(plugin) {
    clearNearHidden();
}
