package site.diteng.common.admin.config;

import org.springframework.stereotype.Component;

/**
 * 多语言词条分组
 */
@Component
public class LangGroupConfig {
    /** 现金流量表项目名称 */
    public final String system_cashFlow = "system_cashFlow";
}
