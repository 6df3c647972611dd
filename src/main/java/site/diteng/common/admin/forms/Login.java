/*
 * Renders a plain HTML sign-in form and checks posted credentials against sys_user. execute shows
 * the empty form, which posts to check. check trims corpNo and userCode, rejects empty ones, looks
 * up an enabled user of an existing corp and compares the SHA-256 hex of the password with the
 * stored value. On a match it builds a SimpleSession with name, super-user flag, a fresh token and
 * the user's grants, opens it through FormServlet and redirects to FrmDefault. Every failure
 * re-renders the form with a message and the typed corp and user. logout invalidates the HTTP
 * session, if any, and returns to Login.
 */
package site.diteng.common.admin.forms;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HexFormat;
import java.util.UUID;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SimpleSession;
import cn.cerc.mis.core.AbstractForm;
import cn.cerc.mis.core.FormServlet;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.UserGrants;
import jakarta.servlet.http.HttpSession;

/**
 * Sign-in stand-in: corp number, user code and password checked against table sys_user (password kept as
 * its SHA-256 hex); success opens the session and goes to FrmDefault.
 */
@Component
@Scope("prototype")
@Permission(Permission.GUEST)
public class Login extends AbstractForm {

    @Override
    public IPage execute() throws Exception {
        return new TextPage(this, loginPage("", "", ""));
    }

    public IPage check() throws Exception {
        String corpNo = param("corpNo");
        String userCode = param("userCode");
        // The password is read raw, not through param, so surrounding spaces stay part of it.
        String password = getRequest().getParameter("password");
        // userCode is tested first, so a form with both fields empty reports the missing user
        // account.
        if (userCode.isEmpty())
            return new TextPage(this, loginPage(Lang.as("用户帐号不允许为空"), corpNo, userCode));
        if (corpNo.isEmpty())
            return new TextPage(this, loginPage(Lang.as("公司别不允许为空"), corpNo, userCode));
        String userName = null;
        boolean superUser = false;
        // The join makes a user whose corp has no sys_corp row fail like a wrong password;
        // try-with-resources closes result set, statement and connection on every path.
        try (Connection conn = UserGrants.openConnection();
                PreparedStatement ps = conn.prepareStatement("select u.Name_,u.Password_,u.SuperUser_ from sys_user u"
                        + " join sys_corp c on c.CorpNo_=u.CorpNo_ where u.CorpNo_=? and u.Code_=? and u.Enabled_=1")) {
            ps.setString(1, corpNo);
            ps.setString(2, userCode);
            try (ResultSet rs = ps.executeQuery()) {
                // A null password is hashed as the empty string; equalsIgnoreCase lets a stored
                // hex in upper case match the lower-case output of HexFormat.of().
                if (rs.next() && hash(password == null ? "" : password).equalsIgnoreCase(rs.getString(2))) {
                    userName = rs.getString(1);
                    superUser = rs.getBoolean(3);
                }
            }
        }
        // userName stays null both when no row is found and when the hash differs, so one message
        // covers both cases.
        if (userName == null)
            return new TextPage(this, loginPage(Lang.as("用户帐号或密码错误"), corpNo, userCode));

        SimpleSession session = new SimpleSession(corpNo, userCode);
        session.setUserName(userName);
        session.setSuperUser(superUser);
        // A random UUID without its four dashes gives a 32-character hex token.
        session.setToken(UUID.randomUUID().toString().replace("-", ""));
        // The grants are loaded once here and kept in the session under UserGrants.SESSION_KEY.
        session.setProperty(UserGrants.SESSION_KEY, UserGrants.load(corpNo, userCode));
        FormServlet.openSession(getRequest(), session);
        return new RedirectPage(this, "FrmDefault");
    }

    public IPage logout() {
        // getSession(false) does not create a session, so logging out without one just redirects.
        HttpSession http = getRequest().getSession(false);
        if (http != null)
            http.invalidate();
        return new RedirectPage(this, "Login");
    }

    private String param(String name) {
        String value = getRequest().getParameter(name);
        return value == null ? "" : value.trim();
    }

    private String loginPage(String message, String corpNo, String userCode) {
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">");
        html.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        html.append(String.format("<title>%s</title></head><body>", Lang.as("用户登录")));
        html.append(String.format("<h3>%s</h3>", Lang.as("用户登录")));
        if (!message.isEmpty())
            html.append(String.format("<p class=\"message\" style=\"color:red\">%s</p>", FormServlet.escape(message)));
        html.append("<form method=\"post\" action=\"Login.check\">");
        html.append(String.format("<p><label>%s <input name=\"corpNo\" value=\"%s\"></label></p>", Lang.as("公司别"),
                FormServlet.escape(corpNo)));
        html.append(String.format("<p><label>%s <input name=\"userCode\" value=\"%s\"></label></p>",
                Lang.as("用户帐号"), FormServlet.escape(userCode)));
        html.append(String.format("<p><label>%s <input type=\"password\" name=\"password\"></label></p>",
                Lang.as("登录密码")));
        html.append(String.format("<p><button type=\"submit\">%s</button></p>", Lang.as("登录")));
        html.append("</form></body></html>");
        return html.toString();
    }

    private static String hash(String password) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return HexFormat.of().formatHex(md.digest(password.getBytes(StandardCharsets.UTF_8)));
    }

    /** A page that is its HTML text. */
    public static class TextPage implements IPage {
        private final IForm form;
        private final String text;

        public TextPage(IForm form, String text) {
            this.form = form;
            this.text = text;
        }

        @Override
        public IForm getForm() {
            return form;
        }

        @Override
        public String execute() {
            return text;
        }

        /**
         * Values put on this page are ignored; its content is fixed when it is built.
         */
        @Override
        public IPage put(String key, Object value) {
            return this;
        }
    }

}
