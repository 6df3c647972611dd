/*
 * Each instance works on one document, and its state lives in fields. createData must run first
 * because it sets the handle, source, number, head and body. createAccTemplate runs second: it
 * needs the handle and source, and it sets the source class and template query. refresh runs last
 * and reads all of these. The body's cursor is shared state that functionData, refresh and addLine
 * each move before asking the source for values, so what the source reads from the body depends on
 * where the cursor was left. amount and factor are static and use no instance state.
 */
package site.diteng.common.accounting.queue.mode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

import site.diteng.common.accounting.entity.AcTemplateEntity;
import site.diteng.common.accounting.entity.AcTranDraftEntity;
import site.diteng.common.accounting.entity.PresetFactorEntity;
import site.diteng.common.accounting.entity.PresetTargetEntity;
import site.diteng.common.accounting.queue.QueueAccSource;
import site.diteng.common.accounting.queue.transfer.FunctionData;
import site.diteng.common.accounting.queue.transfer.PresetFactorData;
import site.diteng.common.accounting.utils.FinanceTools;

/**
 * Turns one business document into its draft voucher (ac_tran_draft): createData reads the document
 * through its voucher source, createAccTemplate loads the template lines of the chosen group, refresh
 * evaluates each line ({field} values of the document, "=" formulas with + - * / and brackets, preset
 * accounts) and rewrites the draft lines of the document.
 */
public class AccTransferModeExecute {
    /**
     * Matches {name} placeholders made of letters, digits and underscores, and group 1 is the key
     * looked up in the values map. A brace pair holding other characters, such as {a-b}, stays in
     * the text as written.
     */
    private static final Pattern FIELD = Pattern.compile("\\{([A-Za-z0-9_]+)\\}");
    private IHandle handle;
    private QueueAccSource source;
    private String tbNo;
    /**
     * Head and body as returned by the source; either may be null or empty, and every use below
     * checks for that first.
     */
    private DataSet head;
    private DataSet body;
    private String sourceClass;
    /**
     * Template lines of sourceClass in it_ order, opened read-only by createAccTemplate; refresh
     * rewinds it with first(), so refresh can run more than once.
     */
    private MysqlQuery template;

    public AccTransferModeExecute() {
    }

    /**
     * Head and body are loaded once here and reused by later refresh calls, so a change to the
     * document is not seen until createData runs again.
     */
    public void createData(IHandle handle, QueueAccSource source, String tbNo) {
        this.handle = handle;
        this.source = source;
        this.tbNo = tbNo;
        this.head = source.tableHead(handle, tbNo);
        this.body = source.tableBoby(handle, tbNo);
    }

    /**
     * The document's own values (the body at its first line), as kept in the voucher source table;
     * null when the document is not found.
     */
    public FunctionData functionData() {
        if (head == null || head.eof())
            return null;
        head.first();
        // A missing body is replaced by an empty DataSet, so the source is not handed null here.
        DataSet lines = body == null ? new DataSet() : body;
        if (lines.size() > 0)
            lines.first();
        return source.functionData(handle, head, lines);
    }

    public void createAccTemplate(String sourceClass, String tempGroup) {
        this.sourceClass = sourceClass;
        String group = tempGroup == null ? "" : tempGroup;
        template = openTemplate(group);
        // Groups are tried in order: the named group, then the default group "", then "" again
        // after the source has rebuilt its templates. Example: group "B" with no lines for this
        // source class reads "" instead. If "" is empty too, refreshAccTemplate runs and "" is
        // read once more. If it is still empty, refresh writes no lines.
        if (template.eof() && !"".equals(group))
            template = openTemplate("");
        if (template.eof()) {
            source.refreshAccTemplate(handle);
            template = openTemplate("");
        }
    }

