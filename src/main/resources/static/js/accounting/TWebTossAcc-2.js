// Scripts of the voucher transfer page.

/** Starts the source records page. */
function source_page_main() {
    trCheck();
}

/** Makes the source record details read-only. */
function frmSourceRecordsDetailsReadonly() {
    $('#grid input').prop('readonly', true);
}

/** Posts the records checked in toAcc_form with the action code opera (to url, when given). */
function updateStatus(url, opera) {
    submitForm('toAcc_form', opera, url);
}

/** Batch transfer of the checked records (rule: how their vouchers are made), after a confirmation. */
function cancelAlter(url, opera, rule) {
    if (confirm('确定要批次抛转吗？（' + rule + '）'))
        updateStatus(url, opera);
}
