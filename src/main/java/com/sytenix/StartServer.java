package com.sytenix;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.session.StandardManager;
import org.apache.catalina.startup.Tomcat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.scheduling.annotation.EnableScheduling;

import cn.cerc.db.core.ServerConfig;
import cn.cerc.db.mysql.MysqlServer;
import cn.cerc.mis.core.FormServlet;
import cn.cerc.mis.core.ServiceServlet;
import cn.cerc.mis.core.StaticServlet;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import standin.bank.BankStandIn;
import standin.ocr.OcrStandIn;
import standin.oss.OssServlet;

/**
 * Starts the program: the tables of schema.sql and the rows of data.sql, the Spring context over cn.cerc,
 * site.diteng and com.sytenix, the queue consumers and embedded Tomcat on http.port.
 */
public class StartServer {
    private static final Logger log = LoggerFactory.getLogger(StartServer.class);
    public static final String[] PACKAGES = { "cn.cerc", "site.diteng", "com.sytenix" };

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(ServerConfig.getProperty("http.port", "8080"));
        initDatabase();
        AnnotationConfigApplicationContext context = createContext();
        startQueueConsumers();
        startBankStandIn();
        startOcrStandIn();
        Tomcat tomcat = startTomcat(context, port);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                tomcat.stop();
            } catch (LifecycleException e) {
                log.warn(e.getMessage());
            }
            context.close();
        }));
        log.info("started at http://localhost:{}/", tomcat.getConnector().getLocalPort());
        tomcat.getServer().await();
    }

    /**
     * Applies schema.sql and data.sql of the classpath, statement by statement, to the database of db.url.
     */
    public static void initDatabase() throws IOException, SQLException {
        String url = ServerConfig.getProperty("db.url", MysqlServer.DEFAULT_URL);
        try (Connection conn = DriverManager.getConnection(url, ServerConfig.getProperty("db.user", "root"),
                ServerConfig.getProperty("db.password", ""))) {
            applySql(conn, "schema.sql");
            applySql(conn, "data.sql");
        }
    }

    private static void applySql(Connection conn, String resource) throws IOException, SQLException {
        String text;
        try (InputStream in = StartServer.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null)
                return;
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int count = 0;
        try (Statement st = conn.createStatement()) {
            for (String sql : splitSql(text)) {
                try {
                    st.execute(sql);
                    count++;
                } catch (SQLException e) {
                    throw new SQLException(String.format("%s: %s in: %s", resource, e.getMessage(), sql), e);
                }
            }
        }
        log.info("{}: {} statements applied", resource, count);
    }

    /**
     * The statements of a script: comment lines dropped, each statement ended by ";" at a line end.
     */
    static List<String> splitSql(String text) {
        List<String> items = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (String line : text.split("\r?\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("--") || trimmed.startsWith("#"))
                continue;
            sb.append(line).append('\n');
            if (trimmed.endsWith(";")) {
                String sql = sb.toString().trim();
                sql = sql.substring(0, sql.length() - 1).trim();
                if (!sql.isEmpty())
                    items.add(sql);
                sb.setLength(0);
            }
        }
        if (!sb.toString().trim().isEmpty())
            items.add(sb.toString().trim());
        return items;
    }

    /**
     * The Spring context of the program: every component of the packages, named by its simple class name
     * (or its @Component value), with scheduling on.
     */
    public static AnnotationConfigApplicationContext createContext() {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        ClassPathBeanDefinitionScanner scanner = new SimpleNameScanner(context);
        scanner.setBeanNameGenerator(new SimpleNameGenerator());
        scanner.scan(PACKAGES);
        context.register(Config.class);
        context.refresh();
        return context;
    }

    /**
     * Starts the queue consumers of the mis part (cn.cerc.mis.queue.QueueConsumers.start()).
     */
    public static void startQueueConsumers() {
        try {
            Class<?> clazz = Class.forName("cn.cerc.mis.queue.QueueConsumers");
            clazz.getMethod("start").invoke(null);
            log.info("queue consumers started");
        } catch (ClassNotFoundException e) {
            log.warn("cn.cerc.mis.queue.QueueConsumers is not in the build: no queue consumers");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("queue consumers: " + e.getMessage(), e);
        }
    }

    /**
     * Starts the bank stand-in (standin.bank.BankStandIn) when the setting bank.standin.port is set; a port
     * already taken is logged and the program goes on.
     */
    public static void startBankStandIn() {
        try {
            BankStandIn.startIfSet();
        } catch (IOException e) {
            log.warn("bank stand-in not started: {}", e.getMessage());
        }
    }

    /**
     * Starts the OCR stand-in (standin.ocr.OcrStandIn) when the setting ocr.standin.port is set; a port
     * already taken is logged and the program goes on.
     */
    public static void startOcrStandIn() {
        try {
            OcrStandIn.startIfSet();
        } catch (IOException e) {
            log.warn("OCR stand-in not started: {}", e.getMessage());
        }
    }

    /**
     * Starts Tomcat on the port (0: a free one): /forms/* through the form host, /services/* through the
     * service route, static files and, for each servlet bean annotated with @WebServlet, its url patterns.
     */
    public static Tomcat startTomcat(ApplicationContext context, int port) throws IOException, LifecycleException {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        tomcat.setPort(port);
        tomcat.getConnector().setURIEncoding("UTF-8");
        StandardContext web = (StandardContext) tomcat.addContext("", null);
        web.setParentClassLoader(StartServer.class.getClassLoader());
        web.setClearReferencesObjectStreamClassCaches(false);
        web.setClearReferencesRmiTargets(false);
        web.setClearReferencesThreadLocals(false);
        Tomcat.addDefaultMimeTypeMappings(web);
        web.setRequestCharacterEncoding("UTF-8");
        web.setResponseCharacterEncoding("UTF-8");
        StandardManager manager = new StandardManager();
        manager.setPathname(null);
        web.setManager(manager);

        Tomcat.addServlet(web, "forms", new FormServlet(context));
        web.addServletMappingDecoded("/forms/*", "forms");
        Tomcat.addServlet(web, "services", new ServiceServlet(context));
        web.addServletMappingDecoded("/services/*", "services");
        Tomcat.addServlet(web, "oss", new OssServlet());
        web.addServletMappingDecoded("/oss/*", "oss");
        Tomcat.addServlet(web, "static", new StaticServlet());
        web.addServletMappingDecoded("/", "static");
        for (var item : context.getBeansOfType(HttpServlet.class).entrySet()) {
            WebServlet ws = item.getValue().getClass().getAnnotation(WebServlet.class);
            if (ws == null)
                continue;
            Tomcat.addServlet(web, item.getKey(), item.getValue());
            for (String pattern : ws.urlPatterns().length > 0 ? ws.urlPatterns() : ws.value())
                web.addServletMappingDecoded(pattern, item.getKey());
        }
        tomcat.start();
        return tomcat;
    }

    @EnableScheduling
    public static class Config {
    }

    /** Bean name = the simple class name, unless the annotation names it. */
    static class SimpleNameGenerator extends AnnotationBeanNameGenerator {
        @Override
        protected String buildDefaultBeanName(BeanDefinition definition) {
            String name = Objects.requireNonNull(definition.getBeanClassName());
            name = name.substring(name.lastIndexOf('.') + 1);
            return name.substring(name.lastIndexOf('$') + 1);
        }
    }

    /** Two classes of one simple name: the first keeps the name, the other is logged and left out. */
    static class SimpleNameScanner extends ClassPathBeanDefinitionScanner {
        SimpleNameScanner(BeanDefinitionRegistry registry) {
            super(registry);
        }

        @Override
        protected boolean checkCandidate(String beanName, BeanDefinition definition) {
            if (!getRegistry().containsBeanDefinition(beanName))
                return true;
            String first = getRegistry().getBeanDefinition(beanName).getBeanClassName();
            if (!Objects.equals(first, definition.getBeanClassName()))
                log.warn("bean name {}: {} is left out, {} keeps it", beanName, definition.getBeanClassName(), first);
            return false;
        }
    }

}
