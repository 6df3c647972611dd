// Scripts of the receipt application detail page.

/** Starts the page. */
function page_main1(status) { page_main(status); }

/** Posts the customer chosen (form of that id). */
function submitCustomer(formId) { submitForm(formId || 'form1'); }
