// Scripts of the offset pages.

/** Totals the amounts typed while typing. */
function initOnInput() {
    $("#grid input[type='text']").on('input', onGridEdit);
}

/** Posts the offset lines to url. */
function submitData(url) {
    updateData(url);
}
