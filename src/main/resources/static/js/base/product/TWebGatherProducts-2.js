// Scripts of the product pick lists.

/** Adds the products checked (chkPartCode) with the quantity typed in the footer to the document of type tb. */
function postPartCode(clean, close, tb) {
    var items = checkedValues('chkPartCode');
    if (items.length === 0) {
        alert('请先勾选商品');
        return;
    }
    var num = $('.footer-operation input[type=text]').val() || '1';
    postForm(location.pathname.replace(/^.*\//, '').replace(/\..*$/, '') + '.appendBody',
        { tb: tb, num: num, chkPartCode: items });
}
