// Scripts of the contacts page.

/** Blocks or unblocks the contact (url). */
function blockCheck(url) {
    if (confirm('确定要变更此联系人的状态吗？'))
        postForm(url, {});
}
