// Scripts of the account page.

/** Shows the assisting-accounting settings when the box is checked. */
function initAssistControl() {
    $("input[type=checkbox][name$='Assist_']").on('change', function () {
        $(this).closest('li').next().toggle(this.checked);
    });
}

/** Selects the level of the account list. */
function initSelect() {
    $('select').on('change', function () { if (this.form) this.form.submit(); });
}
