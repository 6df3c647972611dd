// Scripts of the document edit pages.

/** A head amount or rate was edited: the tax and amount follow. */
function onThEdit(input) {
    changed = true;
    var form = $(input).closest('form');
    var amount = Number(form.find("input[name='Amount_']").val()) || 0;
    var rate = Number(form.find("input[name='TaxRate_']").val()) || 0;
    form.find("input[name='Tax_']").val((amount * rate / (100 + rate)).toFixed(2));
}

/** Saves the lines of #grid the user edited to url; the lines left as the page wrote them (the opening balance,
 *  the total line) are not posted. */
function updateData(url) {
    postData(url, { data: JSON.stringify({ head: {}, body: gridRows('grid', true) }) }, function (data) {
        showResult(data);
    });
}

/** Posts the head form of that id to url (its values, changed), with the reason typed in #Reason as opera. */
function changeHead(formId, url) {
    var form = document.getElementById(formId);
    if (!form)
        return;
    setHidden(form, 'opera', $('#Reason').val() || '');
    form.action = url;
    form.submit();
}

/** Shows the dialog of new lines of the document (#append). */
function appendFY() {
    showAppend();
}

/** Picks the expense type of a line: the code into the field codeField of the row. */
function selectCharge(input, codeField) {
    pickRow(input, codeField, '请输入费用类别代码');
}

/** Picks the accounting item of a line: the code into the field codeField of the row. */
function selectItemDialog(input, codeField) {
    pickRow(input, codeField, '请输入核算项目代码');
}

/** Adds the items checked (see getParams) to the document. */
function shop_addTBNo(params) {
    if (!params || params.items.length === 0) {
        alert('请先勾选要加入的资料');
        return;
    }
    postForm(params.chargeUrl ? params.chargeUrl.replace(/\.modify$/, '.appendBody') : 'FrmShopping.append',
        { tb: params.tb, target: params.target, items: params.items });
}

/** The items checked in the boxes named name, to add from a document of type tb to one of type target. */
function getParams(tb, target, name) {
    return { tb: tb, target: target, items: checkedValues(name) };
}

/** Sign-off: agree with the step it of the document tbNo. */
function agree(flowIt, tbNo) {
    signOff('1', flowIt, tbNo);
}

/** Sign-off: do not agree (a remark is asked). */
function disAgree(flowIt, tbNo) {
    signOff('0', flowIt, tbNo);
}

function signOff(agree, flowIt, tbNo) {
    var box = $('#checkRemarkHtml');
    box.attr('data-agree', agree).show();
    var form = document.getElementById('deleteBody');
    if (form) {
        setHidden(form, 'isAgree', agree);
        setHidden(form, 'flowIt', flowIt);
        setHidden(form, 'flowTBNo', tbNo);
    }
}

/** Refuses the document (sign-off not agreed). */
function refuse() {
    var params = new URLSearchParams(location.search);
    disAgree(params.get('flowIt') || '', params.get('tbNo') || '');
}

/** Shows the groups of the edit form as tabs. */
function initTabModel() {
    $('.form-group-caption').css('cursor', 'pointer').off('click.tab').on('click.tab', function () {
        $(this).closest('li').nextUntil(':has(.form-group-caption)').toggle();
    });
}
