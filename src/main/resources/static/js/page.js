// Scripts every page loads: forms, lists, document status and the picker dialogs. Needs jQuery.

// The pages select "#" + an id that may be empty (the bank account's config form when none is chosen) and
// expect no element, as jQuery did before 3.0; 3.x throws on "#".
(function ($) {
    var init = $.fn.init;
    $.fn.init = function (selector, context, root) {
        return new init(selector === '#' ? [] : selector, context, root);
    };
    $.fn.init.prototype = $.fn;
})(jQuery);

// ---- forms ----

/** Submits the form of that id (to url, when given), posting opera ("submit" when not given: the page saves). */
function submitForm(formId, opera, url) {
    var form = document.getElementById(formId) || document.forms[formId];
    if (!form)
        return;
    setHidden(form, 'opera', opera === undefined ? 'submit' : opera);
    if (url)
        form.action = url;
    form.submit();
}

/** Sets (adding it when missing) the hidden input name of the form. */
function setHidden(form, name, value) {
    var input = form.querySelector("input[name='" + name + "']");
    if (!input) {
        input = document.createElement('input');
        input.type = 'hidden';
        input.name = name;
        form.appendChild(input);
    }
    input.value = value;
    return input;
}

/** Posts the values (an object; arrays post one value each) to the url, leaving the page. */
function postForm(url, values) {
    var form = document.createElement('form');
    form.method = 'post';
    form.action = url;
    $.each(values || {}, function (name, value) {
        $.each($.isArray(value) ? value : [value], function (i, item) {
            var input = document.createElement('input');
            input.type = 'hidden';
            input.name = name;
            input.value = item;
            form.appendChild(input);
        });
    });
    document.body.appendChild(form);
    form.submit();
}

/** Posts the values by ajax; the answer ({result, message} or text) goes to done. */
function postData(url, values, done) {
    $.ajax({ url: url, type: 'post', data: values, traditional: true })
        .done(function (text) {
            var data = text;
            if (typeof text === 'string') {
                try { data = JSON.parse(text); } catch (e) { data = { result: true, message: text }; }
            }
            done(data || {});
        })
        .fail(function (xhr) { alert(xhr.status + ' ' + xhr.statusText); });
}

/** Shows the message of an answer, then reloads the page (or calls back); by a GET, so a page got by a posted
 * form (a status change) does not post it again. */
function showResult(data, callback) {
    if (data.message)
        alert(data.message);
    if (callback)
        callback(data);
    else if (data.result !== false)
        // read anew (GET): a reload would post again the form that showed the page, such as a status button
        location.replace(location.href.split('#')[0]);
}

/** Shows a waiting sign while the form of that id is submitted. */
function showWaiting(formId) {
    $('#' + formId).on('submit', function () {
        $('#message').text('…').show();
    });
}

/** Checks the required and patterned inputs of the form, then submits it with opera. */
function verifyFiled(formId, opera) {
    var form = document.getElementById(formId);
    if (form && form.reportValidity && !form.reportValidity())
        return;
    submitForm(formId, opera);
}

// ---- dialogs ----

/** "{0} and {1}".format(a, b) fills the numbered places. */
String.prototype.format = function () {
    var args = arguments;
    return this.replace(/\{(\d+)\}/g, function (all, i) { return args[i] !== undefined ? args[i] : all; });
};

/** A box over the page: title, content (HTML), width and height, an OK button unless showButton is false. */
function MessageDialog(title) {
    this.title = title;
    this.content = '';
    this.width = 400;
    this.height = 200;
    this.showButton = true;
}

MessageDialog.prototype.show = function () {
    this.close();
    var shadow = $('<div class="alert-shadow"></div>').appendTo(document.body);
    var box = $('<div class="dialog-box"></div>').css({ width: this.width, 'min-height': this.height }).appendTo(shadow);
    $('<div class="dialog-title"></div>').text(this.title).append(
        $('<a href="javascript:void(0)" class="dialog-close">×</a>').on('click', function () { shadow.remove(); })
    ).appendTo(box);
    $('<div class="dialog-content"></div>').html(this.content).appendTo(box);
    if (this.showButton)
        $('<button type="button">确定</button>').on('click', function () { shadow.remove(); }).appendTo(box);
    this.shadow = shadow;
};

