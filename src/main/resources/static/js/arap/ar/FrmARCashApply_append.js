// Scripts of the receipt-application pages.

/** Shows the box asking the summary of the receipt applications to make from the checked lines. */
function selectAbstract() {
    if (checkedValues('checkBoxName').length === 0) {
        alert('请先勾选要处理的资料');
        return;
    }
    $('#selectAbstract').show();
}

/** Posts the checked lines of form2, with the summary chosen, to make the receipt applications. */
function CRSubmit() {
    var form = document.getElementById('form2');
    setHidden(form, 'subject', $('#newSubject').val());
    form.submit();
}
