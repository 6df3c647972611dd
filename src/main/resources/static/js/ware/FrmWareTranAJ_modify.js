// Scripts of the asset adjustment edit page.

/** Imports the lines of asset issues (url). */
function importBD(url) { location.href = url; }

/** Hides the undo button. */
function removeRevoke() { $('.revoke').remove(); }