MessageDialog.prototype.focus = function (name) {
    if (this.shadow)
        this.shadow.find("[name='" + name + "']").focus();
};

MessageDialog.prototype.close = function () {
    if (this.shadow)
        this.shadow.remove();
};

/** Asks (title, message); OK runs ok, Cancel (shown when cancel is true) closes the box. */
function Alert(title, message, x, ok, cancel) {
    var box = new MessageDialog(title);
    box.content = $('<div></div>').text(message).html();
    box.showButton = false;
    box.show();
    var buttons = $('<div class="dialog-buttons"></div>').appendTo(box.shadow.find('.dialog-box'));
    $('<button type="button">确定</button>').on('click', function () {
        box.close();
        if (ok)
            ok();
    }).appendTo(buttons);
    if (cancel)
        $('<button type="button">取消</button>').on('click', function () { box.close(); }).appendTo(buttons);
}

/** Shows the hidden block of new lines of the page (#append) in a box. */
function showAppend() {
    if ($('#append').length === 0)
        return;
    var box = new MessageDialog('');
    box.content = $('#append').html();
    box.showButton = false;
    box.show();
    box.shadow.find('input:visible').first().focus();
}

/** Choice of document types: the input inputId holds them, comma separated; the table tableId lists them to check. */
function SelectTbTypeDialog(inputId, tableId, mode) {
    var input = $('#' + inputId);
    var table = $('#' + tableId);
    table.find("input[type='checkbox']").each(function () {
        this.checked = mode === 'all' && !input.val() || (',' + input.val() + ',').indexOf(',' + this.value + ',') >= 0;
    }).on('change', function () {
        input.val(table.find("input[type='checkbox']:checked").map(function () { return this.value; }).get().join(','));
    });
}

// ---- lists ----

/** Shows or hides the element of that id (a detail line of a list). */
function displaySwitchID(id) {
    $('#' + id).toggle();
}

/** Shows or hides the detail lines of the list row of that number. */
function displaySwitch(recNo) {
    $("[id^='tr" + recNo + "_']").toggle();
}

/** Checks or clears every box named name, as the box given. */
function checkAll(box, name) {
    $("input[type='checkbox'][name='" + name + "']").prop('checked', box.checked);
}

/** The checked values of the boxes named name. */
function checkedValues(name) {
    return $("input[type='checkbox'][name='" + name + "']:checked").map(function () { return this.value; }).get();
}

/** Marks a list row when its box is checked, and checks its box when the row is clicked. */
function trCheck() {
    $('table tr').has("input[type='checkbox']").off('click.trCheck').on('click.trCheck', function (e) {
        var box = $(this).find("input[type='checkbox']").first();
        if (e.target.tagName !== 'INPUT' && e.target.tagName !== 'A')
            box.prop('checked', !box.prop('checked'));
        $(this).toggleClass('checked', box.prop('checked'));
    });
}

/** Scrolls back to the list row last worked on (kept per page). */
function trPosition() {
    var key = 'trPosition:' + location.pathname;
    var row = sessionStorage.getItem(key);
    if (row && document.getElementById(row))
        document.getElementById(row).scrollIntoView({ block: 'center' });
    $('table tr[id]').off('click.trPosition').on('click.trPosition', function () {
        sessionStorage.setItem(key, this.id);
    });
}

/** Clears the hidden input beside a text input that the user empties (a code beside its name). */
function clearNearHidden() {
    $("input[type='text']").off('input.clearNear').on('input.clearNear', function () {
        if (this.value === '')
            $(this).siblings("input[type='hidden']").val('');
    });
}

