// Scripts of the expense image page.

/** Shows the images of the page. */
function initCanvas() {
    $('.info-card-image img').css('max-width', '100%');
}

/** Adds the image (code) to a reimbursement (url). */
function appendDetailER(code, url) { postForm(url, { code: code }); }

/** Takes the image (code) out of its reimbursement (url). */
function deleteDetailER(code, url) {
    if (confirm('确定要移除吗？'))
        postForm(url, { code: code, delete: '1' });
}

/** Picks the reimbursement of the image. */
function selectER(target) { pickCode(target, '请输入报销单号'); }

/** Picks the expense type on a phone. */
function selectCharge_phone(target) { pickCode(target, '请输入费用类别代码'); }

/** Starts the page: an image opens in the viewer when clicked (the viewer is set up by the page). */
function init() {
    $('.info-card-image img').css('cursor', 'pointer');
}
