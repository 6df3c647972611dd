// Scripts of the simple bookkeeping page.

/** Sets the default values of the form. */
function initValue() {
    var today = new Date().toISOString().substring(0, 10);
    $("input[name='TBDate_']").each(function () { if (!this.value) this.value = today; });
}

/** Computes the total of the amounts typed. */
function compute() { onGridEdit(); }

/** Reads a member card by its number. */
function getVipInfo(target) { pickCode(target, '请输入会员卡号'); }

/** Reads a QR code (its text typed). */
function scanQrCode(image) {
    var text = prompt('请输入二维码内容', '');
    if (text)
        $(image).closest('form').find("input[type='text']").first().val(text);
}
