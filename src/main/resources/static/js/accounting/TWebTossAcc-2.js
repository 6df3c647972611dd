// Scripts of the voucher transfer page.

/** Starts the source records page. */
function source_page_main() {
    trCheck();
}

/** Makes the source record details read-only. */
function frmSourceRecordsDetailsReadonly() {
    $('#grid input').prop('readonly', true);
}
