// Scripts of the bill list.

/** Totals the column field of the rows checked into #totalNum, whenever a box is checked or cleared. */
function setTotal(field) {
    $(document).on('change', "input[type='checkbox']", function () {
        var total = 0;
        $("input[type='checkbox']:checked").closest('tr').find("td[data-field='" + field + "']").each(function () {
            total += Number($(this).text().replace(/,/g, '')) || 0;
        });
        $('#totalNum strong').text(total.toFixed(2));
    });
}
