/*
 * Evaluates report formulas with a recursive descent parser. A formula may hold numbers, + - * /,
 * brackets, unary signs, math(...) and registered functions such as ac(...) or row(...). Functions
 * are looked up by name and given the argument text and key. They may call process again; depth
 * tracks these nested calls. Results come back as plain decimal text.
 */
package site.diteng.common.admin.other.func;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;

/**
 * 报表公式处理器：公式如 =ac(1001)+row(#101)、math(ac(1001)-ac(1002))，
 * 先以已登记的函数求出各函数值，再做四则运算（支持括号）
 */
public class FunctionManage {
    /**
     * Nesting limit for process. A row formula that refers back to itself stops here with an error
     * instead of recursing without end.
     */
    private static final int MAX_DEPTH = 50;
    private final IHandle handle;
    private final Map<String, CustomFunction> functions = new LinkedHashMap<>();
    private int depth;

    public FunctionManage(IHandle handle) {
        this.handle = handle;
    }

    public IHandle getHandle() {
        return handle;
    }

    public void addFunction(CustomFunction function) {
        // A later function with the same name replaces the earlier one. Names must be lowercase,
        // since the parser lowercases what it looks up.
        functions.put(function.name(), function);
    }

    /**
     * @return 公式的值（文字），公式为空时返回空字符串
     */
    public String process(String formula, String key) {
        if (formula == null || formula.isBlank())
            return "";
        // depth is shared by nested process calls on this instance and restored in finally, even
        // when parsing throws.
        if (depth >= MAX_DEPTH)
            throw new IllegalArgumentException(String.format(Lang.as("公式循环引用：%s"), formula));
        depth++;
        try {
            double value = new Parser(formula.trim(), key).parse();
            // Gives the shortest plain form: 2.50 becomes 2.5 and 100.0 becomes 100, with no
            // exponent.
            return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
        } finally {
            depth--;
        }
    }

    /** 递归下降求值：expr = term {(+|-) term}；term = factor {(*|/) factor}；factor = 数字 | 函数(参数) | (expr) | -factor */
    private class Parser {
        private final String text;
        private final String key;
        private int pos;

        Parser(String text, String key) {
            // A leading = is optional: =ac(1001)+1 and ac(1001)+1 parse the same.
            this.text = text.startsWith("=") ? text.substring(1) : text;
            this.key = key;
        }

        double parse() {
            double value = expr();
            skipBlank();
            // Text left over after a full expression, as in "1 2", is a format error.
            if (pos < text.length())
                throw error();
            return value;
        }

        private double expr() {
            double value = term();
            while (true) {
                skipBlank();
                if (eat('+'))
                    value += term();
                else if (eat('-'))
                    value -= term();
                else
                    return value;
            }
        }

        private double term() {
            double value = factor();
            while (true) {
                skipBlank();
                if (eat('*'))
                    value *= factor();
                else if (eat('/')) {
                    double divisor = factor();
                    // Division by zero yields 0, so 5/0 evaluates to 0.
                    value = divisor == 0 ? 0 : value / divisor;
                } else
                    return value;
            }
        }

        private double factor() {
            skipBlank();
            if (eat('-'))
                return -factor();
            if (eat('+'))
                return factor();
            if (eat('(')) {
                double value = expr();
                expect(')');
                return value;
            }
            int start = pos;
            // Digits and dots are taken as one number, such as 12.5, and the whole run is passed
            // to Double.parseDouble.
            if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
                    pos++;
                return Double.parseDouble(text.substring(start, pos));
            }
            while (pos < text.length() && Character.isLetter(text.charAt(pos)))
                pos++;
            // Function names are letters only and are lowercased before lookup, so AC(1001) finds
            // ac.
            String name = text.substring(start, pos).toLowerCase();
            if (name.isEmpty())
                throw error();
            expect('(');
            // math parses its argument as a full expression, so brackets and nested calls work
            // inside it.
            if ("math".equals(name)) {
                double value = expr();
                expect(')');
                return value;
            }
            // Other functions get the raw text up to the next ), so their argument cannot hold
            // brackets; ac(1001) passes 1001.
            int close = text.indexOf(')', pos);
            if (close < 0)
                throw error();
            String arg = text.substring(pos, close);
            pos = close + 1;
            CustomFunction function = functions.get(name);
            if (function == null)
                throw new IllegalArgumentException(String.format(Lang.as("公式中有未知的函数 %s：%s"), name, text));
            // The function receives this manager so it can evaluate further formulas with the same
            // key.
            return function.call(FunctionManage.this, arg, key);
        }

        private void skipBlank() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
                pos++;
        }

        private boolean eat(char ch) {
            skipBlank();
            if (pos < text.length() && text.charAt(pos) == ch) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char ch) {
            if (!eat(ch))
                throw error();
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException(String.format(Lang.as("公式格式错误：%s"), text));
        }
    }

}
