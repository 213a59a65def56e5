/*
 * Stand-in for the messenger's cloud server, which does not exist here.
 * JDK only; keeps its state in memory. Start: java stubs/CloudServer.java [port]  (default 8080)
 * Speaks HTTPS only, with a self-signed certificate for localhost that the JDK's keytool makes once
 * into stubs/cloud.p12 (password changeit); clients take that file as their trust store.
 * There is no mail service: /send_code "mails" the code by printing it on this console.
 *
 * /send_code?email=E                          -> OK
 * /verify_code?email=E&code=C&nick=N          -> OK|<uin>  or  BAD_CODE
 * /send_msg?from=U&to=T&nick=N&text=X         -> OK
 * /get_msgs?uin=U&after=K                     -> id|fromUin|fromNick|text lines, or EMPTY; marks U online
 * /who_online                                 -> uin|nick|1 (seen in the last minute) or uin|nick|0, or EMPTY
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudServer {
    private static final long ONLINE_MILLIS = 60000L;
    private static final String KEYSTORE = "stubs/cloud.p12";
    private static final String PASSWORD = "changeit";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codeByEmail = new HashMap<>();
    private final Map<String, String> uinByEmail = new HashMap<>();
    private final Map<String, String> nickByUin = new LinkedHashMap<>();
    private final Map<String, Long> seenByUin = new HashMap<>();
    private final List<String[]> messages = new ArrayList<>(); // {id, from, to, nick, text}
    private int nextUin = 500001;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        CloudServer cloud = new CloudServer();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/", cloud::handle);
        server.start();
        System.out.println("Cloud stand-in listening on port " + port);
    }

    private static SSLContext tls() throws Exception {
        if (!new File(KEYSTORE).exists()) {
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", KEYSTORE, "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-alias", "cloud", "-keyalg", "RSA", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1").inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private void handle(HttpExchange ex) throws IOException {
        String reply;
        synchronized (this) {
            reply = answer(ex.getRequestURI().getPath(), params(ex.getRequestURI().getRawQuery()));
        }
        byte[] body = (reply == null ? "NOT_FOUND" : reply).getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private String answer(String path, Map<String, String> p) {
        switch (path) {
            case "/send_code": {
                String email = p.get("email");
                if (email == null || email.isEmpty()) return "NO_EMAIL";
                String code = String.valueOf(100000 + random.nextInt(900000));
                codeByEmail.put(email, code);
                System.out.println("Code for " + email + ": " + code);
                return "OK";
            }
            case "/verify_code": {
                String email = p.get("email");
                String code = codeByEmail.get(email);
                if (code == null || !code.equals(p.get("code"))) return "BAD_CODE";
                codeByEmail.remove(email);
                String uin = uinByEmail.get(email);
                if (uin == null) {
                    uin = String.valueOf(nextUin++);
                    uinByEmail.put(email, uin);
                }
                nickByUin.put(uin, p.getOrDefault("nick", uin));
                return "OK|" + uin;
            }
            case "/send_msg": {
                String from = p.get("from"), to = p.get("to");
                if (from == null || to == null) return "NO_UIN";
                String nick = p.getOrDefault("nick", from);
                nickByUin.put(from, nick);
                messages.add(new String[] {String.valueOf(messages.size() + 1), from, to, nick, p.getOrDefault("text", "")});
                return "OK";
            }
            case "/get_msgs": {
                String uin = p.get("uin");
                if (uin == null) return "NO_UIN";
                nickByUin.putIfAbsent(uin, uin);
                seenByUin.put(uin, System.currentTimeMillis());
                int after = Integer.parseInt(p.getOrDefault("after", "0"));
                StringBuilder sb = new StringBuilder();
                for (String[] m : messages) {
                    if (m[2].equals(uin) && Integer.parseInt(m[0]) > after) {
                        sb.append(m[0]).append('|').append(m[1]).append('|').append(m[3]).append('|').append(m[4]).append('\n');
                    }
                }
                return sb.length() == 0 ? "EMPTY" : sb.toString();
            }
            case "/who_online": {
                long now = System.currentTimeMillis();
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> u : nickByUin.entrySet()) {
                    Long seen = seenByUin.get(u.getKey());
                    boolean online = seen != null && now - seen < ONLINE_MILLIS;
                    sb.append(u.getKey()).append('|').append(u.getValue()).append('|').append(online ? '1' : '0').append('\n');
                }
                return sb.length() == 0 ? "EMPTY" : sb.toString();
            }
            default:
                return null;
        }
    }

    private static Map<String, String> params(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> p = new HashMap<>();
        if (rawQuery == null) return p;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return p;
    }
}
