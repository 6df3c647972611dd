// Scripts of the column set-up page.

/** Posts which columns are shown (and exported, printed) with the form of that id. */
function saveCustomGrid(formId) {
    var form = document.getElementById(formId);
    $.each(['visibleField', 'exportField', 'printField'], function (i, role) {
        var boxes = $(form).find("input[role='" + role + "']");
        if (boxes.length)
            setHidden(form, role + 's', boxes.filter(':checked').map(function () { return this.value; }).get().join(','));
    });
    form.submit();
}
