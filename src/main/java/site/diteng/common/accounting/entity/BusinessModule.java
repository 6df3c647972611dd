package site.diteng.common.accounting.entity;

/**
 * A business module that can be switched on per corp: its code, its name and its place in the list.
 */
public class BusinessModule {
    private final String module_code_;
    private final String module_name_;
    private final int order;

    public BusinessModule(String module_code_, String module_name_, int order) {
        this.module_code_ = module_code_;
        this.module_name_ = module_name_;
        this.order = order;
    }

    public String getModule_code_() {
        return module_code_;
    }

    public String getModule_name_() {
        return module_name_;
    }

    public int getOrder() {
        return order;
    }
}
