// Scripts of the simple bookkeeping page.

/** Sets the default values of the form, then fills it from the book's row (JSON) the page hands over. */
function initValue(json) {
    var today = new Date().toISOString().substring(0, 10);
    $("input[name='TBDate_']").each(function () { if (!this.value) this.value = today; });
    if (!json)
        return;
    var row = typeof json === 'string' ? JSON.parse(json) : json;
    $('#Content_').val(row.Content_ || '');
    compute();
    $("#bookkeeping input[name='PayType_'][value='" + (row.PayType_ || 0) + "']").prop('checked', true);
    ['Mobile_', 'Name_', 'TotalIntegral', 'IntegralAmount_', 'GiveAmount_', 'Remark_'].forEach(function (f) {
        if (row[f] != null)
            $("#bookkeeping input[name='" + f + "']").val(row[f]);
    });
}

/** Sums the amounts written in 营业输入 (Content_) into 合计 (#total) and the posted Amount_. */
function compute() {
    var total = 0;
    ($('#Content_').val().match(/\d+(\.\d+)?/g) || []).forEach(function (n) { total += Number(n); });
    $('#total').text(Number(total.toFixed(2)));
    $("#bookkeeping input[name='Amount_']").val(total.toFixed(2));
}

/** Reads the member of the mobile number typed (FrmSimpleBookKeeping.getVipInfo): name and points. */
function getVipInfo() {
    var mobile = $('#Mobile_').val();
    if (!mobile)
        return;
    $.getJSON('FrmSimpleBookKeeping.getVipInfo', { mobile: mobile }, function (data) {
        $('#Name_').val(data.result ? data.name : '');
        $('#TotalIntegral').val(data.result ? data.totalIntegral : '');
        $('#IntegralAmount_').val(data.result ? data.integralAmount : '');
    });
}

/** Reads a QR code (its text typed). */
function scanQrCode(image) {
    var text = prompt('请输入二维码内容', '');
    if (text)
        $(image).closest('form').find("input[type='text']").first().val(text);
}
