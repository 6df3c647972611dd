// Stand-in for the product's React ledger view of FrmSubsidiaryLedger: the account ledger for the search values (data), shown by
// its server page FrmSubsidiaryLedger.execute1.
function aui_FrmSubsidiaryLedger(element, data) {
    // an account given (a drill-down from another report): its ledger is queried at once
    var query = $.extend({}, data || {}, data && data.StartCode_ ? { submit: 'submit' } : {});
    $('<iframe class="aui-frame"></iframe>').attr('src', 'FrmSubsidiaryLedger.execute1?' + $.param(query))
        .on('load', function () {
            // its search posts to FrmSubsidiaryLedger (this view, which reads no search values): in the frame it queries itself
            $(this).contents().find("form[action='FrmSubsidiaryLedger']").attr('action', 'FrmSubsidiaryLedger.execute1');
        })
        .css({ width: '100%', height: '80vh', border: 0 }).appendTo(element);
}
