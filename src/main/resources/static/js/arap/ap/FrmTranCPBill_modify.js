// Scripts of the AP statement edit page.

/** Shows the dialog of new lines (#append). */
function appendCP() {
    showAppend();
}
