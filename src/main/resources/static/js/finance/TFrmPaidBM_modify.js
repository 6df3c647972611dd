// Scripts of the transfer edit page.

/** Posts the line's new amount (newAmount) and the reason typed in #Reason (opera) through the form formId to url. */
function changeDetail(url, formId) {
    var form = document.getElementById(formId);
    if (!form)
        return;
    setHidden(form, 'newAmount', $(form).find("input[name='OriAmount_']").val());
    setHidden(form, 'opera', $('#Reason').val() || '');
    form.action = url;
    form.submit();
}
