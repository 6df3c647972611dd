// Scripts of the progress list: its close (2) and reopen (0) buttons.

/** Shows the remark box (div#finishRemark), whose form posts the checked lines ("TBNo`It", comma joined) with the status. */
function updateFinish(status) {
    var items = checkedValues('checkboxName');
    var box = $('div#finishRemark');
    var form = box.find('form');
    form.find("input[name='tbNo']").val(items.join(','));
    form.find("input[name='checkboxName']").val(items.join(','));
    form.find("input[name='newStatus']").val(status);
    box.show();
    form.find("input[name='finishRemark']").focus();
    box.find('#cancel').off('click').on('click', function () {
        box.hide();
    });
}
