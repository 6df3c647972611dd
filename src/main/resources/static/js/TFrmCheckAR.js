// Scripts of the statement pages.

/** Checks or clears all the boxes of the list. */
function allClick(box) {
    $("input[type='checkbox'][name='checkBoxName']").prop('checked', box.checked);
}

/** Marks the row of the box clicked. */
function onRowClick(box) {
    $(box).closest('tr').toggleClass('checked', box.checked);
}

/** Hides the rows whose amounts are all zero. */
function cleanZero() {
    $('#grid tr').each(function () {
        var nonZero = $(this).find('td').filter(function () { return /[1-9]/.test($(this).text()); }).length;
        if ($(this).find('td').length && nonZero === 0)
            $(this).hide();
    });
}

/** Prints the statement of the rows checked (url makes the PDF). */
function printPDF(url) {
    postForm(url, { checkBoxName: checkedValues('checkBoxName') });
}

/** Shows the detail of a statement line. */
function showBillDetailed(url) {
    window.open(url, '_blank');
}

/** Checks that the number typed is not below zero. */
function verifySumber0(input) {
    if (Number(input.value) < 0) {
        alert('数值不能小于0');
        input.value = 0;
    }
}
