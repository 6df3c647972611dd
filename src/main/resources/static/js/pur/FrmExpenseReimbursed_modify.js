// Scripts of the reimbursement edit page.

/** Shows the box of a new line (#appendBodyHtml). */
function appendBody() {
    $('#appendBodyHtml').show().find('input:visible').first().focus();
}

/** Posts the new line (category, summary, amount, remark of the box) through the hidden fields of the line form. */
function submitAppendBody() {
    var form = document.getElementById('deleteBody');
    if (!form)
        return;
    setHidden(form, 'ExpenseCode', $('#expenseCode').val());
    setHidden(form, 'Subject', $('#subject').val());
    setHidden(form, 'Amount', $('#amount').val());
    setHidden(form, 'Remark', $('#remark').val());
    form.action = 'FrmChargeReimbursed.appendBody';
    form.submit();
}