/** Prepares a page by its document status: inputs are read-only unless the status is draft (0). */
function page_main(status) {
    if (status !== undefined && Number(status) !== 0)
        $('form.modify input[type=text], #grid input[type=text]').prop('readonly', true);
    clearNearHidden();
}

/** Saves the document being edited every seconds seconds (0 or empty: never). */
function initTran(seconds) {
    var delay = Number(seconds);
    if (!delay)
        return;
    setInterval(function () {
        var button = $("button[onclick^='saveTran']").first();
        if (button.length && changed)
            button.click();
    }, delay * 1000);
}

var changed = false;

/** A grid cell was edited: mark the page changed and total the amounts. */
function onGridEdit() {
    changed = true;
    var total = 0;
    $("#grid input[name='OriAmount_'], #grid input[name='Amount_']").each(function () {
        total += Number(this.value) || 0;
    });
    $('#totalAmount').text(total.toFixed(2));
}

/** Turns the amounts of a list into a total shown in #summary (rows checked, else all). */
function showSummary() {
    var total = 0;
    $("input[type='checkbox']:checked").each(function () {
        total += Number($(this).attr('data-amount')) || 0;
    });
    $('#summary').text(total.toFixed(2));
}

/** Hides the toolbar on phones. */
function hidePhoneToolBar() {
    $('.page-toolbar').hide();
}

/** Copies the text of the element. */
function copyText(element) {
    var text = $(element).text();
    if (navigator.clipboard)
        navigator.clipboard.writeText(text);
}

/** Posts the checked boxes of form with the status to url (batch confirm or cancel). */
function batchUpdateStatusAll(formId, status, url) {
    var form = document.getElementById(formId);
    if (!form || $(form).find("input[type='checkbox']:checked").length === 0) {
        alert('请先勾选要处理的资料');
        return;
    }
    form.action = url;
    setHidden(form, 'opera', status);
    form.submit();
}

/** Prints the lines checked in the list (boxes named items, posted as items to url, which reads them so),
 *  with the hidden fields of the page's form that posts to url. */
function batchPrint(url) {
    var items = checkedValues('items');
    if (items.length === 0) {
        alert('请先勾选要打印的单据');
        return;
    }
    var values = { items: items };
    $("form[action='" + url + "'] input[type='hidden'][name]").each(function () {
        values[this.name] = this.value;
    });
    postForm(url, values);
}

/** Posts the year-month of the footer (#YearMonth) to url. */
function total(url) {
    postForm(url, { ym: $('#YearMonth').val() });
}

/** Marks the page's work finished: posts the form to url. */
function updateFinish(url) {
    postForm(url, {});
}

// ---- documents ----

/** Deletes the body line it of the document (confirmed first); then reloads or calls back. */
function deleteAlter(url, it, message, callback) {
    if (!confirm(message || '确定要删除此笔资料吗？'))
        return;
    postData(url, { it: it }, function (data) {
        showResult(data, callback);
    });
}

/** After a line is deleted (deleteAlter): the page again, with its lines and totals. */
function deleteCall(data) {
    if (data.result !== false)
        location.replace(location.pathname + location.search);
}

/** Submits the status button pressed (confirm, undo), after a confirmation. */
function updateStatus() {
    var button = event && event.target;
    if (!confirm('确定要变更单据状态吗？')) {
        if (event)
            event.preventDefault();
        return false;
    }
    if (button && button.form && button.type !== 'submit') {
        setHidden(button.form, button.name, button.value);
        button.form.submit();
    }
    return true;
}

