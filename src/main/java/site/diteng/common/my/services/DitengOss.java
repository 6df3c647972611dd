package site.diteng.common.my.services;

import cn.cerc.db.core.Utils;

import org.springframework.stereotype.Component;

/**
 * The platform's common files (icons, pictures) in the object storage: kept under common/ and
 * served at /oss/common/&lt;name&gt;.
 */
@Component
public class DitengOss {
    public static final String Folder = "common";

    /**
     * Address of a common file; empty for no name, an address (http..., /...) stays as it is.
     */
    public String getCommonFile(String name) {
        if (Utils.isEmpty(name))
            return "";
        if (name.startsWith("http://") || name.startsWith("https://") || name.startsWith("/"))
            return name;
        return "/oss/" + Folder + "/" + name;
    }
}
