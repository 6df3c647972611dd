// Scripts of the opening balance page.

/** Picks the accounting object of a line: the code into the field codeField of the row. */
function initObjDailog(input, codeField) {
    pickRow(input, codeField, '请输入核算对象代码');
}
