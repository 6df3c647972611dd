// Scripts of the expense camera page.

/** Chooses the photo again. */
function uploadQRCode() {
    $("input[type='file']").val('').click();
}

/** Uploads the photo with its fields (form1). */
function submitCamera() {
    var form = document.getElementById('form1');
    if ($(form).find("input[type='file']").val() === '') {
        alert('请先选择图片');
        return;
    }
    form.submit();
}
