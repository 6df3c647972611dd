// Scripts of the expense image page.

/** Shows the images of the page. */
function initCanvas() {
    $('.info-card-image img').css('max-width', '100%');
}

/** Posts the form of that id to url, its lines (as typed in #grid, each with its number as _it_) in data. */
function postLines(formId, url, rows) {
    var form = document.getElementById(formId);
    if (!form)
        return;
    $.each(rows, function (i, row) {
        row._it_ = String(i + 1);
    });
    setHidden(form, 'data', JSON.stringify({ body: rows }));
    form.action = url;
    form.submit();
}

/** Adds an empty line (of the image's expense type) to the lines of the form of that id and shows them again (url). */
function appendDetailER(formId, url) {
    var rows = gridRows('grid');
    var form = document.getElementById(formId);
    var code = form ? $(form).find("input[name='expenseCode']").val() : '';
    rows.push({ ExpenseCode_: code || '' });
    postLines(formId, url, rows);
}

/** Takes the line it out of the lines of the form of that id (url). */
function deleteDetailER(formId, it, url) {
    if (!confirm('确定要移除吗？'))
        return;
    var form = document.getElementById(formId);
    if (form) {
        setHidden(form, 'opera', 'delete');
        setHidden(form, 'deleteId', it);
    }
    postLines(formId, url, gridRows('grid'));
}

/** Saves the lines of the form of that id and goes on to pick the reimbursement they go into (url). */
function selectER(formId, url) {
    postLines(formId, url, gridRows('grid'));
}

/** Picks the expense type on a phone. */
function selectCharge_phone(target) { pickCode(target, '请输入费用类别代码'); }

/** Starts the page: an image opens in the viewer when clicked (the viewer is set up by the page). */
function init() {
    $('.info-card-image img').css('cursor', 'pointer');
}
