// Scripts of the payment and receipt pages.

/** Shows the dialog of new lines (#append). */
function appendAP() {
    showAppend();
}

/** Shows the dialog of new lines (#append). */
function appendAR() {
    showAppend();
}

/** Shows the dialog of new lines (#append). */
function appendIV() {
    showAppend();
}

/** Shows the dialog of new lines (#append). */
function appendPF() {
    showAppend();
}

/** Shows the dialog of new lines (#append). */
function appendRF() {
    showAppend();
}

/** Totals the checked lines into #summary. */
function setTotal() {
    showSummary();
}

/** The amount paid of a line was edited. */
function payAmountModify(input) {
    changed = true;
    var total = 0;
    $("input[name='" + input.name + "']").each(function () { total += Number(this.value) || 0; });
    $('#summary').text(total.toFixed(2));
}

/** Computes the amount of a line from its quantity and price. */
function computeAmount(input) {
    var row = $(input).closest('tr');
    var num = Number(row.find("input[name='Num_']").val()) || 0;
    var price = Number(row.find("input[name='OriUP_']").val()) || 0;
    row.find("input[name='OriAmount_']").val((num * price).toFixed(2));
}

/** Posts the lines checked in form2 to url (the documents made from them). */
function submitFinish(url, formId) {
    var form = document.getElementById(formId || 'form2');
    if (!form || $(form).find("input[type='checkbox']:checked").length === 0) {
        alert('请先勾选要处理的资料');
        return;
    }
    form.action = url;
    form.submit();
}

function CRSubmit(url) { submitFinish(url, 'form2'); }

/** Picks the bank account: the code into #BankName_ (or the input given). */
function selectBank(target) { pickCode(target || 'BankName_', '请输入银行账号'); }

/** Picks the summary text of a line. */
function selectAbstract(input) { pickRow(input, 'Subject_', '请输入摘要'); }

/** Shows the sign-off records of a payment application. */
function showFlowRecordPF(tbNo) { showFlowRecord(tbNo); }

/** Shows the list of finished work. */
function showWorkFinish(url) { location.href = url; }

/** Starts the receipt-application page: status as page_main. */
function page_main_RF(status) { page_main(status); }

/** The line of a payment application was changed. */
function PFtrChange(input) { changed = true; }

function changeAP(url) { location.href = url; }
function changeAR(url) { location.href = url; }

/** Asks for the verification code sent to the payer's phone (url sends it). */
function getSendVerifyCode(url) {
    postData(url, {}, function (data) { alert(data.message || '验证码已发送'); });
}

/** Pays the document by the bank (url), with the verification code typed. */
function payAP(url) {
    var code = prompt('请输入验证码', '');
    if (code !== null)
        postForm(url, { verifyCode: code });
}

/** Makes a receipt-decrease document from the receipt tbNo (confirmed first). */
function createRB(tbNo) {
    if (confirm('确定要转应收减少单吗？'))
        confirmCreateRB(tbNo);
}

function confirmCreateRB(tbNo) {
    postForm('TFrmPaidAR.createRB', { tbNo: tbNo });
}

/** Shows the labels of the receipt lines. */
function initLabel() {
    $('label').show();
}
