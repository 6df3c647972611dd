// Scripts of the accounting object page.

/** Adds an accounting object of the kind caption, picked with the dialog given. */
function appendObj(caption, dialog, kind) {
    var code = prompt('请输入' + caption + '代码', '');
    if (code)
        postForm('FrmAccountingObj.appendObj', { code: code, kind: kind === undefined ? '' : kind });
}

/** Adds every object of the kind (url). */
function appendAll(url, kind) {
    if (confirm('确定要全部加入吗？'))
        postForm(url, { type: kind });
}

/** Saves the settings of the objects (the form config). */
function submitConfig(formId) {
    submitForm(formId || 'config');
}
