// Stand-in for the product's React voucher view of TFrmAccBook.modify (read only): the voucher (data.tbNo) shown by its server page
// TFrmAccBook.modify_phone; a voucher being made (data.data, its JSON) shown as a list of its lines.
function aui_TFrmAccBookModify(element, data) {
    if (data.tbNo && !data.data) {
        $('<iframe class="aui-frame"></iframe>').attr('src', 'TFrmAccBook.modify_phone?tbNo=' + encodeURIComponent(data.tbNo))
            .css({ width: '100%', height: '80vh', border: 0 }).appendTo(element);
        return;
    }
    var voucher = data.data ? JSON.parse(data.data) : { head: {}, body: [] };
    var table = $('<table class="dbgrid"><tr><th>序</th><th>摘要</th><th>科目</th><th>借方</th><th>贷方</th></tr></table>');
    $.each(voucher.body || [], function (i, row) {
        var amount = Number(row.Amount_) || 0;
        var debit = row.DrCr_ === '贷' || row.DrCr_ === 'false' || row.DrCr_ === false ? '' : amount;
        $('<tr></tr>').append($('<td></td>').text(row.It_ || i + 1), $('<td></td>').text(row.Desc_ || ''),
            $('<td></td>').text((row.AccCode_ || '') + ' ' + (row.AccName_ || '')),
            $('<td align="right"></td>').text(debit), $('<td align="right"></td>').text(debit === '' ? amount : ''))
            .appendTo(table);
    });
    $(element).append(table);
}