    /**
     * Reads one group; sourceClass must already be set, which the assignment at the top of
     * createAccTemplate ensures.
     */
    private MysqlQuery openTemplate(String tempGroup) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", AcTemplateEntity.TABLE);
        query.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .eq("source_class_", sourceClass)
                .eq("temp_group_", tempGroup)
                .build();
        query.add("order by it_");
        query.openReadonly();
        return query;
    }

    /**
     * Rewrites the draft voucher lines of the document; values of msg named like a field of the
     * document take the place of the document's own, except on the lines made for each body line
     * (transfer_detail_), which take that line's values.
     */
    public void refresh(DataRow msg) {
        // Without a document head nothing is deleted or written, and existing draft lines stay as
        // they are.
        if (head == null || head.eof())
            return;
        head.first();
        List<DataRow> lines = new ArrayList<>();
        template.first();
        while (template.fetch()) {
            DataRow line = template.current();
            // A detail line is expanded once per body line, while body.fetch() steps through them.
            // msg is not passed, so values from the pending list do not override per-line values.
            // With an empty or missing body the line falls to the else branch and is made once.
            if (line.getBoolean("transfer_detail_") && body != null && body.size() > 0) {
                body.first();
                while (body.fetch())
                    addLine(lines, line, null);
            } else {
                // Rewinding puts the body back on its first line for non-detail lines, whatever a
                // previous detail loop left.
                if (body != null && body.size() > 0)
                    body.first();
                addLine(lines, line, msg);
            }
        }

        // Drafts are keyed by company, source class and document number, and all matching rows are
        // deleted before the new ones are appended, so two refresh calls leave one set of lines.
        MysqlQuery draft = new MysqlQuery(handle);
        draft.add("select * from %s", AcTranDraftEntity.TABLE);
        draft.addWhere()
                .eq("corp_no_", handle.getCorpNo())
                .eq("source_class_", sourceClass)
                .eq("tb_no_", tbNo)
                .build();
        draft.open();
        while (!draft.eof())
            draft.delete();
        // it_ counts only lines that addLine kept, so numbering runs 1, 2, 3 without gaps even
        // when template lines were dropped.
        int it = 0;
        for (DataRow line : lines) {
            draft.append();
            draft.setValue("corp_no_", handle.getCorpNo());
            draft.setValue("source_class_", sourceClass);
            draft.setValue("tb_no_", tbNo);
            draft.setValue("it_", ++it);
            for (String field : line.fields().names())
                draft.setValue(field, line.getValue(field));
            draft.post();
        }
    }

    /**
     * Evaluates one template line against the document values and appends the result to lines, or
     * appends nothing when both amounts are zero and the line is not fixed.
     */
    private void addLine(List<DataRow> lines, DataRow line, DataRow msg) {
        // Values are fetched afresh on each call, so on detail lines they come from whichever body
        // line is current.
        FunctionData data = source.functionData(handle, head, body == null ? new DataSet() : body);
        Map<String, Object> values = data == null ? new HashMap<>() : data.gatherFieldValues();
        // Only keys the document already has are replaced by msg; other keys of msg are ignored.
        // Example: amount 100 in the document and amount 80 in msg makes formulas see 80.
        if (msg != null) {
            for (String key : new ArrayList<>(values.keySet())) {
                if (msg.hasValue(key))
                    values.put(key, msg.getValue(key));
            }
        }
        double dr = amount(line.getString("dr_amount_"), values);
        double cr = amount(line.getString("cr_amount_"), values);
        boolean fixed = line.getBoolean("fixed_detail_");
        // A fixed_detail_ line is kept even when both formulas give 0; any other line with dr 0
        // and cr 0 is dropped.
        if (!fixed && dr == 0 && cr == 0)
            return;
        String accCode = text(line.getString("acc_code_"), values);
        String objCode = text(line.getString("obj_code_"), values);
        String itemCode = text(line.getString("item_code_"), values);
        String cashCode = text(line.getString("cash_code_"), values);
        // accCode is expanded as text first, so a template can name a preset code directly or
        // through a {field}; when a target matches, its account replaces the code.
        DataRow target = presetTarget(accCode, source.presetFactorData(handle, head, body == null ? new DataSet() : body));
        if (target != null) {
            accCode = target.getString("acc_code_");
            // The target's object and item codes fill only what the template left empty; the cash
            // code always comes from the template.
            if (Utils.isEmpty(objCode))
                objCode = target.getString("obj_code_");
            if (Utils.isEmpty(itemCode))
                itemCode = target.getString("item_code_");
        }
        DataRow row = new DataRow();
        row.setValue("acc_code_", accCode);
        // The name is looked up after the preset swap, so it belongs to the final account; an
        // unknown or empty code gives an empty name.
        row.setValue("acc_name_", Utils.isEmpty(accCode) ? "" : FinanceTools.getAccName(handle, accCode).orElse(""));
        // Amounts are rounded to two decimals here (33.333 becomes 33.33), so the voucher built
        // from this draft carries the same figures.
        row.setValue("dr_amount_", Utils.roundTo(dr, -2));
        row.setValue("cr_amount_", Utils.roundTo(cr, -2));
        row.setValue("obj_code_", objCode);
        row.setValue("item_code_", itemCode);
        row.setValue("cash_code_", cashCode);
        row.setValue("subject_", text(line.getString("subject_"), values));
        row.setValue("fixed_detail_", fixed);
        lines.add(row);
    }

    /**
     * The preset target whose factors match the document, when accCode names a preset.
     */
    private DataRow presetTarget(String accCode, PresetFactorData factor) {
        // An empty code or missing factor data skips the lookup, and the template account is used
        // as written.
        if (Utils.isEmpty(accCode) || factor == null)
            return null;
        MysqlQuery preset = new MysqlQuery(handle);
        preset.add("select * from %s", PresetFactorEntity.TABLE);
        preset.addWhere().eq("corp_no_", handle.getCorpNo()).eq("code_", accCode).build();
        preset.openReadonly();
        // No preset row for accCode means it is an ordinary account code, and the caller keeps it.
        if (preset.eof())
            return null;
        MysqlQuery targets = new MysqlQuery(handle);
        targets.add("select * from %s", PresetTargetEntity.TABLE);
        targets.addWhere().eq("corp_no_", handle.getCorpNo()).eq("preset_code_", accCode).build();
        targets.openReadonly();
        DataRow p = preset.current();
        // The first target, in the order the query returns them, whose enabled factors all match
        // is returned; later targets are not examined.
        while (targets.fetch()) {
            DataRow t = targets.current();
            if (match(p, "factor_tb_", t, "tb_value_", factor.getTbValue())
                    && match(p, "factor_cus_", t, "cus_value_", factor.getCusValue())
                    && match(p, "factor_sup_", t, "sup_value_", factor.getSupValue())
                    && match(p, "factor_sup_group_", t, "sup_group_value_", factor.getSupGroupValue())
                    && match(p, "factor_class_", t, "class1_value_", factor.getClassValue())
                    && match(p, "factor_bank_", t, "bank_value_", factor.getBankValue())
                    && match(p, "factor_dept_", t, "dept_value_", factor.getDeptValue())
                    && match(p, "factor_receive_", t, "receive_value_", factor.getReceiveValue())
                    && match(p, "factor_charge_type_", t, "charge_type_value_", factor.getChargeTypeValue()))
                return t;
        }
        return null;
    }

    /**
     * A factor passes when the preset does not use it (flag off), when the target leaves the value
     * empty (any value matches), or when the values are equal, with null counting as "". Example:
     * factor_cus_ on and target cus_value_ "C01" fails for customer "C02", while cus_value_ ""
     * passes.
     */
    private static boolean match(DataRow preset, String factor, DataRow target, String field, String value) {
        if (!preset.getBoolean(factor))
            return true;
        String expect = target.getString(field);
        return Utils.isEmpty(expect) || expect.equals(value == null ? "" : value);
    }

    /**
     * Substitutes {field} values as text, with missing or null values becoming "" and text outside
     * braces kept. Example: "{subject} {tbNo}" with subject "Sale" and tbNo "AB001" gives "Sale
     * AB001".
     */
    private static String text(String pattern, Map<String, Object> values) {
        if (Utils.isEmpty(pattern))
            return "";
        Matcher m = FIELD.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Object value = values.get(m.group(1));
            // quoteReplacement stops a $ or \ inside a value from being read as a group reference
            // by appendReplacement.
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : String.valueOf(value)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * The amount of a formula: {field} values put in, then + - * / and brackets worked out.
     */
    static double amount(String formula, Map<String, Object> values) {
        // An empty formula is 0, and a leading "=" is optional.
        if (Utils.isEmpty(formula))
            return 0;
        String expr = formula.trim();
        if (expr.startsWith("="))
            expr = expr.substring(1);
        Matcher m = FIELD.matcher(expr);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            Object value = values.get(m.group(1));
            double num = 0;
            // A value counts as a number when it is a Number or text that parses as a double;
            // null, blank or non-numeric text counts as 0.
            if (value instanceof Number n)
                num = n.doubleValue();
            else if (value != null && !"".equals(String.valueOf(value).trim())) {
                try {
                    num = Double.parseDouble(String.valueOf(value).trim());
                } catch (NumberFormatException e) {
                    num = 0;
                }
            }
            // Each value goes in bracketed so a negative keeps its sign anywhere: 10-{x} with x =
            // -5 becomes 10-(-5.0) = 15. Double text may be in exponent form, such as 1.0E7 for
            // 10000000, which Expr's number scanner reads.
            m.appendReplacement(sb, Matcher.quoteReplacement("(" + num + ")"));
        }
        m.appendTail(sb);
        // Spaces are removed before parsing, so "{a} + {b}" and "{a}+{b}" evaluate alike.
        Expr parser = new Expr(sb.toString().replace(" ", ""));
        double result = parser.sum();
        // sum stops at the first character it cannot use, so anything left over, such as a letter
        // or a stray ')', makes the whole formula an error.
        if (parser.pos < parser.text.length())
            throw new IllegalArgumentException("formula error: " + formula);
        // Infinite or NaN results, for example from overflow, become 0.
        return Double.isFinite(result) ? result : 0;
    }

    /**
     * sum is products joined by + or -, product is unary terms joined by * or /, and unary is a
     * signed term, a bracketed sum or a number. pos is the shared read position, which only moves
     * forward. Operators of one level apply left to right, so 8-3-2 = 3 and 8/4/2 = 1.
     */
    private static class Expr {
        final String text;
        int pos;

        Expr(String text) {
            this.text = text;
        }

        double sum() {
            double value = product();
            while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) {
                char op = text.charAt(pos++);
                double right = product();
                value = op == '+' ? value + right : value - right;
            }
            return value;
        }

        double product() {
            double value = unary();
            while (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/')) {
                char op = text.charAt(pos++);
                double right = unary();
                // Division by zero yields 0 instead of Infinity, so (100.0)/(0.0) gives 0.
                value = op == '*' ? value * right : (right == 0 ? 0 : value / right);
            }
            return value;
        }

        /**
         * Signs may repeat, so --5 is 5 and -+5 is -5.
         */
        double unary() {
            if (pos < text.length() && text.charAt(pos) == '-') {
                pos++;
                return -unary();
            }
            if (pos < text.length() && text.charAt(pos) == '+') {
                pos++;
                return unary();
            }
            if (pos < text.length() && text.charAt(pos) == '(') {
                pos++;
                double value = sum();
                if (pos >= text.length() || text.charAt(pos) != ')')
                    throw new IllegalArgumentException("formula error: " + text);
                pos++;
                return value;
            }
            // Reads digits, dots, E and a sign directly after E, then leaves it to
            // Double.parseDouble to reject malformed text such as 1..2 with a
            // NumberFormatException.
            int start = pos;
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'
                    || text.charAt(pos) == 'E' || (pos > start && (text.charAt(pos) == '-' || text.charAt(pos) == '+')
                            && text.charAt(pos - 1) == 'E')))
                pos++;
            // An empty number, as at the end of "3*" or right before an operator, is a syntax
            // error.
            if (start == pos)
                throw new IllegalArgumentException("formula error: " + text);
            return Double.parseDouble(text.substring(start, pos));
        }
    }

    /**
     * Puts the preset factors of the document (the first line of its body) into dataRow under the
     * names the pending-voucher lists read (cus_code_, sup_code_, dept_value_, ...), with extra
     * values, and marks it done (mark_).
     */
    public static DataRow factor(IHandle handle, QueueAccSource source, DataRow dataRow, String tbNo, DataRow extra) {
        // Reads head and body afresh from the source and touches no instance state, so it needs no
        // createData call.
        DataSet head = source.tableHead(handle, tbNo);
        DataSet body = source.tableBoby(handle, tbNo);
        if (body != null && body.size() > 0)
            body.first();
        PresetFactorData factor = source.presetFactorData(handle, head, body == null ? new DataSet() : body);
        if (factor != null) {
            dataRow.setValue("tb_value_", factor.getTbValue());
            dataRow.setValue("cus_code_", factor.getCusValue());
            dataRow.setValue("sup_code_", factor.getSupValue());
            dataRow.setValue("sup_group_value_", factor.getSupGroupValue());
            dataRow.setValue("class_value_", factor.getClassValue());
            dataRow.setValue("bank_value_", factor.getBankValue());
            dataRow.setValue("dept_value_", factor.getDeptValue());
            dataRow.setValue("receive_value_", factor.getReceiveValue());
            dataRow.setValue("charge_type_value_", factor.getChargeTypeValue());
            dataRow.setValue("amountHead", factor.getAmountHead());
            dataRow.setValue("amountBody", factor.getAmountBody());
            dataRow.setValue("num", factor.getNum());
        }
        // Extra values are written after the factors, so an extra field of the same name, such as
        // dept_value_, wins.
        if (extra != null) {
            for (String field : extra.fields().names())
                dataRow.setValue(field, extra.getValue(field));
        }
        // mark_ is set even when the source gives no factor data; the row then gets only the extra
        // values and the mark.
        dataRow.setValue("mark_", true);
        return dataRow;
    }
}
