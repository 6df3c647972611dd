// Scripts of the bank adjustment page.

/** Shows the sign-off image of the document when it is in sign-off. */
function showWorkFlowImg() {
    $('.workflow-img').show();
}
