package com.sytenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Through the real start: sign-in, its refusals, the permission check and the error page of the form host.
 */
class StartServerTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.context();
        // an ordinary user, granted nothing
        TestServer.update("INSERT IGNORE INTO sys_user (CorpNo_, Code_, Name_, Password_, SuperUser_, Enabled_)"
                + " VALUES ('100001', 'clerk', 'Clerk', SHA2(?, 256), 0, 1)", "clerk123");
    }

    @Test
    void signInReachesHome() throws Exception {
        HttpClient client = TestServer.client();
        HttpResponse<String> home = TestServer.get(client, "/");
        assertTrue(home.uri().getPath().endsWith("/forms/Login"), home.uri().toString());
        assertTrue(home.body().contains("Login.check"));

        HttpResponse<String> resp = TestServer.signIn(client, "100001", "admin", "admin123");
        assertEquals(200, resp.statusCode());
        assertTrue(resp.uri().getPath().endsWith("/forms/FrmDefault"), resp.uri().toString());
        assertTrue(resp.body().contains("系统管理员"), resp.body());

        // the super user passes every check
        HttpResponse<String> granted = TestServer.get(client, "/forms/TestGrantForm.hello");
        assertEquals(200, granted.statusCode());
        assertTrue(granted.body().contains("granted admin"), granted.body());

        // an exception becomes an error page with its message
        HttpResponse<String> failed = TestServer.get(client, "/forms/TestGrantForm.fail");
        assertEquals(500, failed.statusCode());
        assertTrue(failed.body().contains("test failure &lt;message&gt;"), failed.body());
    }

    @Test
    void wrongPasswordRefused() throws Exception {
        HttpClient client = TestServer.client();
        HttpResponse<String> resp = TestServer.signIn(client, "100001", "admin", "wrong");
        assertTrue(resp.uri().getPath().endsWith("/forms/Login.check"), resp.uri().toString());
        assertTrue(resp.body().contains("用户帐号或密码错误"), resp.body());
        assertEquals(403, TestServer.get(client, "/forms/FrmDefault").statusCode());
    }

    @Test
    void emptyUserCodeRefused() throws Exception {
        HttpResponse<String> resp = TestServer.signIn(TestServer.client(), "100001", "", "admin123");
        assertTrue(resp.body().contains("用户帐号不允许为空"), resp.body());
    }

    @Test
    void formWithoutGrantRefused() throws Exception {
        HttpClient client = TestServer.client();
        HttpResponse<String> resp = TestServer.signIn(client, "100001", "clerk", "clerk123");
        assertTrue(resp.uri().getPath().endsWith("/forms/FrmDefault"), resp.uri().toString());

        HttpResponse<String> refused = TestServer.get(client, "/forms/TestGrantForm.hello");
        assertEquals(403, refused.statusCode());
        assertTrue(refused.body().contains("您没有执行此功能的权限"), refused.body());
    }

}
