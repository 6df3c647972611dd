// Scripts of the reimbursement edit page.

/** Shows the dialog of new lines (#append). */
function appendBody() { showAppend(); }

/** Posts the new line (the form in #append). */
function submitAppendBody() {
    $('#append form').submit();
}
