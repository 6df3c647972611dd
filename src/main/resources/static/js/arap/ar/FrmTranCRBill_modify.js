// Scripts of the AR statement edit page.

/** Shows the dialog of new lines (#append). */
function appendCR() {
    showAppend();
}

/** Shows the sign-off records of the statement. */
function showFlowRecordCR(tbNo) { showFlowRecord(tbNo); }

/** The offset box of a line was changed. */
function offCheckboxChange(box) { changed = true; }

/** Shows the customer of the statement. */
function showCus(cusCode) { window.open('TFrmCusInfo.modify?code=' + encodeURIComponent(cusCode), '_blank'); }

/** Shows the box of a new line (#append). */
function append() {
    showAppend();
}
