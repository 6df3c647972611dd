// Scripts of the kanban content page.

/** The media kind chosen changes which inputs show. */
function initMediaNatureChange() {
    $("select[name='media_nature_']").on('change', function () {
        $('.media').hide();
        $('.media-' + this.value).show();
    }).trigger('change');
}

/** Marks the page changed when an input changes. */
function initCheckUpdate() {
    $('input, select, textarea').on('change', function () { changed = true; });
}

/** Shows the module menus. */
function showMenuSelect() { $('.sheet-modules').toggle(); }

/** Lets the cards chosen be ordered by dragging (up and down buttons). */
function initAdvertDataCardDrag() {
    $('#dataCardList .card').attr('draggable', true);
}

/** Marks the cards chosen. */
function initCardCheckStatus() {
    $('#dataCardList input[type=checkbox]').each(function () {
        $(this).closest('.card').toggleClass('checked', this.checked);
    });
}
