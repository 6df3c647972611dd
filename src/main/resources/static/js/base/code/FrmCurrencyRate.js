// Scripts of the currency rate page.

/** Shows the dialog adding a rate (#append). */
function appendRate() { showAppend(); }

/** Deletes the rate line it (url). */
function deleteBody(url, it) { deleteAlter(url, it); }

/** Picks the date of the rates shown. */
function selectDate(target) { pickDate(target); }
