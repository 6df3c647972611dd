// Scripts of the statement pages.

/** Prints the statement of the rows checked (url makes the PDF). */
function printPDF(url) {
    postForm(url, { checkBoxName: checkedValues('checkBoxName') });
}

/** Shows the detail of a statement line. */
function showBillDetailed(url) {
    window.open(url, '_blank');
}
