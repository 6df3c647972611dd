// Scripts of the offset pages.

/** Totals the amounts typed while typing. */
function initOnInput() {
    $("#grid input[type='text']").on('input', onGridEdit);
}

/** Posts the offset lines to url. */
function submitData(url) {
    updateData(url);
}

/** The offset type was changed: the new document page again, with the labels and dialogs of that type. */
function typeChange() {
    location.href = location.pathname.replace(/^.*\//, '').replace(/\..*$/, '') + '.append?type=' + this.value;
}
