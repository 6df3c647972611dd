// Scripts of the transfer edit page.

/** A line of the transfer was changed. */
function changeDetail(input) { changed = true; onGridEdit(); }
