// FrmAPOffsetWork_detail.js: scripts of the offset work detail page.

/** After a line is deleted (deleteAlter): the page again, with its totals. */
function totalCallBack(data) {
    if (data.result !== false)
        location.replace(location.pathname + location.search);
}
