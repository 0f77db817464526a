/*
 * Stands in for the app's HTTP server (the URLs in app.api.API), which can't be had. It keeps
 * users, SMS codes, tokens, bound partner accounts and the latest release in memory and answers
 * on 127.0.0.1 at an ephemeral port, for tests and local runs in the app's own JVM.
 */
package com.lantalin.secure.standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lantalin.secure.app.Config;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {

    private static final String JSON = "application/json; charset=utf-8";
    private static final String EXPIRED = "-2";
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** The fields each URL signs after the sign key and the date, in API.java's order. */
    private static final Map<String, String[]> SIGNED = new HashMap<String, String[]>();

    static {
        SIGNED.put("/usersPhone/getSmsCode.do", new String[]{"mobile"});
        SIGNED.put("/usersPhone/checkSmsCode.do", new String[]{"username", "smsCode"});
        SIGNED.put("/usersPhone/findUserInfo.do", new String[0]);
        String[] byUsername = {"/usersPhone/login.do", "/usersPhone/register.do", "/usersPhone/findPassword.do",
                "/usersPhone/verifyLogin.do", "/usersPhone/changePhoneNumber.do", "/usersPhone/logout.do",
                "/usersPhone/checkPassWord.do", "/usersPhone/uploadRegistrationId.do", "/binding.do",
                "/bindingByHand.do", "/getBindingInfo.do", "/checkVersion.do"};
        for (String path : byUsername) {
            SIGNED.put(path, new String[]{"username"});
        }
    }

    private static class Account {
        long id;
        String phone, password, token, verifyToken, key, registrationId;
        final Set<String> devices = new HashSet<String>();
    }

    private static class Partner {
        long id, bindTime;
        String relatedName, featureCode, plainCode;
        Account owner;
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();

    private final Map<String, Account> users = new HashMap<String, Account>();
    private final Map<String, String> smsCodes = new HashMap<String, String>();
    private final List<Partner> partners = new ArrayList<Partner>();
    private long nextId = 1;
    private long clockSkew;
    private volatile boolean offline;
    private int releaseCode;
    private String releaseName, releaseIntroduce;
    private byte[] releaseBytes;

    private StandInServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StandInServer start() {
        try {
            return new StandInServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public synchronized void reset() {
        users.clear();
        smsCodes.clear();
        partners.clear();
        releaseBytes = null;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public synchronized void setClockSkew(long ms) {
        clockSkew = ms;
    }

    public synchronized String smsCode(String phone) {
        return smsCodes.get(phone);
    }

    public synchronized String registrationId(String phone) {
        Account user = users.get(phone);
        return user == null ? null : user.registrationId;
    }

    public synchronized String totpKey(String phone) {
        Account user = users.get(phone);
        return user == null ? null : user.key;
    }

    public synchronized void dropToken(String phone) {
        Account user = users.get(phone);
        if (user != null) {
            user.token = null;
        }
    }

    public synchronized void addPartnerAccount(String relatedName, String featureCode, String plainCode) {
        Partner partner = new Partner();
        partner.id = nextId++;
        partner.relatedName = relatedName;
        partner.featureCode = featureCode;
        partner.plainCode = plainCode;
        partners.add(partner);
    }

    public synchronized void backdateBindings(String phone, int days) {
        for (Partner partner : partners) {
            if (partner.owner != null && partner.owner.phone.equals(phone)) {
                partner.bindTime -= days * DAY;
            }
        }
    }

    public synchronized void setLatestRelease(int versionCode, String versionName, byte[] packageBytes, String introduce) {
        releaseCode = versionCode;
        releaseName = versionName;
        releaseBytes = packageBytes;
        releaseIntroduce = introduce;
    }

    // ======= HTTP =======

    private void handle(HttpExchange exchange) throws IOException {
        if (offline) {
            // As an unreachable server: the connection closes with no reply.
            exchange.close();
            return;
        }
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/release/")) {
                byte[] apk = release(path);
                send(exchange, apk == null ? 404 : 200, "application/vnd.android.package-archive", apk);
            } else if (path.equals("/time.do")) {
                long sent = Long.parseLong(queryParam(exchange.getRequestURI().getRawQuery(), "time"));
                send(exchange, 200, "text/plain; charset=utf-8", String.valueOf(now() - sent).getBytes(StandardCharsets.UTF_8));
            } else {
                String reply = call(path, readJson(exchange), deviceCode(exchange));
                send(exchange, reply == null ? 404 : 200, JSON, reply == null ? null : reply.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, JSON, null);
        } finally {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    private static String queryParam(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private static JsonObject readJson(HttpExchange exchange) {
        JsonElement body = new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
    }

    private static String deviceCode(HttpExchange exchange) {
        String clientInfo = exchange.getRequestHeaders().getFirst("clientInfo");
        try {
            JsonElement info = clientInfo == null ? null : new JsonParser().parse(clientInfo);
            return info != null && info.isJsonObject() ? str(info.getAsJsonObject(), "deviceCode") : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String str(JsonObject in, String name) {
        JsonElement value = in.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    // ======= API =======

    private synchronized byte[] release(String path) {
        return releaseBytes != null && path.equals("/release/" + releaseCode + ".apk") ? releaseBytes : null;
    }

    private synchronized String call(String path, JsonObject in, String device) {
        String[] signed = SIGNED.get(path);
        if (signed == null) {
            return null;
        }
        if (!signOk(in, signed)) {
            return fail("签名错误");
        }
        String phone = str(in, "username");
        String password = str(in, "password");
        String code = str(in, "smsCode");
        Account user = phone == null ? null : users.get(phone);
        switch (path) {
            case "/usersPhone/getSmsCode.do":
                smsCodes.put(str(in, "mobile"), String.format("%04d", random.nextInt(10000)));
                return reply("1", "", null);
            case "/usersPhone/checkSmsCode.do":
                return code != null && code.equals(smsCodes.get(phone)) ? reply("1", "", null) : fail("验证码错误");
            case "/usersPhone/register.do":
                if (user != null) {
                    return fail("该手机号已注册");
                }
                if (phone == null || password == null) {
                    return fail("请填写手机号和密码");
                }
                if (!useCode(phone, code)) {
                    return fail("验证码错误");
                }
                user = new Account();
                user.id = nextId++;
                user.phone = phone;
                user.password = password;
                user.key = hex(20).toUpperCase();
                user.devices.add(device);
                users.put(phone, user);
                return newSession(user);
            case "/usersPhone/login.do":
                if (user == null || !user.password.equals(password)) {
                    return fail("手机号或密码错误");
                }
                if (user.devices.contains(device)) {
                    user.verifyToken = null;
                    return newSession(user);
                }
                user.verifyToken = hex(16);
                return reply("2", "请进行短信验证", map("token", user.verifyToken));
            case "/usersPhone/verifyLogin.do":
                if (user == null || user.verifyToken == null || !user.verifyToken.equals(str(in, "token"))) {
                    return fail("验证已失效，请重新登录");
                }
                if (!useCode(phone, code)) {
                    return fail("验证码错误");
                }
                user.verifyToken = null;
                user.devices.add(device);
                return newSession(user);
            case "/usersPhone/findPassword.do":
                if (user == null) {
                    return fail("该手机号未注册");
                }
                if (password == null) {
                    return fail("请填写密码");
                }
                if (!useCode(phone, code)) {
                    return fail("验证码错误");
                }
                user.password = password;
                return reply("1", "", null);
            case "/usersPhone/uploadRegistrationId.do":
                if (user == null) {
                    return fail("该手机号未注册");
                }
                user.registrationId = str(in, "registrationID");
                return reply("1", "", null);
            default:
                return callWithToken(path, in, phone, code);
        }
    }

    /** The calls that need a live token; an unknown or dropped token answers the expired code. */
    private String callWithToken(String path, JsonObject in, String phone, String code) {
        String token = str(in, "token");
        Account user = null;
        for (Account each : users.values()) {
            if (token != null && token.equals(each.token)) {
                user = each;
            }
        }
        if (user == null || (phone != null && !phone.equals(user.phone))) {
            return reply(EXPIRED, "登录已过期，请重新登录", null);
        }
        switch (path) {
            case "/usersPhone/findUserInfo.do":
                return reply("1", "", map("token", user.token, "userId", user.id));
            case "/usersPhone/checkPassWord.do":
                return user.password.equals(str(in, "password")) ? reply("1", "", null) : fail("密码错误");
            case "/usersPhone/changePhoneNumber.do":
                String newPhone = str(in, "newUserphone");
                if (newPhone == null || users.containsKey(newPhone)) {
                    return fail("该手机号已注册");
                }
                if (!useCode(newPhone, code)) {
                    return fail("验证码错误");
                }
                users.remove(user.phone);
                user.phone = newPhone;
                user.token = null;
                users.put(newPhone, user);
                return reply("1", "", null);
            case "/usersPhone/logout.do":
                user.token = null;
                return reply("1", "", null);
            case "/binding.do":
                return bind(user, str(in, "featureCode"), false);
            case "/bindingByHand.do":
                return bind(user, str(in, "plainFeatureCode"), true);
            case "/getBindingInfo.do":
                return bindings(user);
            default: // checkVersion.do
                String sent = str(in, "versionCode");
                if (releaseBytes == null || releaseCode <= (sent == null ? 0 : Integer.parseInt(sent))) {
                    return reply("1", "", null);
                }
                return reply("1", "", map("versionCode", releaseCode, "versionName", releaseName,
                        "url", baseUrl() + "release/" + releaseCode + ".apk", "introduce", releaseIntroduce));
        }
    }

    private String bind(Account user, String code, boolean plain) {
        for (Partner partner : partners) {
            if (code != null && code.equals(plain ? partner.plainCode : partner.featureCode)) {
                if (partner.owner != null && partner.owner != user) {
                    return fail("该账号已被其他用户绑定");
                }
                if (partner.owner == null) {
                    partner.owner = user;
                    partner.bindTime = now();
                }
                return reply("1", "", null);
            }
        }
        return fail("绑定码无效");
    }

    private String bindings(Account user) {
        List<Partner> mine = new ArrayList<Partner>();
        for (Partner partner : partners) {
            if (partner.owner == user) {
                mine.add(partner);
            }
        }
        mine.sort((a, b) -> a.bindTime != b.bindTime ? Long.compare(a.bindTime, b.bindTime) : Long.compare(a.id, b.id));
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Partner partner : mine) {
            list.add(map("id", partner.id, "username", user.phone, "relatedName", partner.relatedName,
                    "createTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(partner.bindTime))));
        }
        return reply("1", "", list);
    }

    // ======= helpers =======

    private synchronized long now() {
        return System.currentTimeMillis() + clockSkew;
    }

    /** The client signs with its estimate of the server date, so a minute either side of midnight is allowed. */
    private boolean signOk(JsonObject in, String[] fields) {
        StringBuilder signed = new StringBuilder();
        for (String field : fields) {
            String value = str(in, field);
            signed.append(value == null ? "" : value);
        }
        String sign = str(in, "sign");
        for (long shift = -60000; shift <= 60000; shift += 60000) {
            String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(now() + shift));
            if (md5(Config.getSignKey() + date + signed).equals(sign)) {
                return true;
            }
        }
        return false;
    }

    private boolean useCode(String phone, String code) {
        if (code == null || !code.equals(smsCodes.get(phone))) {
            return false;
        }
        smsCodes.remove(phone);
        return true;
    }

    private String newSession(Account user) {
        user.token = hex(16);
        return reply("1", "", map("token", user.token, "key", user.key));
    }

    private String fail(String message) {
        return reply("0", message, null);
    }

    private String reply(String code, String message, Object data) {
        return gson.toJson(map("code", code, "errorMsg", message, "data", data));
    }

    /** A JSON object from name, value pairs, in order. */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private String hex(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        return toHex(raw);
    }

    private static String toHex(byte[] raw) {
        StringBuilder hex = new StringBuilder();
        for (byte b : raw) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    static String md5(String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
