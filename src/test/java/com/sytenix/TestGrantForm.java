package com.sytenix;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.Permission;

/**
 * A test-only form behind a permission key no user is granted.
 */
@Component
@Scope("prototype")
@Permission("test.only.key")
public class TestGrantForm extends AbstractForm {

    @Override
    public IPage execute() {
        return null;
    }

    public String fail() {
        throw new IllegalStateException("test failure <message>");
    }

    public String hello() {
        return "<p>granted " + getUserCode() + "</p>";
    }

}
