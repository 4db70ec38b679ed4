// Stand-in for the groupware server (can't be had here); see the class comment.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the groupware server, which can't be had here. It listens on 127.0.0.1 at a port
 * it picks and does what the app asks of the real one: login (sets a session cookie, answers
 * &lt;UserName&gt;), the mail and schedule widget lists from groupware-data.txt, logout, the
 * multipart upload, and GET/HEAD of files under its folder. The app reaches it only through its
 * own server setting. Run it by hand with: GroupwareServer [user] [password] [folder].
 */
public class GroupwareServer {

    public static final String LOGIN_PATH = "/login";
    public static final String LOGOUT_PATH = "/logout";
    public static final String WIDGET_PATH = "/widget";
    public static final String UPLOAD_PATH = "/upload";
    public static final String USER_FIELD = "Username";
    public static final String PASSWORD_FIELD = "Password";
    private static final String COOKIE = "GWSESSION";

    private final String user;
    private final String password;
    public final File folder;
    private final HttpServer server;
    private final Set<String> sessions = new HashSet<>();
    private final List<String[]> data = new ArrayList<>();
    /** Each upload received: its form fields, and "%%File" the stored file's name. */
    public final List<Map<String, String>> uploads = new ArrayList<>();
    /** The form of each widget request received. */
    public final List<Map<String, String>> widgetRequests = new ArrayList<>();

    public GroupwareServer(String user, String password, File folder) throws IOException {
        this.user = user;
        this.password = password;
        this.folder = folder;
        for (String line : Files.readAllLines(new File("stubs/groupware-data.txt").toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) data.add(line.split("\\|", -1));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (method.equals("POST") && path.equals(LOGIN_PATH)) {
                Map<String, String> form = form(body);
                if (user.equals(form.get(USER_FIELD)) && password.equals(form.get(PASSWORD_FIELD))) {
                    String id = UUID.randomUUID().toString();
                    synchronized (sessions) { sessions.add(id); }
                    ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
                    send(ex, 200, "<UserName>" + xml(user) + "</UserName>");
                } else {
                    send(ex, 200, "<html>Login failed</html>");
                }
            } else if (path.equals(LOGOUT_PATH)) {
                String id = session(ex);
                synchronized (sessions) { sessions.remove(id); }
                send(ex, 200, "<html>Logged out</html>");
            } else if (method.equals("POST") && path.equals(WIDGET_PATH)) {
                Map<String, String> form = form(body);
                synchronized (widgetRequests) { widgetRequests.add(form); }
                send(ex, 200, widgetList(form, isLoggedIn(ex)));
            } else if (method.equals("POST") && path.equals(UPLOAD_PATH)) {
                synchronized (uploads) { uploads.add(multipart(ex, body)); }
                send(ex, 200, "<html>OK</html>");
            } else {
                File file = new File(folder, path).getCanonicalFile();
                if ((method.equals("GET") || method.equals("HEAD")) && file.isFile()
                        && file.getPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    if (method.equals("HEAD")) {
                        ex.getResponseHeaders().set("Content-length", Integer.toString(bytes.length));
                        ex.sendResponseHeaders(200, -1);
                    } else {
                        ex.sendResponseHeaders(200, bytes.length);
                        ex.getResponseBody().write(bytes);
                    }
                } else {
                    ex.sendResponseHeaders(404, -1);
                }
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private String session(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE)) return kv[1];
            }
        }
        return "";
    }

    private boolean isLoggedIn(HttpExchange ex) {
        synchronized (sessions) { return sessions.contains(session(ex)); }
    }

    /** The widget XML: return_code, count and at most LineCntForDisplay data rows. */
    private String widgetList(Map<String, String> form, boolean loggedIn) {
        if (!loggedIn) return "<result><return_code>100</return_code></result>";
        String code = form.getOrDefault("WidgetAppCode", "");
        int max = Integer.parseInt(form.getOrDefault("LineCntForDisplay", "10"));
        StringBuilder rows = new StringBuilder();
        int count = 0;
        for (String[] d : data) {
            if (count >= max) break;
            if (code.equals("MAIL") && d[0].equals("MAIL")) {
                rows.append(row(new String[] {"unid", "menu_id", "from", "subject", "datetime", "attach", "important", "etc1"}, d, 1));
            } else if (code.equals("SCHE") && d[0].equals("SCHE") && d[1].equals(form.get("Date"))) {
                rows.append(row(new String[] {"unid", "menu_id", "from", "subject", "time", "event_type", "all_day", "important_level"}, d, 2));
            } else {
                continue;
            }
            count++;
        }
        return "<result><return_code>0</return_code><count>" + count + "</count>" + rows + "</result>";
    }

    private static String row(String[] tags, String[] values, int from) {
        StringBuilder sb = new StringBuilder("<data>");
        for (int i = 0; i < tags.length; i++) {
            sb.append('<').append(tags[i]).append('>').append(xml(values[from + i])).append("</").append(tags[i]).append('>');
        }
        return sb.append("</data>").toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].isEmpty()) continue;
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return form;
    }

    /** Reads a multipart/form-data body: the fields, and the file part stored in the folder. */
    private Map<String, String> multipart(HttpExchange ex, byte[] body) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String all = new String(body, StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String headers = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                String base = new File(new String(fileName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).getName();
                Files.write(new File(folder, base).toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
                fields.put(name, base);
            } else if (name != null) {
                fields.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String attribute(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 2 ? args[2] : "target/groupware");
        folder.mkdirs();
        GroupwareServer s = new GroupwareServer(args.length > 0 ? args[0] : "kim", args.length > 1 ? args[1] : "secret", folder);
        System.out.println("Groupware server stand-in at " + s.url() + ", files from " + folder);
    }
}
