// TFrmPaid_modify-2.js: scripts of the adjustment bill edit page (TFrmPaid and its PA/PB, EC/ED, OF/OG, RA/RB, EA/EB, OA/OB pages).

/** Shows the box of a new line (#append). */
function append() {
    showAppend();
}
