// Scripts of the GR/GP edit page.

/** Posts the source lines checked to url. */
function submitSelectSrtData(url) {
    postForm(url, { checkBoxName: checkedValues('checkBoxName') });
}
