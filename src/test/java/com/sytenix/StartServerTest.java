package com.sytenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Through the real start: sign-in, its refusals and the permission check of the form host.
 */
class StartServerTest {
    private static AnnotationConfigApplicationContext context;
    private static Tomcat tomcat;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        String url = "jdbc:mariadb://127.0.0.1:3306/erp_test?createDatabaseIfNotExist=true";
        System.setProperty("db.url", url);
        StartServer.initDatabase();
        try (Connection conn = DriverManager.getConnection(url, "root", "");
                PreparedStatement ps = conn.prepareStatement("INSERT IGNORE INTO sys_user (CorpNo_, Code_, Name_,"
                        + " Password_, SuperUser_, Enabled_) VALUES ('100001', 'clerk', 'Clerk', SHA2(?, 256), 0, 1)")) {
            ps.setString(1, "clerk123");
            ps.executeUpdate();
        }
        context = StartServer.createContext();
        tomcat = StartServer.startTomcat(context, 0);
        base = "http://localhost:" + tomcat.getConnector().getLocalPort();
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        context.close();
    }

    private static HttpClient client() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager())
                .followRedirects(HttpClient.Redirect.NORMAL).build();
    }

    private static HttpResponse<String> signIn(HttpClient client, String corpNo, String userCode, String password)
            throws Exception {
        String form = "corpNo=" + URLEncoder.encode(corpNo, StandardCharsets.UTF_8) + "&userCode="
                + URLEncoder.encode(userCode, StandardCharsets.UTF_8) + "&password="
                + URLEncoder.encode(password, StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/forms/Login.check"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build();
        return client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    private static HttpResponse<String> get(HttpClient client, String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    @Test
    void signInReachesHome() throws Exception {
        HttpClient client = client();
        HttpResponse<String> home = get(client, "/");
        assertTrue(home.uri().getPath().endsWith("/forms/Login"), home.uri().toString());
        assertTrue(home.body().contains("Login.check"));

        HttpResponse<String> resp = signIn(client, "100001", "admin", "admin123");
        assertEquals(200, resp.statusCode());
        assertTrue(resp.uri().getPath().endsWith("/forms/FrmDefault"), resp.uri().toString());
        assertTrue(resp.body().contains("系统管理员"), resp.body());

        // the super user passes every check
        HttpResponse<String> granted = get(client, "/forms/TestGrantForm.hello");
        assertEquals(200, granted.statusCode());
        assertTrue(granted.body().contains("granted admin"), granted.body());

        // an exception becomes an error page with its message
        HttpResponse<String> failed = get(client, "/forms/TestGrantForm.fail");
        assertEquals(500, failed.statusCode());
        assertTrue(failed.body().contains("test failure &lt;message&gt;"), failed.body());
    }

    @Test
    void wrongPasswordRefused() throws Exception {
        HttpClient client = client();
        HttpResponse<String> resp = signIn(client, "100001", "admin", "wrong");
        assertTrue(resp.uri().getPath().endsWith("/forms/Login.check"), resp.uri().toString());
        assertTrue(resp.body().contains("用户帐号或密码错误"), resp.body());
        assertEquals(403, get(client, "/forms/FrmDefault").statusCode());
    }

    @Test
    void emptyUserCodeRefused() throws Exception {
        HttpResponse<String> resp = signIn(client(), "100001", "", "admin123");
        assertTrue(resp.body().contains("用户帐号不允许为空"), resp.body());
    }

    @Test
    void formWithoutGrantRefused() throws Exception {
        HttpClient client = client();
        HttpResponse<String> resp = signIn(client, "100001", "clerk", "clerk123");
        assertTrue(resp.uri().getPath().endsWith("/forms/FrmDefault"), resp.uri().toString());

        HttpResponse<String> refused = get(client, "/forms/TestGrantForm.hello");
        assertEquals(403, refused.statusCode());
        assertTrue(refused.body().contains("您没有执行此功能的权限"), refused.body());
    }

}
