// TFrmPaidAR_modify-1.js: scripts of the receipt edit page.

/** After a line is deleted (deleteAlter): the page again, with its lines and totals. */
function deleteCall(data) {
    if (data.result !== false)
        location.replace(location.pathname + location.search);
}
