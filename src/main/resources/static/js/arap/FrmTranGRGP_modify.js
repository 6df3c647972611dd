// Scripts of the GR/GP edit page.

/** A source line clicked: its box is ticked and, when none is typed, its amount is taken as the adjustment. */
function selectTrClick(e) {
    var row = $(this);
    var box = row.find("input[name='item']");
    var input = row.find("input[name='amount_']");
    if (box.length === 0 || $(e.target).is('input, a'))
        return;
    box.prop('checked', true);
    if (input.val() === '' || Number(input.val()) === 0)
        input.val(row.find("td[data-field='OriAmount_']").attr('data-value') || '');
}

/** Posts the source lines ticked in form2, each as its value and the adjustment typed on its row
 *  (no`it`part`desc`spec`amount), to url (else the form's own action). */
function submitSelectSrtData(url) {
    var form = document.getElementById('form2');
    var items = [];
    $(form).find("input[name='item']:checked").each(function () {
        items.push(this.value + '`' + ($(this).closest('tr').find("input[name='amount_']").val() || ''));
    });
    postForm(url || form.getAttribute('action'), { item: items });
}
