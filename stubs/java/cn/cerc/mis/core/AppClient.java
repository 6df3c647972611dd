package cn.cerc.mis.core;

import java.util.UUID;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The device a request comes from: phone or pc (from the user agent) and a client id kept in a cookie.
 */
public class AppClient {
    public static final String PHONE = "phone";
    public static final String PC = "pc";
    private static final String COOKIE = "CLIENTID";

    private final String device;
    private final String id;

    public AppClient() {
        this.device = PC;
        this.id = "";
    }

    public AppClient(HttpServletRequest request, HttpServletResponse response) {
        String agent = request.getHeader("User-Agent");
        boolean phone = agent != null && (agent.contains("Mobile") || agent.contains("Android")
                || agent.contains("iPhone"));
        this.device = phone ? PHONE : PC;
        String clientId = null;
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (COOKIE.equals(cookie.getName()))
                    clientId = cookie.getValue();
            }
        }
        if (clientId == null || clientId.isEmpty()) {
            // 30 characters: the kanban devices are registered by their client id (device_no_ 30 long)
            clientId = UUID.randomUUID().toString().replace("-", "").substring(0, 30);
            Cookie cookie = new Cookie(COOKIE, clientId);
            cookie.setPath("/");
            cookie.setHttpOnly(true);
            response.addCookie(cookie);
        }
        this.id = clientId;
    }

    public boolean isPhone() {
        return PHONE.equals(device);
    }

    public String getDevice() {
        return device;
    }

    public String getId() {
        return id;
    }

}
