// TFrmPaidAR_modify-1.js: scripts of the receipt edit page (its line deletion's deleteCall is page.js's, as on
// the other documents' pages).
