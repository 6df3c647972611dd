// Scripts of the AR statement edit page.

/** Shows the dialog of new lines (#append). */
function appendCR() {
    showAppend();
}

/** Shows the sign-off records of the statement. */
function showFlowRecordCR(tbNo) { showFlowRecord(tbNo); }

/** The offset box of a line was changed. */
function offCheckboxChange(box) { changed = true; }

/** 变更客户: asks the new customer and the reason, then posts them with the lines ticked in the form of that id to
 * FrmTranCRBill.changeCusCode (icon is the picture of the customer search). */
function showCus(icon, formId) {
    var form = document.getElementById(formId);
    var cus = form && prompt('请输入客户代码', '');
    if (!cus)
        return;
    var reason = prompt('请输入变更原因', '');
    if (reason === null)
        return;
    setHidden(form, 'changeCus', cus);
    setHidden(form, 'changeReason', reason);
    form.action = 'FrmTranCRBill.changeCusCode';
    form.submit();
}

/** Shows the box of a new line (#append). */
function append() {
    showAppend();
}