/** Shows the sign-off records of the document: the showFlowRecord page of the form of this page. */
function showFlowRecord(tbNo) {
    location.href = location.pathname.replace(/^.*\//, '').replace(/\..*$/, '') + '.showFlowRecord?TBNo='
        + encodeURIComponent(tbNo || '');
}

/** Posts the sign-off (agree or not, with the remark of #checkRemark) to url. */
function submitCheck(url) {
    var agree = $('#checkRemarkHtml').attr('data-agree');
    var remark = $('#checkRemark').val();
    if (agree === '0' && !remark) {
        $('#checkMsg').text('请输入签核备注');
        return;
    }
    var form = document.getElementById('deleteBody') || document.forms[0];
    var params = new URLSearchParams(location.search);
    postForm(url, {
        isAgree: agree === undefined ? '1' : agree,
        flowRemark: remark,
        flowIt: params.get('flowIt') || '',
        flowTBNo: params.get('tbNo') || ''
    });
}

/** Picks the accounting object of a grid line: the code into the field codeField of the row. */
function selectObjDialog(input, codeField) {
    pickRow(input, codeField, '请输入辅助核算代码');
}

/** Picks the account of a grid line: the code into codeField; the fields clearFields are emptied. */
function selectAccDialog(input, codeField, clearFields) {
    if (pickRow(input, codeField, '请输入科目代码') && clearFields) {
        $.each(clearFields.split(','), function (i, field) {
            $(input).closest('tr').find("input[name='" + field + "']").val('');
        });
    }
}

function pickRow(input, codeField, caption) {
    var row = $(input).closest('tr');
    var code = prompt(caption, row.find("input[name='" + codeField + "']").val() || '');
    if (code === null)
        return false;
    row.find("input[name='" + codeField + "']").val(code);
    $(input).val(code);
    onGridEdit();
    return true;
}

/** Dialogs building formulas of the report templates: the text typed goes into the page's formula field. */
function showMathDialog(kind) { insertFormula('math(', kind); }
function showRowDialog(kind) { insertFormula('row(', kind); }
function showAcDialog() { insertFormula('ac(', ''); }

function insertFormula(head, kind) {
    var args = prompt('请输入函数参数', '');
    if (args === null)
        return;
    var input = $('#Formula_, #CashFormula_')[0] || document.activeElement;
    if (input)
        $(input).val(($(input).val() || '') + head + args + ')');
}

// ---- picker dialogs ----
// Each is called with the id of the input it fills (for a code beside its name: "code,name"), and
// may be given more arguments; without an input of that id, the input clicked is filled.

function dialogInputs(target) {
    var ids = String(target || '').split(',');
    var code = document.getElementById(ids[0]);
    if (!code && document.activeElement && document.activeElement.tagName === 'INPUT')
        code = document.activeElement;
    var name = ids.length > 1 ? document.getElementById(ids[1]) : null;
    if (!name && code)
        name = $(code).nextAll("input[type='text']").get(0) || null;
    return { code: code, name: name };
}

/** Asks for a code (and fills the name input with it when there is one). */
function pickCode(target, caption, service) {
    var inputs = dialogInputs(target);
    if (!inputs.code)
        return;
    var value = prompt(caption, inputs.code.value);
    if (value === null)
        return;
    inputs.code.value = value;
    if (inputs.name && inputs.name !== inputs.code)
        inputs.name.value = value;
    // a customer or supplier: its short name from the service that answers it (the pages check the name against it)
    if (service && inputs.name && inputs.name !== inputs.code && value)
        $.post('../services/' + service, { dataIn: JSON.stringify({ head: { Code_: value } }) }, function (data) {
            if (data.state > 0)
                inputs.name.value = data.head.ShortName_;
        }, 'json');
    $(inputs.code).trigger('change');
}

/** Asks for a date; kind "YearMonth" asks for yyyyMM. */
function pickDate(target, kind) {
    var ids = String(target || '').split(',');
    var yearMonth = kind === 'YearMonth' || target === 'YearMonth';
    $.each(ids, function (i, id) {
        var input = document.getElementById(id) || (i === 0 ? document.activeElement : null);
        if (!input || input.tagName !== 'INPUT')
            return;
        var value = prompt(yearMonth ? '请输入年月（yyyyMM）' : '请输入日期（yyyy-MM-dd）', input.value);
        if (value !== null)
            input.value = value;
    });
}

function showDateDialog(target, kind) { pickDate(target, kind); }
function showYMDialog(target) { pickDate(target, 'YearMonth'); }

function showCusDialog(target) { pickCode(target, '请输入客户代码', 'TAppCusInfo.DownloadSingle'); }
function clickShowCusDialog(target) { pickCode(target, '请输入客户代码'); }
function showCusTypeDialog(target) { pickCode(target, '请输入客户类别'); }
function showSupDialog(target) { pickCode(target, '请输入供应商代码', 'TAppSupInfo.Download'); }
function showSupDialog2(target) { pickCode(target, '请输入供应商代码', 'TAppSupInfo.Download'); }
function clickShowSupDialog(target) { pickCode(target, '请输入供应商代码'); }
function showPerSupDialog(target) { pickCode(target, '请输入供应商代码', 'TAppSupInfo.Download'); }
function showstaffSupDialog(target) { pickCode(target, '请输入供应商代码'); }
function selectSupBank(target) { pickCode(target, '请输入供应商银行账号'); }
function showUserDialog(target) { pickCode(target, '请输入人员代码'); }
function showWorker(target) { pickCode(target, '请输入员工代码'); }
function showsalesmanDialog(target) { pickCode(target, '请输入业务人员代码'); }
function showNumberPlateHrCodeDialog(target) { pickCode(target, '请输入车牌号或员工代码'); }
function showPayeeDialog(target) { pickCode(target, '请输入收款人'); }
function showDepartmentDialog(target) { pickCode(target, '请输入部门代码'); }
function showBrandDialog(target) { pickCode(target, '请输入商品品牌'); }
function showProductClassDialog(target) { pickCode(target, '请输入商品类别'); }
function showProductDialog(target) { pickCode(target, '请输入商品料号'); }
function showPartStockDialog(target) { pickCode(target, '请输入商品料号'); }
function showWareClassDialog(target) { pickCode(target, '请输入资产类别'); }
function showMoveCategory(target) { pickCode(target, '请输入异动类别'); }
function showBOMProcessDialogDialog(target) { pickCode(target, '请输入制程代码'); }
function showAccountEditDialog(target) { pickCode(target, '请输入会计科目代码'); }
function showAccountWindowDialog(target) { pickCode(target, '请输入会计科目代码'); }
function showARAPSubjectDialog(target) { pickCode(target, '请输入科目代码'); }
function showCashFlowDialog(target) { pickCode(target, '请输入现金流量代码'); }
function accountingItemDialog(target) { pickCode(target, '请输入核算项目代码'); }
function accountingObjDialog(target) { pickCode(target, '请输入核算对象代码'); }
function showItemObjDialog(target) { pickCode(target, '请输入核算对象代码'); }
function showChargeDialog(target) { pickCode(target, '请输入费用类别代码'); }
function showSettleDialog(target) { pickCode(target, '请输入结算方式'); }
function showsaBankNameDialog(target) { pickCode(target, '请输入银行名称'); }
function showVipCardDialog(target) { pickCode(target, '请输入会员卡号'); }
function showAreaDialog(target) { pickCode(target, '请输入地区'); }
function showFastCorpDialog(target) { pickCode(target, '请输入公司代码'); }
function showCpbillTypeDialog(target) { pickCode(target, '请输入应付对账类别'); }
function showCrbillTypeDialog(target) { pickCode(target, '请输入应收对账类别'); }
function clickShowOffsetDialog(target) { pickCode(target, '请输入冲账单号'); }
function showTBDialog(target) { pickCode(target, '请输入单别'); }
function showPresetDialog(target) { pickCode(target, '请输入预设代码'); }
function showReceiveDispatchDialog(target) { pickCode(target, '请输入收发类别'); }
function showAdvertContentDialog(target) { pickCode(target, '请输入看板内容代码'); }
function selectGroup(target) { pickCode(target, '请输入通讯组别'); }
function showSourceClassDialog(target) { pickCode(target, '请输入凭证类'); }
function showCusDialog2(target) { pickCode(target, '请输入客户代码'); }
function showAPObjDialog(target) { pickCode(target, '请输入付款对象代码'); }

/** The on-screen number pad of an amount input (the input of that id); a PC types with its own keys. */
function KeyBoard(inputId) {
    $('#' + inputId).attr('inputmode', 'decimal');
}

/** The amount typed into the input: keeps only the characters of a number. */
function payAmountModify(input) {
    input.value = input.value.replace(/[^\d.-]/g, '');
    changed = true;
}

/** The items checked in the boxes named name, to add from documents of type tb to one of type target. */
function getParams(tb, target, name) {
    return { tb: tb, target: target, items: checkedValues(name) };
}

/**
 * Adds the checked lines (params.items, "TBNo`It") of documents of type params.tb to the document of type
 * params.target being edited. A page that names that document's page (chargeUrl, "<form>.modify") hands the
 * lines to "<form>.copy<tb>To<target>", which answers {msg, num} ahead of anything else it writes; the page of
 * the document follows when msg is empty. Other pages (the asset documents' pick lists) hand them to their own
 * form's "appendFrom<tb>", which answers {msg, num}, num when the lines were added.
 */
function shop_addTBNo(params) {
    if (!params || params.items.length === 0) {
        alert('请先勾选要加入的资料');
        return;
    }
    var form = (params.chargeUrl || location.pathname.replace(/^.*\//, '')).replace(/\..*$/, '');
    var url = params.chargeUrl ? form + '.copy' + params.tb + 'To' + params.target : form + '.appendFrom' + params.tb;
    $.ajax({ url: url, type: 'post', traditional: true,
        data: { products: params.items }, dataType: 'text' }).done(function (text) {
        var answer;
        try {
            answer = JSON.parse(text);
        } catch (e) {
            var found = /^\s*(\{[\s\S]*?\})/.exec(text);
            answer = found ? JSON.parse(found[1]) : { msg: text };
        }
        if (answer.msg)
            alert(answer.msg);
        if (!answer.msg || answer.num !== undefined)
            location.href = params.chargeUrl || form + '.modify';
    });
}

// ---- document pages ----
// Called by the buttons of the document pages (save, void) and by the lines and steps of the receipt,
// payment and statement pages, whichever of their scripts each page loads.

/**
 * Adds a line to the document being edited: asks its summary (the input of id target holds the default)
 * and the values named asked (amount by default), posted to "<this form>.appendBody". Given the id of a
 * form instead (a list of lines chosen), submits that form.
 */
function appendLine(target, asked) {
    var input = document.getElementById(target || '');
    if (input && input.tagName === 'FORM') {
        submitForm(target);
        return;
    }
    var values = { subject: prompt('请输入摘要', input ? input.value : '') };
    if (values.subject === null)
        return;
    var captions = { unit: '请输入单位', num: '请输入数量', amount: '请输入金额' };
    var names = asked || ['amount'];
    for (var i = 0; i < names.length; i++) {
        values[names[i]] = prompt(captions[names[i]], '');
        if (values[names[i]] === null)
            return;
    }
    postForm(location.pathname.replace(/^.*\//, '').replace(/\..*$/, '') + '.appendBody', values);
}

function appendAP(target) { appendLine(target); }
function appendAR(target) { appendLine(target); }
function appendPF(target) { appendLine(target); }
function appendRF(target) { appendLine(target); }
function appendIV(target) { appendLine(target, ['unit', 'num', 'amount']); }

/** Computes the amount of a line from its quantity and price; without input (the rebate rate of
 *  TFrmPaidAR.createRB), the adjustment from the receipt amount and the rate as a percentage. */
function computeAmount(input) {
    if (input === undefined) {
        var value = function (name) { return Number($("[name='" + name + "']").val()) || 0; };
        $("[name='AdjustAmount_']").val((value('OriAmount_') * value('Scale_') / 100).toFixed(2));
        return;
    }
    var row = $(input).closest('tr');
    var num = Number(row.find("input[name='Num_']").val()) || 0;
    var price = Number(row.find("input[name='OriUP_']").val()) || 0;
    row.find("input[name='OriAmount_']").val((num * price).toFixed(2));
}

/** Posts the lines checked in form2 to url (the documents made from them). */
function submitFinish(url, formId) {
    var form = document.getElementById(formId || 'form2');
    var dialog = $('#bankDialog');
    if (!form && dialog.length)
        form = $("<form method='post'></form>").appendTo(document.body).get(0);
    else if (!form || $(form).find("input[type='checkbox']:checked").length === 0) {
        alert('请先勾选要处理的资料');
        return;
    }
    // the bank chosen in the dialog of selectBank goes with them
    dialog.find('input[name]').each(function () { setHidden(form, this.name, this.value); });
    form.action = url;
    form.submit();
}

/** Shows the bank dialog the page wrote into html (a bank input and the confirm that calls submitFinish). */
function selectBank() {
    if (typeof html === 'undefined')
        return;
    $('#bankDialog').remove();
    $("<div id='bankDialog'></div>").html(html).appendTo(document.body);
}

/** Shows the sign-off records of a payment application. */
function showFlowRecordPF(tbNo) { showFlowRecord(tbNo); }

/** Shows the list of finished work. */
function showWorkFinish(url) { location.href = url; }

/** Starts the receipt-application page: status as page_main. */
function page_main_RF(status) { page_main(status); }

/** Changes a line of a paid document: the form formId (its hidden newSubject, newAmount filled from the
 *  line's inputs) goes to url with the reason typed (#Reason) as opera. */
function changeAP(url, formId) {
    var form = document.getElementById(formId);
    setHidden(form, 'newSubject', $(form).find("input[name='Subject_']").val() || '');
    setHidden(form, 'newAmount', $(form).find("input[name='Amount_']").val() || '');
    submitForm(formId, $('#Reason').val() || '', url);
}

function changeAR(url, formId) { changeAP(url, formId); }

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

/** With the receipt tbNo: opens the page making its receipt-decrease document; without (the button of that
 *  page): posts the adjustment typed there to TFrmPaidAR.confirmCreateRB and shows the document made. */
function confirmCreateRB(tbNo) {
    if (tbNo !== undefined) {
        postForm('TFrmPaidAR.createRB', { tbNo: tbNo });
        return;
    }
    var value = function (name) { return $("[name='" + name + "']").val() || ''; };
    postData('TFrmPaidAR.confirmCreateRB', { tbNo: value('tbNo'), cusCode: value('cusCode'),
        amount: value('AdjustAmount_'), subject: value('AdjustSubject_'), remark: value('AdjustRemark_') }, function (data) {
        var box = new MessageDialog('');
        box.content = data.message || '';
        box.show();
    });
}

/** Shows the labels of the receipt lines. */
function initLabel() {
    $('label').show();
}

/** Saves the document: the head form of the button and the lines of #grid go as "data" (JSON) to url. */
function saveTran(url, button) {
    var form = button && button.form ? button.form : document.getElementById('form1');
    var head = {};
    $(form).find('input[name], select[name], textarea[name]').each(function () {
        if (this.type === 'checkbox')
            head[this.name] = this.checked;
        else if (this.type !== 'button' && this.type !== 'submit')
            head[this.name] = this.value;
    });
    // a read-only field shown as text goes with its text
    $(form).find('.field').has('span.text').each(function () {
        var name = $(this).find('label').attr('for');
        if (name && !(name in head))
            head[name] = $(this).find('span.text').text();
    });
    postData(url, { data: JSON.stringify({ head: head, body: gridRows('grid') }) }, function (data) {
        changed = false;
        showResult(data);
    });
}

/** The edited lines of the grid of that id: the inputs of each row, with It_ (the row key, else its It_ cell, else its number);
 *  with changedOnly, only the lines where the user changed an input, a select or a line's flag. */
function gridRows(gridId, changedOnly) {
    var rows = [];
    $('#' + gridId + " tr[id$='_0']").each(function () {
        // a page may show read-only grids of the same id (the source document, the template): their lines stay
        if ($(this).add($(this).nextUntil("tr[id$='_0']")).find('input[name], select[name], td[data-value]').length === 0)
            return;
        if (changedOnly && $(this).add($(this).nextUntil("tr[id$='_0']")).find('input[name], select[name]').filter(function () {
            if (this.tagName === 'SELECT')
                return this.options[this.selectedIndex] !== ($(this).find('option[selected]')[0] || this.options[0]);
            return this.type === 'checkbox' ? this.value === 'true' && this.checked !== this.defaultChecked
                : this.value !== this.defaultValue;
        }).length === 0)
            return;
        var row = {};
        var id = this.id.match(/^tr(\d+)_0$/);
        row.It_ = $(this).attr('data-rowid') || $(this).find("td[data-field='It_']").attr('data-value') || (id ? id[1] : '');
        $(this).add($(this).nextUntil("tr[id$='_0']")).find('input[name], select[name]').each(function () {
            if (this.type !== 'checkbox')
                row[this.name] = this.value;
            else if (this.value === 'true')
                // a flag of the line (its box posts "true"), not the box that picks the line
                row[this.name] = this.checked;
        });
        $(this).add($(this).nextUntil("tr[id$='_0']")).find('td[data-field]').each(function () {
            var name = $(this).attr('data-field');
            if (!(name in row))
                row[name] = $(this).attr('data-value');
        });
        rows.push(row);
    });
    return rows;
}

/** Voids the document after a confirmation: posts the button's status. */
function cancelAlter(button) {
    if (!confirm('确定要作废此单据吗？'))
        return;
    if (button && button.form) {
        setHidden(button.form, button.name, button.value);
        button.form.submit();
    }
}

/** A line edited on a phone: its value is kept with its line number (data-*). */
function onGridEdit_phone(input) {
    changed = true;
    $(input).attr('data-changed', '1');
}

/** Shows the documents sent (url). */
function showSendList(url) { location.href = url; }

/** Picks the department of the list. */
function selectDept(target) { pickCode(target, '请输入部门代码'); }

/** Checks or clears all the boxes of the list. */
function allClick(box) {
    $("input[type='checkbox'][name='checkBoxName']").prop('checked', box.checked);
}

/** Marks the row of the box clicked. */
function onRowClick(box) {
    $(box).closest('tr').toggleClass('checked', box.checked);
}

/** Hides the rows whose amounts are all zero. */
function cleanZero() {
    $('#grid tr').each(function () {
        var nonZero = $(this).find('td').filter(function () { return /[1-9]/.test($(this).text()); }).length;
        if ($(this).find('td').length && nonZero === 0)
            $(this).hide();
    });
}

/** Checks that the number typed is not below zero. */
function verifySumber0(input) {
    if (Number(input.value) < 0) {
        alert('数值不能小于0');
        input.value = 0;
    }
}

/** Copies the document (type tb, number tbNo): the pages of that kind then offer to paste it. */
function saveTicket(tb, tbNo) {
    postData('FrmTicket', { tb: tb, tbNo: tbNo }, function (data) { showResult(data); });
}

/** Decimal sums and products of the numbers (or their text) typed into a form, without binary fraction error. */
function MathUtils() {
    function digits(n) { var s = String(n), i = s.indexOf('.'); return i < 0 ? 0 : s.length - i - 1; }
    this.add = function (a, b) {
        a = Number(a) || 0; b = Number(b) || 0;
        var m = Math.pow(10, Math.max(digits(a), digits(b)));
        return (Math.round(a * m) + Math.round(b * m)) / m;
    };
    this.mul = function (a, b) {
        a = Number(a) || 0; b = Number(b) || 0;
        var da = digits(a), db = digits(b);
        return Number(String(a).replace('.', '')) * Number(String(b).replace('.', '')) / Math.pow(10, da + db);
    };
}
