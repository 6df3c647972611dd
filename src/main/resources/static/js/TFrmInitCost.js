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

/** Takes the historical cost price of the line again (url). */
function calHistoryInup(url) {
    postData(url, {}, function (data) { showResult(data); });
}
