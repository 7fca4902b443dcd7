/*
 * Runs the multi-threaded server end to end inside one session. Setup publishes servlet
 * configurations and two service definitions into the namespace, then registers an endpoint on a
 * random local port. The ordered tests send raw HTTP/1.1 requests to that port and check the
 * service objects, endpoint registration, TLS, session IDs and outgoing circuits. The static port,
 * handle and tls fields carry state from test to test, so the @Order values matter. Order 3
 * records the handle that order 4 unregisters before registering again with SSL. Order 4 also sets
 * the context that open() uses in the last test, which lets the session time out and end.
 */
package oracle.aurora.mts;

import static org.junit.jupiter.api.Assertions.*;

import example.HelloServlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import oracle.aurora.mts.servlet.ServletConfiguration;
import oracle.aurora.mts.session.Session;
import oracle.aurora.namespace.SerializedObjectFactory;
import oracle.aurora.namespace.filesystem.FSContextFactory;
import oracle.aurora.namespace.filesystem.FSContextImpl;
import oracle.aurora.namespace.shell.BindReference;
import oracle.aurora.net.CannotLink;
import oracle.aurora.net.DynamicRegistration;
import oracle.aurora.net.Host;
import oracle.aurora.net.Presentation;
import oracle.aurora.net.SessionID;
import oracle.aurora.net.SessionScavenger;
import oracle.aurora.net.VirtualCircuit;
import oracle.aurora.rdbms.DbmsRealm;
import oracle.jdbc.driver.OracleDriver;
import oracle.aurora.util.http.HttpResponseHeaders;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The server's jobs, through the listener stand-in and a socket client; the session ends last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MtsServerTest {
    /**
     * Chosen once by freePort in setup; every socket in the class connects to it on 127.0.0.1.
     */
    static int port;
    /**
     * Handle read from the AURORA$DYN$REG row in order 3 and unregistered in order 4; zero before
     * that.
     */
    static int handle;
    /**
     * Null until order 4 sets it; from then on open() makes TLS sockets, which the SSL
     * registration needs.
     */
    static SSLContext tls;

    /**
     * Gives a plain socket before the TLS test and a TLS socket after it, matching how the
     * endpoint on port was last registered.
     */
    static Socket open() throws Exception {
        return tls == null ? new Socket("127.0.0.1", port) : tls.getSocketFactory().createSocket("127.0.0.1", port);
    }

    public static class Dispatch extends GenericServlet {
        public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
            // The "(" is flushed before the dispatch and the ")" is printed after it, and the test
            // expects "(hi 1 null hi)" for both forward and include, so output on both sides of a
            // forward reaches the client.
            res.getWriter().print("(");
            res.getWriter().flush();
            if (req.getParameter("forward") != null)
                getServletContext().getRequestDispatcher("/hello").forward(req, res);
            else
                getServletContext().getRequestDispatcher("/hello").include(req, res);
            res.getWriter().print(")");
        }
    }

    /**
     * Prints a fixed text; the filter stage uses it for its pre and post filters, and FailsOnce
     * extends it.
     */
    public static class Mark extends GenericServlet {
        String text;
        Mark(String text) { this.text = text; }
        public void service(ServletRequest req, ServletResponse res) throws IOException { res.getWriter().print(text); }
    }

    /** A servlet whose first init fails. */
    public static class FailsOnce extends Mark {
        /**
         * Static, so it counts init calls across all instances; the service test expects 2 after
         * one failed and one repeated init.
         */
        static int inits;
        public FailsOnce() { super("once"); }
        public void init(ServletConfig config) throws ServletException {
            super.init(config);
            // Post-increment: the first call sees 0 and throws, and each later call sees a larger
            // value and passes.
            if (inits++ == 0)
                throw new ServletException("first init fails");
        }
    }

    /** A stage that adds filters, or fails when the request asks it to. */
    public static class FilterStage implements ProcessingStage {
        /**
         * Set from the pipeline.stage.<name>.mode parameter through setMode; "fail" and "filters"
         * change what process does, and any other value makes it do nothing.
         */
        String mode = "";
        public void setMode(String m) { mode = m; }
        public String getMode() { return mode; }
        /**
         * Copies the mode, so a stage cloned for a service keeps its configured behaviour.
         */
        public ProcessingStage clone(Service s) { FilterStage c = new FilterStage(); c.mode = mode; return c; }
        public boolean handlesException() { return false; }
        public void process(ProcessingState state) throws ServletException {
            // A ServletException here comes back as a 500 whose body starts with its text; the
            // InternalError below instead ends the connection with no reply, as the first test
            // checks.
            if (mode.equals("fail") && state.getRequest().getParameter("fail") != null)
                throw new ServletException("stage failed");
            if (mode.equals("fail") && state.getRequest().getParameter("error") != null)
                throw new InternalError("stage error");
            // Each request adds a new pair of filters, which is why every 200 body in the tests is
            // framed by [pre] and [post].
            if (mode.equals("filters")) {
                state.addPreFilter(new Mark("[pre]"));
                state.addPostFilter(new Mark("[post]"));
            }
        }
    }

    /** Publishes as the shell's bind does: a reference made into its object by the namespace's factory. */
    static void bind(String name, String className, String... addresses) throws Exception {
        // Builds the shell's arguments: -rebind replaces an earlier binding, and each name/value
        // pair in addresses becomes one -string address, so addresses must hold an even number of
        // strings.
        List<String> args = new ArrayList<>(List.of(name, "-rebind", "-c", className,
            "-f", SerializedObjectFactory.class.getName()));
        for (int i = 0; i < addresses.length; i += 2)
            args.addAll(List.of("-string", addresses[i], addresses[i + 1]));
        new BindReference().invoke(args.toArray(new String[0]));
    }

    /** A port no one listens on, below 32768 (the registration passes it as a short). */
    static int freePort() {
        // Tries random ports from 20000 to 29999 (Math.random() of 0.5 gives 25000) and returns
        // the first one a ServerSocket can bind; that socket closes before the port is returned.
        for (;;) {
            int p = 20000 + (int) (Math.random() * 10000);
            try (ServerSocket s = new ServerSocket(p)) {
                return p;
            } catch (IOException taken) {
            }
        }
    }

    @BeforeAll
    static void publishAndRegister() throws Exception {
        // The other tests run under this setting; the last test switches to a one-second timeout
        // and expects the session to end.
        SessionScavenger.do_not_end_session();
        port = freePort();
        bind("/mtsweb/hello", "oracle.aurora.mts.servlet.ServletConfiguration",
            "servlet.class", HelloServlet.class.getName(), "greeting", "hi");
        bind("/mtsweb/dispatch", "oracle.aurora.mts.servlet.ServletConfiguration", "servlet.class", Dispatch.class.getName());
        bind("/mtsweb/once", "oracle.aurora.mts.servlet.ServletConfiguration", "servlet.class", FailsOnce.class.getName());
        bind("/mtsservice", ServiceParameters.class.getName(),
            "--group--", "service", "service.class", Service.class.getName(), "service.name", "web",
            "service.root", "/mtsweb", "service.event.log.level", "3",
            "--group--", "pipeline", "pipeline.class", ProcessingSupport.class.getName(),
            "pipeline.stages", "fail,filters,resolve",
            "pipeline.stage.fail.class", FilterStage.class.getName(), "pipeline.stage.fail.mode", "fail",
            "pipeline.stage.filters.class", FilterStage.class.getName(), "pipeline.stage.filters.mode", "filters",
            "pipeline.stage.resolve.class", ResolveStage.class.getName(),
            "--group--", "endpoint", "endpoint.class", ServiceEndpoint.class.getName(), "endpoint.name", "web",
            "endpoint.web.interface", "127.0.0.1", "endpoint.web.port", String.valueOf(port),
            "endpoint.web.handler", HttpEndpointHandler.class.getName());
        // /mtsall gives no interface for its default endpoint; the service test expects it to read
        // back as "*".
        bind("/mtsall", ServiceParameters.class.getName(), "--group--", "service", "service.class", Service.class.getName(),
            "service.root", "/mtsweb", "--group--", "endpoint", "endpoint.class", ServiceEndpoint.class.getName(),
            "endpoint.default.port", String.valueOf(port), "endpoint.default.handler", HttpEndpointHandler.class.getName());
        DynamicRegistration.createSQLConfiguration();
        DynamicRegistration.registerEndpoint("127.0.0.1", (short) port, "service://mtsservice", "test", 0);
    }

    /**
     * Sends one GET and reads exactly Content-Length bytes of body, which leaves the stream at the
     * next response, so several calls can share one socket. Returns the status code, a space and
     * the body, for example "200 [pre]hi 1 null hi[post]".
     */
    static String get(Socket s, String path) throws IOException {
        OutputStream out = s.getOutputStream();
        out.write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        InputStream in = s.getInputStream();
        HttpResponseHeaders h = new HttpResponseHeaders(in);
        byte[] body = in.readNBytes(h.getContentLength());
        return h.code + " " + new String(body, StandardCharsets.ISO_8859_1);
    }

    @Test @Order(1)
    void servesRequestsThroughThePipelineAndItsServlets() throws Exception {
        // Each socket carries several requests in a row, so connections must stay open between
        // responses.
        try (Socket a = new Socket("127.0.0.1", port); Socket b = new Socket("127.0.0.1", port)) {
            assertEquals("200 [pre]hi 1 null hi[post]", get(a, "/hello"));
            assertEquals("200 [pre]hi 1 more/path hi[post]", get(a, "/hello/more/path"));
            assertEquals("200 [pre](hi 1 null hi)[post]", get(b, "/dispatch"));
            assertEquals("200 [pre](hi 1 null hi)[post]", get(b, "/dispatch?forward=1"));
            // A name with no binding under /mtsweb gives a 500 whose body starts with the
            // exception text.
            String unbound = get(b, "/nothing");
            assertTrue(unbound.startsWith("500 javax.servlet.ServletException: Unable to instantiate servlet /nothing"), unbound);
            String failed = get(b, "/hello?fail=1");
            assertTrue(failed.startsWith("500 javax.servlet.ServletException: stage failed"), failed);
        }
        // The timeout bounds the wait; a first read of -1 means the server closed the connection
        // after the stage's InternalError without writing a response.
        try (Socket c = new Socket("127.0.0.1", port)) {
            c.setSoTimeout(5000);
            c.getOutputStream().write("GET /hello?error=1 HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            assertEquals(-1, c.getInputStream().read());
        }
    }

    @Test @Order(2)
    void lookupActivatesAFreshServiceAsTheRootsOwner() throws Exception {
        // Each lookup activates a new Service from the /mtsservice binding, so two lookups give
        // distinct objects.
        Service s = ServiceManager.lookup("mtsservice");
        assertNotSame(s, ServiceManager.lookup("mtsservice"));
        assertNotNull(s.getServiceRoot().lookup("hello"));
        assertNotNull(s.getEventLog());
        assertNotNull(s.getDefaultServletContext());
        // once is looked up from the service root, so both initialize calls below act on the same
        // configuration object.
        ServletConfiguration once = (ServletConfiguration) s.getServiceRoot().lookup("once");
        var context = s.getDefaultServletContext();
        assertThrows(ServletException.class, () -> once.initialize(s, context, "once"));
        once.initialize(s, context, "once");                // a failed init is tried again
        // inits is static, so the expected 2 holds only if nothing earlier initialized that
        // servlet.
        assertEquals(2, FailsOnce.inits);
        // /mtsservice names no servlet manager class, so the default constant is expected.
        assertEquals(ServiceParameters.DEFAULT_SERVLET_CLASS, s.getParameters().getServletManagerClassName());
        assertEquals("*", ServiceManager.lookup("mtsall").getParameters().getEndpoints()[0].getInterface());
        Path dir = Files.createTempDirectory("mtsfiles");
        Files.writeString(dir.resolve("a.txt"), "a");
        // Binds the temp directory as a file-system context at /mtsweb/files, under the service
        // root where lookupFile resolves "files".
        new BindReference().invoke(new String[] {"/mtsweb/files", "-rebind", "-c", FSContextImpl.class.getName(),
            "-f", FSContextFactory.class.getName(), "-string", FSContextImpl.URL_ADDR_TYPE, dir.toString()});
        assertEquals(dir.resolve("a.txt").toFile(), s.lookupFile("files", "a.txt"));   // a file path relative to a base
        // The service root must be owned by the session's current user.
        assertEquals(((oracle.aurora.namespace.SessionBasedContext) s.getServiceRoot()).getOwner(),
                     DbmsRealm.SINGLETON.currentUser());
    }

    @Test @Order(3)
    void registrationRecordsTheEndpointRefusesATakenPortAndUnregisters() throws Exception {
        // Reads back the row that setup's registration wrote; its handle is kept in the static
        // field for order 4.
        try (PreparedStatement st = new OracleDriver().defaultConnection().prepareStatement(
                "select PRESENTATION, HANDLE from AURORA$DYN$REG where PORT = :1")) {
            st.setInt(1, port);
            ResultSet r = st.executeQuery();
            assertTrue(r.next());
            assertEquals("service://mtsservice", r.getString(1));
            handle = r.getInt(2);
        }
        // Registering the already registered port a second time is refused with BindException.
        assertThrows(BindException.class,
            () -> DynamicRegistration.registerEndpoint("127.0.0.1", (short) port, "service://mtsservice", "test", 0));
        int other = freePort();
        // While this socket holds other, registration on it fails with BindException; the socket
        // closes before registerEp below.
        try (ServerSocket elsewhere = new ServerSocket(other, 50, InetAddress.getByName("127.0.0.1"))) {
            elsewhere.setOption(StandardSocketOptions.SO_REUSEPORT, true); // as another session's host holds it
            assertThrows(BindException.class,
                () -> DynamicRegistration.registerEndpoint("127.0.0.1", (short) other, "service://mtsservice", "test", 0));
        }
        // Once the socket is closed, registerEp takes the port and returns a handle. Status 0 and
        // a true unregister follow, and afterwards nothing accepts connections on other.
        int handle = DynamicRegistration.registerEp("127.0.0.1", (short) other, "service://mtsservice", "t", 0);
        assertEquals(0, new DynamicRegistration().getEndpointStatus(handle));
        assertTrue(new DynamicRegistration().unregisterEndpoint(handle, 0));
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", other).close());

        Connection db = new OracleDriver().defaultConnection();    // a row for the port is there already
        // The insert stays uncommitted on the default connection; with it in place, registration
        // fails with SQLException and opens no listener, and the rollback at the end removes the
        // row.
        try (PreparedStatement st = db.prepareStatement("insert into AURORA$DYN$REG (INET_ADDRESS, PORT) values (:1, :2)")) {
            st.setString(1, "127.0.0.1");
            st.setInt(2, other);
            st.execute();
        }
        assertThrows(SQLException.class,
            () -> DynamicRegistration.registerEndpoint("127.0.0.1", (short) other, "service://mtsservice", "test", 0));
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", other).close());
        db.rollback();
    }

    @Test @Order(4)
    void anSslEndpointServesOverTls() throws Exception {
        // keytool writes a new RSA key pair into a PKCS12 store; the standard javax.net.ssl
        // keyStore properties point the JSSE default key managers at it.
        Path ks = Files.createTempDirectory("mts").resolve("ks.p12");
        assertEquals(0, new ProcessBuilder("keytool", "-genkeypair", "-alias", "s", "-keyalg", "RSA", "-dname",
            "CN=localhost", "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", "secret123")
            .inheritIO().start().waitFor());
        System.setProperty("javax.net.ssl.keyStore", ks.toString());
        System.setProperty("javax.net.ssl.keyStorePassword", "secret123");
        // Removes the plain registration saved in order 3, so the same port can be registered
        // again with DR_USE_SSL.
        assertTrue(new DynamicRegistration().unregisterEndpoint(handle, 0));
        DynamicRegistration.registerEp("127.0.0.1", (short) port, "service://mtsservice", "test",
                                       DynamicRegistration.DR_USE_SSL);
        tls = SSLContext.getInstance("TLS");
        // The check methods are empty, so this client accepts the self-signed certificate just
        // generated, or any other.
        tls.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {}
            public void checkServerTrusted(X509Certificate[] c, String a) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        // open() returns a TLS socket now that tls is set.
        try (Socket s = open()) {
            assertEquals("200 [pre]hi 1 null hi[post]", get(s, "/hello"));
        }
    }

    @Test @Order(5)
    void sessionIdsRoundTrip() throws Exception {
        // THIS_SESSION must rebuild equal from its byte array and from its ASCII form decoded as
        // Base64, and must be the ID Session.THIS_SESSION reports.
        SessionID id = SessionID.THIS_SESSION;
        assertEquals(id, new SessionID(id.toByteArray()));
        assertEquals(id, new SessionID(Base64.getDecoder().decode(id.toAsciiString())));
        assertTrue(id.isValidOnThisInstance());
        assertSame(id, Session.THIS_SESSION.sessionID());
    }

    /** A presentation that answers what comes on its circuits in upper case. */
    public static class Upper extends Presentation {
        protected void newConnection(Socket s) { service(s); }
        protected void socketClosed(Socket s) {}
        /**
         * Opens an outgoing circuit to a local port; the test reads presentation() back as this
         * class's name.
         */
        VirtualCircuit open(int port) throws IOException { return createVirtualCircuit("127.0.0.1", port); }
        protected void service(Socket s) {
            try {
                // Reads only as many bytes as available() reports at that moment; the test's four
                // bytes "ping" come back as "PING".
                byte[] b = s.getInputStream().readNBytes(s.getInputStream().available());
                s.getOutputStream().write(new String(b).toUpperCase().getBytes());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Test @Order(2)
    void anOutgoingCircuitIsServedByItsPresentationAndLinksToThisSession() throws Exception {
        // Backlog 1 on loopback, since the circuit is the only client expected.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            VirtualCircuit vc = new Upper().open(listener.getLocalPort());
            try (Socket far = listener.accept()) {
                far.getOutputStream().write("ping".getBytes());
                assertEquals("PING", new String(far.getInputStream().readNBytes(4)));
                assertEquals(Upper.class.getName(), vc.presentation());
                // Linking works while the far socket is open; after it closes, the loop waits up
                // to 500 × 10 ms = 5 s for the circuit to report closed, and linking then throws
                // CannotLink.
                vc.linkToThisSession();
            }
            for (int i = 0; i < 500 && !vc.isClosed(); i++)
                Thread.sleep(10);
            assertThrows(CannotLink.class, vc::linkToThisSession);
        }
    }

    @Test @Order(6)
    void sessionEndsAfterItsTimeoutWithoutConnections() throws Exception {
        // start is taken after the last connection closes, so with a one-second timeout the host
        // must end no sooner than 1000 ms; the loop polls every 100 ms for up to 10 s.
        SessionScavenger.timeoutSession(1);
        try (Socket a = open()) {
            assertTrue(get(a, "/hello").startsWith("200"));
        }
        long start = System.currentTimeMillis();
        while (!Host.current().hasEnded() && System.currentTimeMillis() - start < 10000)
            Thread.sleep(100);
        assertTrue(Host.current().hasEnded());
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }
}
