// Scripts of the initial cost pages.

/** The cost price of a line was edited. */
function editInup(input) {
    changed = true;
    $(input).closest('tr').addClass('changed');
}

/** Posts the lines changed (and the product typed) to url. */
function partSubmit(url) {
    updateData(url);
}

/** Recalculates the historical cost prices (url): the form goes back to the list, which shows its message. */
function calHistoryInup(url) {
    location.href = url;
}
