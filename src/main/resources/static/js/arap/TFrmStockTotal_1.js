// Scripts of the stock total pages.

/** The share of each class in the stock amount, drawn into the element of that id: data is [{name, value}]. */
function ChartStockPie(id, legendData, data) {
    this.id = id;
    this.legendData = legendData;
    this.data = data;
    this.title_text = '';
    this.series_name = '';
}

/** Draws the pie of the classes' amounts under the title, with their names as the legend. */
ChartStockPie.prototype.init = function () {
    echarts.init(document.getElementById(this.id)).setOption({
        title: { text: this.title_text, x: 'center' },
        tooltip: { trigger: 'item', formatter: '{a} <br/>{b}: {c} ({d}%)' },
        legend: { orient: 'vertical', x: 'left', data: this.legendData },
        series: [{ name: this.series_name, type: 'pie', radius: '55%', center: ['50%', '60%'], data: this.data }]
    });
};
