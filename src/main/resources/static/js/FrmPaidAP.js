// Scripts of the payment and receipt pages.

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

function CRSubmit(url) { submitFinish(url, 'form2'); }

/** Picks the summary text of a line. */
function selectAbstract(input) { pickRow(input, 'Subject_', '请输入摘要'); }

/** The line of a payment application was changed. */
function PFtrChange(input) { changed = true; }
