// Scripts of the voucher edit page.

/** Opens the page making a voucher (url) on the date typed beside the button (#YearMonth). */
function appendAC(url) {
    location.href = url + '?YearMonth=' + encodeURIComponent($('#YearMonth').val() || '');
}

/** Checks the voucher date typed (#YearMonth, yyyy-MM-dd), then opens the page making a voucher (url) on it. */
function validateAcDate(url) {
    var input = document.getElementById('YearMonth');
    if (input && input.value && !/^\d{4}-\d{2}-\d{2}$/.test(input.value)) {
        alert('日期格式应为 yyyy-MM-dd');
        input.focus();
        return;
    }
    appendAC(url);
}
