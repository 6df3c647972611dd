package com.sytenix.accounting;

import java.net.http.HttpClient;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import com.sytenix.TestServer;

class ScratchTest {
    @Test
    void pages() throws Exception {
        HttpClient c = TestServer.signedIn();
        Set<String> links = new LinkedHashSet<>();
        for (String module : new String[] { "TAcc", "FrmCashManage", "FrmAPManage", "FrmARManage", "my" }) {
            Matcher m = Pattern.compile("href=\"([A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)?)\"").matcher(TestServer.get(c, "/forms/" + module).body());
            while (m.find()) links.add(m.group(1));
        }
        for (String link : links) {
            var r = TestServer.get(c, "/forms/" + link + (link.contains("?") ? "&" : "?") + "submit=1");
            String b = r.body();
            Matcher m = Pattern.compile("<div id=\"message\" class=\"page-message\"[^>]*>([^<]*)").matcher(b);
            String msg = m.find() ? m.group(1) : "";
            boolean bad = r.statusCode() != 200 || msg.contains("Exception") || msg.contains("null") || msg.contains("Cannot") || msg.contains("SQL") || msg.contains("Unknown") || msg.contains("doesn't");
            System.out.println((bad ? "BAD " : "PAGE ") + link + " -> " + r.statusCode() + " msg=" + msg);
        }
    }
}
