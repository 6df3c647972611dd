// Scripts of the office item pages.

/** Picks the warehouse of a line: the code into the field codeField of the row. */
function selectPartCWCode(input, codeField) {
    pickRow(input, codeField, '请输入仓别');
}
