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

/** Lets the cards of the scheme advertNo be ordered by dragging (Sortable.js); a card dropped at a new place
 *  sends the cards' codes in their new order (SvrAdvertContent.updateDataCardSort). */
function initAdvertDataCardDrag(advertNo) {
    var list = document.getElementById('dataCardList');
    Sortable.create(list, {
        draggable: '.card[data-code]',
        onUpdate: function () {
            var menus = $(list).children('.card[data-code]').map(function () { return $(this).attr('data-code'); }).get();
            var head = { advert_no_: advertNo, menus_: menus.join(',') };
            $.post('../services/SvrAdvertContent.updateDataCardSort', { dataIn: JSON.stringify({ head: head }) }, function (data) {
                if (!(data.state > 0))
                    alert(data.message);
            }, 'json');
        }
    });
}

/** Gives each card a box, ticked for the cards of the map chosen (code: 1 chosen, 2 not); ticking or clearing
 *  it adds the card to the scheme (advertNo of the page) or takes it out (SvrAdvertContent.modifyDataCard). */
function initCardCheckStatus(chose) {
    $('#dataCardList .card[data-code]').each(function () {
        var card = $(this);
        var box = $("<input type='checkbox'>").prop('checked', (chose || {})[card.attr('data-code')] === 1);
        card.toggleClass('checked', box.prop('checked')).prepend(box);
        box.on('change', function () {
            var head = { advert_no_: new URLSearchParams(location.search).get('advertNo'), menu_code_: card.attr('data-code') };
            $.post('../services/SvrAdvertContent.modifyDataCard', { dataIn: JSON.stringify({ head: head }) }, function (data) {
                if (data.state > 0)
                    card.toggleClass('checked', box.prop('checked'));
                else {
                    alert(data.message);
                    box.prop('checked', !box.prop('checked'));
                }
            }, 'json');
        });
    });
}
