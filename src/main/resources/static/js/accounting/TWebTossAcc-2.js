// Scripts of the voucher transfer page.

/** Starts the source records page. */
function source_page_main() {
    trCheck();
}

/** Makes the source record details read-only. */
function frmSourceRecordsDetailsReadonly() {
    $('#grid input').prop('readonly', true);
}

/** Posts the records checked in toAcc_form with the action code opera (to url, when given). */
function updateStatus(url, opera) {
    submitForm('toAcc_form', opera, url);
}

/** Batch transfer of the checked records (rule: how their vouchers are made), after a confirmation. */
function cancelAlter(url, opera, rule) {
    if (confirm('确定要批次抛转吗？（' + rule + '）'))
        updateStatus(url, opera);
}

/** Makes the inputs of the grids of that class read-only. */
function setReadonly(cssClass) {
    $('.' + cssClass + ' input').prop('readonly', true);
}

/** Lets the grid (selector) be dragged sideways with the mouse, when it is wider than its box. */
function initDataGridDrag(selector) {
    $(selector).each(function () {
        var box = this.parentNode, startX = null, startLeft = 0;
        $(this).on('mousedown', function (e) {
            if (e.target.tagName !== 'INPUT') {
                startX = e.pageX;
                startLeft = box.scrollLeft;
            }
        });
        $(document).on('mousemove', function (e) {
            if (startX !== null)
                box.scrollLeft = startLeft - (e.pageX - startX);
        }).on('mouseup', function () { startX = null; });
    });
}
