// Scripts of the statement pages.

/** Prints the AR detail of the items given (comma separated), else of the rows checked (boxes named cusCodes,
 *  each cusCode`from`to): url makes the PDF. */
function printPDF(url, items) {
    postForm(url, { cusCodes: items ? items.split(',') : checkedValues('cusCodes') });
}

/** Shows the detail of a statement line. */
function showBillDetailed(url) {
    window.open(url, '_blank');
}
