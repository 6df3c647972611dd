// Scripts of the voucher edit page.

/** Opens the page making a voucher (url). */
function appendAC(url) { location.href = url; }

/** Checks the voucher date typed (yyyy-MM-dd). */
function validateAcDate(input) {
    if (input.value && !/^\d{4}-\d{2}-\d{2}$/.test(input.value)) {
        alert('日期格式应为 yyyy-MM-dd');
        input.focus();
    }
}
