// Scripts of the opening balance page.

/** Picks the accounting object of a line: the code into the field codeField of the row. The page calls it
 * bare once it loads (the fields' own links ask for the codes): nothing to ask then. */
function initObjDailog(input, codeField) {
    if (input === undefined)
        return;
    pickRow(input, codeField, '请输入核算对象代码');
}
