// Scripts of the voucher source pages.

/** Picks the cash-flow item of a line: the code into the field codeField of the row. */
function selectCashDialog(input, codeField) {
    pickRow(input, codeField, '请输入现金流量代码');
}
