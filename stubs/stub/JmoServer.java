/*
 * A stand-in of the JMO web server, which can't be had here: just what the app calls (shared JOBS.md has the
 * contract), worked out from the data in stubs/jmo-data.json for the signed-in user's org.
 * Run: java -cp <android-all jar, for org.json> stubs/stub/JmoServer.java [port] (8080 by default, loopback only).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JmoServer {
    private final Path root;
    private final JSONObject data;
    private final String contextPath;
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;

    public JmoServer(Path root, int port) throws IOException, JSONException {
        this.root = root;
        data = new JSONObject(new String(Files.readAllBytes(root.resolve("jmo-data.json")), StandardCharsets.UTF_8));
        contextPath = data.getString("contextPath");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(contextPath + "/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        JmoServer s = new JmoServer(Paths.get("stubs"), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("JMO server stand-in on http://localhost:" + s.port() + s.contextPath + "/signin.jmo");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(contextPath.length() + 1);
            Map<String, String> query = params(ex.getRequestURI().getRawQuery());
            String sessionId = sessionId(ex);
            JSONObject user = sessionId == null ? null : sessions.get(sessionId);
            if (path.equals("signin.jmo")) {
                signIn(ex, query, sessionId);
            } else if (path.endsWith(".appjmo")) {
                send(ex, 200, "application/json", menus(path, query, user).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("ImageView.iv")) {
                Path file = root.resolve(query.getOrDefault("filePath", "")).normalize();
                if (file.startsWith(root) && Files.isRegularFile(file)) {
                    send(ex, 200, "image/png", Files.readAllBytes(file));
                } else {
                    send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
                }
            } else if (user == null) {
                ex.getResponseHeaders().add("Location", contextPath + "/signin.jmo");
                send(ex, 302, "text/plain", new byte[0]);
            } else {
                String page = page(path, query, org(user));
                send(ex, page == null ? 404 : 200, "text/html", (page == null ? "no such page" : page).getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The sign-in page; a right user and password start a session and lead to the session URL. */
    private void signIn(HttpExchange ex, Map<String, String> query, String sessionId) throws IOException, JSONException {
        String msg = "";
        if (ex.getRequestMethod().equals("POST")) {
            Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONArray users = data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                if (u.getString("usrCode").equalsIgnoreCase(form.getOrDefault("usrCode", ""))
                        && u.getString("password").equals(form.get("password"))) {
                    String id = UUID.randomUUID().toString();
                    sessions.put(id, u);
                    ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=" + contextPath + "; HttpOnly");
                    ex.getResponseHeaders().add("Location", "http://" + ex.getRequestHeaders().getFirst("Host") + contextPath
                            + "/session.jmo?screenType=" + u.getString("screenType") + "&orgUrl=" + u.getString("orgUrl")
                            + "&contextPath=" + contextPath + "&orgdbVisible=" + u.getString("orgdbVisible"));
                    send(ex, 302, "text/plain", new byte[0]);
                    return;
                }
            }
            msg = "Invalid user code or password";
        } else if ("Y".equals(query.get("invalidateSess")) && sessionId != null) {
            sessions.remove(sessionId);
        }
        String html = "<html><body><h1>Sign in</h1><p class=\"amsg\">" + msg + "</p>"
                + "<form method=\"post\" action=\"signin.jmo\"><input name=\"usrCode\"/><input name=\"password\" type=\"password\"/>"
                + "<input type=\"submit\" value=\"Sign in\"/></form></body></html>";
        send(ex, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
    }

    /** The seven .appjmo answers, for the signed-in user's org. */
    private JSONObject menus(String path, Map<String, String> query, JSONObject user) throws JSONException {
        JSONObject answer = new JSONObject();
        if (user == null) {
            return answer.put("status", "false").put("redirect", "signin").put("amsg", "Your session has ended: sign in again.");
        }
        JSONObject org = org(user), modelMap = new JSONObject(), paramMap = new JSONObject().put("status", "TRUE");
        answer.put("status", "true").put("orgUrl", user.getString("orgUrl")).put("modelMap", modelMap).put("paramMap", paramMap);
        if (!user.getString("orgUrl").equals(query.get("orgUrl"))) {
            paramMap.put("status", "FALSE").put("amsg", "No access to org " + query.get("orgUrl"));
            return answer;
        }
        String appType = query.getOrDefault("appType", "");
        switch (path) {
            case "T01.CTLFDN0601.View.appjmo":
                modelMap.put("allFDN0601", grouped(org.getJSONArray("shortcuts"), "NAME", null, null, "NAME", "TITLE", "LINK_VALUE"));
                break;
            case "T01.CTLFDN0901.View.appjmo":
                modelMap.put("allFDN0901", grouped(org.getJSONArray("menus"), "NAME", null, null, "NAME", "CODE"));
                break;
            case "T01.CTLFDN0902.View.appjmo":
                modelMap.put("allFDN0902", grouped(org.getJSONArray("menuItems"), "NAME", "menuCode", query.get("menuCode"), "NAME", "TITLE", "LINK_VALUE"));
                break;
            case "T01.CTLFDN1301.View.appjmo":
                modelMap.put("allFDN1301", grouped(org.getJSONArray("dashboards"), "ORGDB_CODE", null, null, "ORGDB_CODE", "ORGDB_NAME"));
                break;
            case "T01.CTLFDN1302.View.appjmo":
                modelMap.put("allFDN1302", grouped(org.getJSONArray("kpis"), "DB_GROUP", "orgdbCode", query.get("orgdbCode"), "DB_GROUP", "TITLE", "ORGKPI_CODE"));
                break;
            case "T01.CTLWEB0901.View.appjmo":
                JSONArray rows = new JSONArray();
                JSONArray menus = org.getJSONArray("menus"), items = org.getJSONArray("menuItems");
                for (int i = 0; i < menus.length(); i++) {
                    for (int j = 0; j < items.length(); j++) {
                        if (items.getJSONObject(j).getString("menuCode").equals(menus.getJSONObject(i).getString("CODE"))) {
                            rows.put(new JSONObject(items.getJSONObject(j).toString()).put("NAME", menus.getJSONObject(i).getString("NAME")));
                        }
                    }
                }
                modelMap.put("allWEB0901", grouped(rows, "NAME", null, null, "NAME", "TITLE", "LINK_VALUE"));
                break;
            case "T01.CTLWEB1301.View.appjmo":
                modelMap.put("allWEB1301", grouped(org.getJSONArray("kpis"), "DB_GROUP", null, null, "DB_GROUP", "TITLE", "ORGKPI_CODE"));
                break;
            default:
                return answer.put("status", "false").put("redirect", "").put("amsg", "No such service: " + path);
        }
        if ("Y".equals(query.get("appSessVal"))) {
            modelMap.put("jsonlb", org.getJSONObject("labels").getJSONObject(appType.equals("WEB") ? "WEB" : "PRD"));
            modelMap.put("allHeadMenu", org.getJSONArray("headMenus"));
            for (String key : new String[] {"orgutCode", "usrCode", "usrlhCode", "usrLogo"}) {
                answer.put(key, user.getString(key));
            }
            for (String key : new String[] {"imgPath", "fileName", "projectTitle", "orgpName"}) {
                answer.put(key, org.getString(key));
            }
            answer.put("contentPage", org.getJSONObject("contentPage").getString(appType.equals("WEB") ? "WEB" : "PRD"));
        }
        return answer;
    }

    /** The rows whose filterKey is filterValue (all without a filterKey), grouped by groupKey in order, with the columns asked. */
    private static JSONArray grouped(JSONArray rows, String groupKey, String filterKey, String filterValue, String... columns) throws JSONException {
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (filterKey == null || row.getString(filterKey).equals(filterValue)) {
                JSONObject out = new JSONObject();
                for (String column : columns) {
                    out.put(column, row.getString(column));
                }
                groups.computeIfAbsent(row.getString(groupKey), k -> new ArrayList<>()).add(out);
            }
        }
        JSONArray result = new JSONArray();
        groups.values().forEach(group -> group.forEach(result::put));
        return result;
    }

    /** A page of the org: its title, and for a dashboard item its chart, which the app's interface "Android" shows. */
    private String page(String path, Map<String, String> query, JSONObject org) throws JSONException, IOException {
        if (path.equals("T01.CTLFDN130201.View.jmo") || path.equals("jsp/T01.CTLWEB130101.View.jmo")) {
            JSONArray kpis = org.getJSONArray("kpis");
            for (int i = 0; i < kpis.length(); i++) {
                JSONObject kpi = kpis.getJSONObject(i);
                if (kpi.getString("ORGKPI_CODE").equals(query.get("orgkpiCode"))) {
                    String image = "ImageView.iv?filePath=" + kpi.getString("image");
                    String chartUrl = kpi.getString("engine").equals("GC") ? "data:image/png;base64,"
                            + Base64.getEncoder().encodeToString(Files.readAllBytes(root.resolve(kpi.getString("image")))) : "";
                    return "<html><body><h1>" + kpi.getString("TITLE") + "</h1><img src=\"" + (chartUrl.isEmpty() ? image : chartUrl) + "\"/>"
                            + "<button onclick=\"Android.showChart('" + kpi.getString("engine") + "','" + chartUrl + "','" + image + "')\">Chart</button>"
                            + "<button onclick=\"Android.showImage('" + image + "')\">Image</button></body></html>";
                }
            }
            return null;
        }
        JSONObject pages = data.getJSONObject("pages");
        return pages.has(path) ? "<html><body><h1>" + pages.getString(path) + "</h1><p>" + org.getString("orgpName") + "</p></body></html>" : null;
    }

    private JSONObject org(JSONObject user) throws JSONException {
        return data.getJSONObject("orgs").getJSONObject(user.getString("orgUrl"));
    }

    private static String sessionId(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String cookie : header.split(";")) {
                if (cookie.trim().startsWith("JSESSIONID=")) {
                    return cookie.trim().substring("JSESSIONID=".length());
                }
            }
        }
        return null;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
