/*
 * Gives the names of client dialog functions as strings, and getDialog builds a call to one of
 * them with quoted string arguments. Fields take these names as their dialog; UserField, for
 * example, passes showUserDialog().
 */
package site.diteng.common.my.forms.ui.config;

/**
 * Names of the client picker dialogs (functions of js/page.js) that fields open.
 */
public class DialogConfig {

    /** The call opening the dialog, e.g. getDialog("showYMDialog", "YearMonth") gives "showYMDialog('YearMonth')". */
    public static String getDialog(String dialog, String... args) {
        // Arguments are joined by commas with no spaces, and each is wrapped in single quotes.
        // getDialog("f") gives "f()", and getDialog("f", "a", "b'c") gives "f('a','b\'c')".
        StringBuilder sb = new StringBuilder(dialog).append('(');
        for (int i = 0; i < args.length; i++)
            sb.append(i > 0 ? "," : "").append('\'').append(args[i].replace("'", "\\'")).append('\'');
        return sb.append(')').toString();
    }

    public static String accountingItemDialog() {
        return "accountingItemDialog";
    }

    public static String accountingObjDialog() {
        return "accountingObjDialog";
    }

    public static String showAccountWindowDialog() {
        return "showAccountWindowDialog";
    }

    public static String showBOMProcessDialogDialog() {
        return "showBOMProcessDialogDialog";
    }

    public static String showBrandDialog() {
        return "showBrandDialog";
    }

    public static String showChargeDialog() {
        return "showChargeDialog";
    }

    public static String showCusDialog() {
        return "showCusDialog";
    }

    public static String showDateDialog() {
        return "showDateDialog";
    }

    public static String showDepartmentDialog() {
        return "showDepartmentDialog";
    }

    public static String showPartStockDialog() {
        return "showPartStockDialog";
    }

    public static String showProductClassDialog() {
        return "showProductClassDialog";
    }

    public static String showProductDialog() {
        return "showProductDialog";
    }

    public static String showSettleDialog() {
        return "showSettleDialog";
    }

    public static String showSupDialog() {
        return "showSupDialog";
    }

    public static String showSupDialog2() {
        return "showSupDialog2";
    }

    public static String showUserDialog() {
        return "showUserDialog";
    }

    public static String showVipCardDialog() {
        return "showVipCardDialog";
    }

    public static String showWorker() {
        return "showWorker";
    }

    public static String showYMDialog() {
        return "showYMDialog";
    }

    public static String showsaBankNameDialog() {
        return "showsaBankNameDialog";
    }

    public static String showsalesmanDialog() {
        return "showsalesmanDialog";
    }

    public static String showstaffSupDialog() {
        return "showstaffSupDialog";
    }
}
