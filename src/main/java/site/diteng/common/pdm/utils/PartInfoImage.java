package site.diteng.common.pdm.utils;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ServerConfig;

/**
 * The picture of each part of a list: the first image attached to the part (annex folder of the part
 * code), as its URL under /oss; a part without one gives "".
 */
public class PartInfoImage {
    private final Map<String, String> images = new HashMap<>();

    public PartInfoImage(IHandle handle, List<String> partCodes) {
        for (String code : partCodes) {
            if (code == null || !code.matches("[\\w\\-]+") || images.containsKey(code))
                continue;
            Path folder = Path.of(ServerConfig.getProperty("oss.dir", "target/oss"), "annex", handle.getCorpNo(), code);
            File[] files = folder.toFile().listFiles(file -> file.isFile()
                    && file.getName().toLowerCase().matches(".*\\.(png|jpe?g|gif|bmp|webp)"));
            String url = "";
            if (files != null && files.length > 0) {
                Arrays.sort(files);
                url = String.format("/oss/annex/%s/%s/%s", handle.getCorpNo(), code,
                        URLEncoder.encode(files[0].getName(), StandardCharsets.UTF_8).replace("+", "%20"));
            }
            images.put(code, url);
        }
    }

    public String getPartImage(String partCode) {
        return images.getOrDefault(partCode, "");
    }
}
