// Scripts of the offset pages.

/** Totals the amounts typed while typing. */
function initOnInput() {
    $("#grid input[type='text']").on('input', onGridEdit);
}

/** Posts the offset lines to url. */
function submitData(url) {
    updateData(url);
}

/** Posts the lines ticked in form2, each as its value and the amount typed on its row (crNo`crIt`amount), to url
 * (else the form's own action). */
function updateData(url) {
    var form = document.getElementById('form2');
    if (!form)
        return;
    var items = [];
    $(form).find("input[name='item']:checked").each(function () {
        items.push(this.value + '`' + ($(this).closest('tr').find("input[name='OffsetAmount_']").val() || ''));
    });
    if (items.length === 0) {
        alert('请先勾选要处理的资料');
        return;
    }
    postForm(url || form.getAttribute('action'), { item: items });
}

/** The offset type was changed: the new document page again, with the labels and dialogs of that type. */
function typeChange() {
    location.href = location.pathname.replace(/^.*\//, '').replace(/\..*$/, '') + '.append?type=' + this.value;
}
