// Scripts of the stock total pages.

/** The share of each class in the stock amount, drawn into the element of that id: data is [{name, value}]. */
function ChartStockPie(id, legendData, data) {
    this.id = id;
    this.legendData = legendData;
    this.data = data;
    this.title_text = '';
    this.series_name = '';
}

/** Lists the classes with their amount and share under the title. */
ChartStockPie.prototype.init = function () {
    var total = 0;
    $.each(this.data, function (i, item) { total += Number(item.value) || 0; });
    var box = $('#' + this.id).empty();
    $('<div></div>').text(this.title_text).appendTo(box);
    var list = $('<ul></ul>').attr('title', this.series_name).appendTo(box);
    $.each(this.data, function (i, item) {
        var share = total ? (Number(item.value) || 0) * 100 / total : 0;
        $('<li></li>').text(item.name + '：' + item.value + '（' + share.toFixed(2) + '%）').appendTo(list);
    });
};
