// Scripts of the daily profit page.

/** Runs the statistics again over the date range searched last. */
function reset() {
    location.href = 'TFrmProfitDay.reset';
}
