// Stand-in for the product's React voucher view of TFrmAccBook.modify: an editor of the lines of a draft voucher
// (data.tbNo, loaded through ../services/TAppAccBook.download) or of a voucher being made (data.data, its JSON with
// head isAppend), saved whole through ../services/TAppAccBook.modify; a saved voucher is also shown by its server
// page TFrmAccBook.modify_phone (status buttons, print).
function aui_TFrmAccBookModify(element, data) {
    if (data.tbNo && !data.data) {
        // the editor of a draft, loaded again each time the phone page loads (its status buttons post there)
        $('<iframe class="aui-frame"></iframe>').attr('src', 'TFrmAccBook.modify_phone?tbNo=' + encodeURIComponent(data.tbNo))
            .css({ width: '100%', height: '80vh', border: 0 }).appendTo(element).on('load', function () {
                $.post('../services/TAppAccBook.download', { dataIn: JSON.stringify({ head: { TBNo_: data.tbNo } }) }, function (voucher) {
                    $(element).children('.aui-editor').remove();
                    if (voucher.state > 0 && Number(voucher.head.Status_) === 0)
                        $(element).prepend(aui_TFrmAccBookEditor(voucher));
                    else if (voucher.state > 0)
                        aui_TFrmAccBookTotals(voucher.body || [], function (row, name) { return row[name]; });
                }, 'json');
            });
        return;
    }
    $(element).append(aui_TFrmAccBookEditor(data.data ? JSON.parse(data.data) : { head: {}, body: [] }));
}

// Fills the server page's totals (#totalDR, #totalCR, StrongItem: the figure in its <strong>) from the lines.
function aui_TFrmAccBookTotals(lines, value) {
    var dr = 0, cr = 0;
    $.each(lines, function (i, line) {
        dr += Number(value(line, 'DrAmount_')) || 0;
        cr += Number(value(line, 'CrAmount_')) || 0;
    });
    $('#totalDR strong').text(String(Number(dr.toFixed(4))));
    $('#totalCR strong').text(String(Number(cr.toFixed(4))));
}

// The lines of the voucher as inputs (account code, summary, debit, credit), with its date and summary when it is
// new; 保存 posts head and lines to TAppAccBook.modify and opens the saved voucher.
function aui_TFrmAccBookEditor(voucher) {
    var head = voucher.head || {};
    var box = $('<div class="aui-editor"></div>');
    var message = $('<div class="aui-message" style="color:red"></div>');
    if (head.isAppend) {
        box.append($('<label>日期 </label>').append($('<input name="TBDate_">').val(head.TBDate_ || '')), ' ',
            $('<label>摘要 </label>').append($('<input name="Desc_">').val(head.Desc_ || '')));
    }
    var table = $('<table class="dbgrid"><tr><th>序</th><th>科目代码</th><th>摘要</th><th>借方</th><th>贷方</th><th></th></tr></table>');
    function amount(value) {
        return value === undefined || value === null || value === '' || Number(value) === 0 ? '' : value;
    }
    function addLine(row) {
        var tr = $('<tr></tr>').data('row', row), name = $('<span></span>').text(row.Name_ || '');
        // the account's name goes with the line (TAppAccType2.Download answers it, or its message for an unknown code)
        var code = $('<input name="AccCode_">').val(row.AccCode_ || '').change(function () {
            row.Name_ = '';
            name.text('');
            if ($.trim(this.value))
                $.post('../services/TAppAccType2.Download', { dataIn: JSON.stringify({ head: { Code_: $.trim(this.value) } }) }, function (acc) {
                    if (acc.state > 0 && acc.body)
                        name.text(row.Name_ = acc.body[0].Name_);
                    message.text(acc.state > 0 ? '' : acc.message);
                }, 'json');
        });
        tr.append($('<td class="it"></td>'), $('<td></td>').append(code, ' ', name),
            $('<td></td>').append($('<input name="Desc_">').val(row.Desc_ || '')),
            $('<td></td>').append($('<input name="DrAmount_">').val(amount(row.DrAmount_))),
            $('<td></td>').append($('<input name="CrAmount_">').val(amount(row.CrAmount_))),
            $('<td></td>').append($('<button type="button">删除</button>').click(function () {
                tr.remove();
                number();
            })));
        tr.find('input').on('input', totals);
        table.append(tr);
        number();
    }
    function number() {
        table.find('tr:gt(0)').each(function (i) { $(this).find('.it').text(i + 1); });
        totals();
    }
    function totals() {
        aui_TFrmAccBookTotals(table.find('tr:gt(0)').get(), function (tr, name) { return $.trim($(tr).find('[name=' + name + ']').val()); });
    }
    $.each(voucher.body || [], function (i, row) { addLine(row); });
    if (!(voucher.body || []).length)
        addLine({});
    var add = $('<button type="button">增加行</button>').click(function () { addLine({}); });
    var save = $('<button type="button">保存</button>').click(function () {
        var dataIn = { head: $.extend({}, head), body: [] };
        box.children('label').find('input').each(function () { dataIn.head[this.name] = $(this).val(); });
        table.find('tr:gt(0)').each(function (i) {
            var tr = $(this), dr = $.trim(tr.find('[name=DrAmount_]').val()), cr = $.trim(tr.find('[name=CrAmount_]').val());
            dataIn.body.push($.extend({}, tr.data('row'), { Pit_: head.It_, It_: i + 1, AccCode_: $.trim(tr.find('[name=AccCode_]').val()),
                Desc_: tr.find('[name=Desc_]').val(), DrCr_: cr !== '', Amount_: cr !== '' ? cr : dr, DrAmount_: dr || 0, CrAmount_: cr || 0 }));
        });
        message.text('');
        $.post('../services/TAppAccBook.modify', { dataIn: JSON.stringify(dataIn) }, function (dataOut) {
            if (!(dataOut.state > 0))
                message.text(dataOut.message || '保存失败');
            else if (dataOut.head.flag)
                message.text('借贷不平衡，未保存');
            else
                location.href = 'TFrmAccBook.modify?tbNo=' + encodeURIComponent(dataOut.head.TBNo_ + '-' + dataOut.head.It_);
        }, 'json').fail(function (xhr) {
            message.text((xhr.responseJSON && xhr.responseJSON.message) || xhr.statusText);
        });
    });
    return box.append(table, add, ' ', save, message);
}
