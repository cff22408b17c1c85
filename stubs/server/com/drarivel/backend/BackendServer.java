package com.drarivel.backend;

import com.drarivel.chat.crypto.AesCrypto;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend, which can't be had: a small working replacement on the JDK's
 * built-in HTTP server, bound to loopback only, keeping its state in memory. It speaks the app's
 * own protocol: the request's parameters arrive as one AES-encrypted {@code cherrylivechat} query
 * parameter (the app's crypto.AesCrypto settings), form bodies arrive plain, the user is named by
 * the {@code authKey} header, and every answer is the envelope
 * {@code {"message":{"code","messageInfo","detail"},"result"}}, encrypted as DecryptInterceptor
 * expects. Its data (babies, gifts, products) are the JSON files beside it; the media it serves are
 * placeholder files beside it. Third-party sign-in tokens and pay services can't be verified here:
 * binds are refused and third-party orders stay unpaid.
 */
public final class BackendServer {

    public static final int OK = 200, PARAM_ERROR = 400, SERVER_ERROR = 500, LOGIN_EXPIRED = 1001,
            WRONG_PASSWORD = 1002, OTHER_PLACE_LOGIN = 1005, PEER_BUSY = 6002, PEER_OFFLINE = 6003,
            CALL_LIMIT = 6006, NO_COINS = 7001, PURCHASE_VERIFIED = 5003;
    /** Unanswered calls a user may start within an hour; the next one is refused with CALL_LIMIT. */
    public static final int UNANSWERED_CALLS_PER_HOUR = 10;
    /** Coins a minute of video chat costs (ch/config/common VIDEO_CHAT_PRICE). */
    public static final int VIDEO_CHAT_PRICE = 30;
    /** How far ch/user/nearby looks, in the app's distance unit (10 m): 50 km. */
    public static final int NEARBY_RADIUS = 5000;
    /** Babies a ch/user/feed answer holds. */
    public static final int FEED_PAGE = 3;
    private static final long DAY = 24L * 3600 * 1000;

    /** A user of the app, or a baby (host) from babies.json. */
    public static final class User {
        public String userId, password, nickName, avatar, country = "US", lang = "en", authKey;
        public String deviceId, userType = "USER", status = "offline", videoIntroduction = "", photo = "";
        public int age, sex, distance;
        public long coins, vipExpiry;
        public boolean paid, oneFreeBought, likesNewUsers;
        public int heartbeats;
        public Map<String, String> introduction = new LinkedHashMap<>();
        public List<Map<String, Object>> messages = new ArrayList<>();
        public Map<Integer, Integer> giftsReceived = new LinkedHashMap<>();
        public Set<String> liked = new HashSet<>(), called = new HashSet<>();
        public int freeVideoInterval;
    }

    /** A video call between a user and a baby. */
    public static final class Call {
        public String chatId, callerId, peerId, state = "calling", evaluation;
        public long startedAt, joinedAt, charged;
        public boolean exchange;
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Gson gson = new Gson();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> userByAuthKey = new HashMap<>();
    private final Set<String> replacedAuthKeys = new HashSet<>();
    private final List<User> babies = new ArrayList<>();
    private final List<Map<String, Object>> gifts, products;
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private final Set<String> verifiedPurchases = new HashSet<>();
    private final Map<String, String> subscriptions = new HashMap<>();
    private final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    public final List<String[]> feedback = new ArrayList<>();
    /** While set, the server is down for maintenance: every request gets 503 and no body. */
    public volatile boolean down;
    private final Map<String, Integer> nextBabyForMessages = new HashMap<>(), nextFeedBaby = new HashMap<>();
    private long nextUserId = 1000001;

    private BackendServer() throws IOException {
        List<Map<String, Object>> babyData = readJson("babies.json");
        for (Map<String, Object> b : babyData) {
            User u = new User();
            u.userId = str(b.get("userId"));
            u.nickName = str(b.get("nickName"));
            u.age = num(b.get("age"));
            u.country = str(b.get("country"));
            u.status = str(b.get("status"));
            u.avatar = str(b.get("avatar"));
            u.videoIntroduction = str(b.get("video"));
            u.photo = str(b.get("photo"));
            u.distance = num(b.get("distance"));
            u.likesNewUsers = Boolean.TRUE.equals(b.get("likesNewUsers"));
            u.freeVideoInterval = num(b.get("freeVideoInterval"));
            u.userType = "BABY";
            u.sex = 1;
            u.password = UUID.randomUUID().toString();
            Object intro = b.get("introduction");
            if (intro instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) intro).entrySet()) {
                    u.introduction.put(str(e.getKey()), str(e.getValue()));
                }
            }
            Object msgs = b.get("messages");
            if (msgs instanceof List) {
                for (Object m : (List<?>) msgs) {
                    u.messages.add((Map<String, Object>) m);
                }
            }
            babies.add(u);
            users.put(u.userId, u);
        }
        gifts = readJson("gifts.json");
        products = readJson("products.json");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
    }

    /** Starts a server on a free loopback port. */
    public static BackendServer start() throws IOException {
        BackendServer server = new BackendServer();
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The base URL the app's RetrofitClient.BASE_URL is pointed at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public synchronized User user(String userId) {
        return users.get(userId);
    }

    public synchronized Call call(String chatId) {
        return calls.get(chatId);
    }

    // ---------------------------------------------------------------------------------- transport

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (down) {
                ex.sendResponseHeaders(503, -1);
                return;
            }
            String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            if (path.startsWith("media/")) {
                serveMedia(ex, path.substring("media/".length()));
                return;
            }
            if (path.startsWith("pay/page") || path.equals("ch/pay/return")) {
                // The pay page hands the user back at ch/pay/return (PayHandler.RETURN_PATH), a page
                // without a title, where the app checks the order.
                byte[] page = (path.equals("ch/pay/return") ? "<html><body><p>Back to the app.</p></body></html>"
                        : "<html><body><h3>Payment</h3><p>No payment service is connected to this server: the "
                        + "order stays unpaid.</p><a href=\"" + baseUrl() + "ch/pay/return?"
                        + ex.getRequestURI().getRawQuery() + "\">Back to the app</a></body></html>")
                        .getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                ex.sendResponseHeaders(200, page.length);
                ex.getResponseBody().write(page);
                return;
            }
            Map<String, String> params = queryParams(ex.getRequestURI().getRawQuery());
            params.putAll(formParams(ex));
            String authKey = ex.getRequestHeaders().getFirst("authKey");
            Object[] answer;
            synchronized (this) {
                answer = route(ex.getRequestMethod(), path, params, authKey == null ? "" : authKey);
            }
            if (answer == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("code", answer[0]);
            message.put("messageInfo", answer[1]);
            message.put("detail", answer[1]);
            Map<String, Object> envelope = new LinkedHashMap<>();
            envelope.put("message", message);
            envelope.put("result", answer[2]);
            byte[] body = Base64.getEncoder().encode(
                    AesCrypto.INSTANCE.encryptBytes(gson.toJson(envelope).getBytes(StandardCharsets.UTF_8)));
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } catch (Exception e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    /** The request's own and the device's parameters, from the encrypted cherrylivechat value. */
    private static Map<String, String> queryParams(String rawQuery) throws Exception {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals("cherrylivechat")) {
                String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                byte[] plain = AesCrypto.INSTANCE.decryptBytes(Base64.getUrlDecoder().decode(value));
                for (String p : new String(plain, StandardCharsets.UTF_8).split("&")) {
                    int i = p.indexOf('=');
                    if (i > 0) {
                        params.putIfAbsent(p.substring(0, i), p.substring(i + 1));
                    }
                }
            }
        }
        return params;
    }

    private static Map<String, String> formParams(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("application/x-www-form-urlencoded")) {
            return params;
        }
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private void serveMedia(HttpExchange ex, String name) throws IOException {
        InputStream in = name.contains("..") ? null : BackendServer.class.getResourceAsStream("media/" + name);
        if (in == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        byte[] bytes = readAll(in);
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png"
                : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
        ex.sendResponseHeaders(200, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    // ------------------------------------------------------------------------------------ routes

    private Object[] route(String method, String path, Map<String, String> p, String authKey) {
        // Endpoints that need no session.
        switch (path) {
            case "ch/user":
                if (method.equals("POST")) {
                    User current = users.get(userByAuthKey.get(authKey));
                    return ok(userInfo(current != null ? current : deviceLogin(p.get("aid"))));
                }
                break;
            case "ch/user/login": {
                User u = users.get(p.get("userId"));
                if (u == null || !u.password.equals(p.get("password"))) {
                    return fail(WRONG_PASSWORD, "wrong id or password");
                }
                newAuthKey(u);
                return ok(userInfo(u));
            }
            case "ch/user/bind":
                return fail(SERVER_ERROR, "the " + p.get("loginType") + " sign-in can't be verified by this server");
            case "ch/config/common":
                return ok(map("VIDEO_CHAT_PRICE", VIDEO_CHAT_PRICE));
            case "ch/config/cloudConfig":
                // One flat object with the keys config.ConfigLoader reads. A Google web client id and
                // a made-up Facebook app id show those two buttons (the device and Facebook's login
                // screen answer whether anyone can sign in).
                // versionCode below the app's 1068 keeps the Google Play row in the pay sheet.
                return ok(gson.toJson(map("googleClientId", "loopback.apps.googleusercontent.com", "facebookAppId", "100000000000001", "boostMeShowTime", 24,
                        "hideVipWallet", false, "hideCoinWallet", false, "showMoney", true, "callEnabled", true,
                        "versionCode", 0, "blocked", false, "enabled", true)));
            case "ch/gift/list": {
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> g : gifts) {
                    Map<String, Object> copy = new LinkedHashMap<>(g);
                    copy.put("icon", url(str(g.get("icon"))));
                    list.add(copy);
                }
                return ok(list);
            }
            case "ch/pay/currency/list":
                return ok(productsWhere("type", p.get("payType"), p.get("currency")));
            case "ch/pay/currency/payScene":
                return ok(productsWhere("scene", p.get("payScene"), p.get("currency")));
            case "ch/pay/config":
                return ok(map("icon", baseUrl() + "media/pay.png",
                        "payKind", "TWD".equals(p.get("currency")) ? "PAY_MYCARD" : "PAY_PAYSSION"));
            default:
                break;
        }
        if (replacedAuthKeys.contains(authKey)) {
            return fail(OTHER_PLACE_LOGIN, "logged in on another device");
        }
        User me = users.get(userByAuthKey.get(authKey));
        if (me == null) {
            return fail(LOGIN_EXPIRED, "login expired");
        }
        switch (path) {
            case "ch/user":
                if (method.equals("PUT") || method.equals("PATCH")) {
                    // The app sends "" for the field it leaves as it is.
                    if (p.get("avatar") != null && !p.get("avatar").isEmpty()) me.avatar = p.get("avatar");
                    if (p.get("nickName") != null && !p.get("nickName").isEmpty()) me.nickName = p.get("nickName");
                    return ok(userInfo(me));
                }
                return null;
            case "ch/user/registerRongCloud":
                return ok(userInfo(me));
            case "ch/user/signOut":
                userByAuthKey.remove(authKey);
                me.authKey = null;
                me.status = "offline";
                return ok(null);
            case "ch/user/userInfo": {
                User u = users.get(p.get("userId"));
                return u == null ? fail(PARAM_ERROR, "no such user") : ok(publicInfo(u));
            }
            case "ch/user/heart":
                me.heartbeats++;
                me.status = p.get("userStatus") != null ? p.get("userStatus") : "online";
                return ok(null);
            case "ch/user/statusList": {
                Map<String, String> statuses = new LinkedHashMap<>();
                for (String uid : String.valueOf(p.get("uids")).split(",")) {
                    User u = users.get(uid.trim());
                    if (u != null) statuses.put(u.userId, u.status);
                }
                return ok(statuses);
            }
            case "ch/user/feedback":
                feedback.add(new String[]{me.userId, p.get("email"), p.get("content")});
                return ok(null);
            case "ch/user/coinLeft":
                return ok(map("vip", me.vipExpiry, "coin", me.coins));
            case "ch/user/paid":
                return ok(map("paid", me.paid, "double", me.oneFreeBought));
            case "ch/baby/list": {
                List<Object> list = new ArrayList<>();
                for (User b : babies) list.add(brief(b));
                return ok(list);
            }
            case "ch/baby/info": {
                User b = users.get(p.get("userId"));
                return b == null ? fail(PARAM_ERROR, "no such baby") : ok(profile(b));
            }
            case "ch/user/feed": {
                // The next page of babies with an intro video for this user, going round them in turn.
                List<User> withVideo = new ArrayList<>();
                for (User b : babies) if (!b.videoIntroduction.isEmpty()) withVideo.add(b);
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < FEED_PAGE && !withVideo.isEmpty(); i++) {
                    User b = withVideo.get((nextFeedBaby.merge(me.userId, 1, Integer::sum) - 1) % withVideo.size());
                    list.add(map("userId", Long.parseLong(b.userId), "videoIntroduction", url(b.videoIntroduction),
                            "nickName", b.nickName, "age", b.age, "avatar", url(b.avatar), "country", b.country));
                }
                return ok(list);
            }
            case "ch/user/nearby": {
                List<User> near = new ArrayList<>(babies);
                near.sort((a, b) -> Integer.compare(a.distance, b.distance));
                List<Object> list = new ArrayList<>();
                for (User b : near) {
                    if (b.distance <= NEARBY_RADIUS) list.add(map("userId", b.userId, "nickName", b.nickName, "avatar", url(b.avatar),
                            "userStatus", b.status, "age", String.valueOf(b.age), "distance", b.distance));
                }
                return ok(list);
            }
            case "ch/user/boostMe": {
                List<Object> list = new ArrayList<>();
                for (User b : babies) {
                    if (b.status.equals("online") && !me.liked.contains(b.userId) && list.size() < 3) {
                        list.add(map("avatar", url(b.avatar), "nickName", b.nickName, "status", b.status));
                    }
                }
                return ok(list);
            }
            case "ch/user/chatBabys": {
                List<Object> list = new ArrayList<>();
                for (User b : babies) if (me.called.contains(b.userId)) list.add(brief(b));
                return ok(list);
            }
            case "ch/user/recList": {
                // The say-hi dialog's babies: those reachable now that this user hasn't called yet.
                List<Object> list = new ArrayList<>();
                for (User b : babies) {
                    if (!b.status.equals("offline") && !me.called.contains(b.userId)) {
                        list.add(map("userId", b.userId, "nickName", b.nickName, "avatar", url(b.avatar)));
                    }
                }
                return ok(list);
            }
            case "ch/user/likeMeList": {
                List<Object> list = new ArrayList<>();
                for (User b : babies) {
                    if (b.likesNewUsers || b.liked.contains(me.userId)) {
                        list.add(map("userId", Long.parseLong(b.userId), "nikeName", b.nickName,
                                "country", b.country, "avator", url(b.avatar), "age", b.age));
                    }
                }
                return ok(list);
            }
            case "ch/match/like":
                if (users.get(p.get("babyId")) == null) return fail(PARAM_ERROR, "no such baby");
                me.liked.add(p.get("babyId"));
                return ok(null);
            case "ch/user/getMsg":
                return babyMessages(me, p.get("babyId"));
            case "ch/user/fcvList": {
                List<Object> list = new ArrayList<>();
                for (User b : babies) {
                    if (b.freeVideoInterval > 0 && !b.videoIntroduction.isEmpty()) {
                        Call c = newCall(b.userId, me.userId);
                        list.add(map("chatId", c.chatId, "userId", b.userId, "nickName", b.nickName,
                                "sex", String.valueOf(b.sex), "age", String.valueOf(b.age),
                                "videoUrl", url(b.videoIntroduction), "country", b.country, "avatar", url(b.avatar),
                                "interval", String.valueOf(b.freeVideoInterval)));
                    }
                }
                return ok(list);
            }
            case "ch/baby/quality":
                return ok(me.userType.equals("BABY"));
            case "ch/gift/send":
                return sendGift(me, num(p.get("code")), users.get(p.get("toUserId")));
            case "ch/chat/call":
                return startCall(me, users.get(p.get("toId")), p.get("exchangeId"));
            case "ch/chat/accept": {
                Call c = calls.get(p.get("chatId"));
                if (c == null || !isParty(me, c)) return fail(PARAM_ERROR, "no such call");
                if (me.coins < VIDEO_CHAT_PRICE) return fail(NO_COINS, "not enough coins");
                c.state = "accepted";
                return ok(map("maxDuration", me.coins / VIDEO_CHAT_PRICE));
            }
            case "ch/chat/join": {
                Call c = calls.get(p.get("chatId"));
                if (c == null || !isParty(me, c)) return fail(PARAM_ERROR, "no such call");
                c.state = "connected";
                c.joinedAt = System.currentTimeMillis();
                return ok(null);
            }
            case "ch/chat/refuse":
            case "ch/chat/cancel":
                return endCall(me, calls.get(p.get("chatId")), path.endsWith("refuse") ? "refused" : "ended");
            case "ch/chat/rate": {
                Call c = calls.get(p.get("chatId"));
                if (c == null || !isParty(me, c)) return fail(PARAM_ERROR, "no such call");
                c.evaluation = p.get("evaluation");
                return ok(null);
            }
            case "ch/chat/validate": {
                Call c = calls.get(p.get("chatId"));
                return ok(c != null && isParty(me, c) && (c.state.equals("calling") || c.state.equals("accepted")));
            }
            case "ch/pay/google":
            case "ch/pay/google/subscribe":
                return verifyPurchase(me, p.get("originalJson"));
            case "ch/pay/google/subscription/current": {
                String productId = me.vipExpiry > System.currentTimeMillis() ? subscriptions.get(me.userId) : null;
                return ok(productId == null ? null : map("productId", productId, "purchaseToken", me.userId + ":" + productId));
            }
            case "ch/pay/mycard":
            case "ch/pay/payssion":
            case "ch/pay/mep":
            case "ch/pay/coda":
                return createOrder(me, path.substring("ch/pay/".length()), p.get("productId"));
            case "ch/pay/mycard/order":
                return orderState(me, p.get("authCode"), "state");
            case "ch/pay/payssion/order":
                return orderState(me, p.get("orderId"), "state");
            case "ch/pay/middleEastPay/order":
            case "ch/pay/coda/order":
                return orderState(me, p.get("orderId"), "status");
            case "ch/user/getS3SessionToken":
                // The token is encrypted with a key only the real backend and the app's build hold.
                return fail(SERVER_ERROR, "no storage token can be issued by this server");
            default:
                return null;
        }
    }

    // ----------------------------------------------------------------------------------- accounts

    private User deviceLogin(String deviceId) {
        User u = null;
        for (User candidate : users.values()) {
            if (deviceId != null && deviceId.equals(candidate.deviceId)) u = candidate;
        }
        if (u == null) {
            u = new User();
            u.userId = String.valueOf(nextUserId++);
            u.deviceId = deviceId;
            u.password = String.valueOf(100000 + Math.abs(UUID.randomUUID().hashCode() % 900000));
            u.nickName = "Guest" + u.userId.substring(u.userId.length() - 4);
            // the default avatar every new user gets; the app recognises it by this name
            u.avatar = "meet/avatar/tou.png";
            users.put(u.userId, u);
        }
        newAuthKey(u);
        return u;
    }

    private void newAuthKey(User u) {
        if (u.authKey != null) {
            userByAuthKey.remove(u.authKey);
            replacedAuthKeys.add(u.authKey);
        }
        u.authKey = UUID.randomUUID().toString().replace("-", "");
        userByAuthKey.put(u.authKey, u.userId);
        u.status = "online";
    }

    private Map<String, Object> userInfo(User u) {
        Map<String, Object> info = publicInfo(u);
        info.put("password", u.password);
        info.put("authKey", u.authKey);
        info.put("rongCloudTk", "rc:" + u.userId);
        info.put("vip", u.vipExpiry > System.currentTimeMillis());
        return info;
    }

    private Map<String, Object> publicInfo(User u) {
        return map("userId", u.userId, "nickName", u.nickName, "avatar", url(u.avatar), "lang", u.lang,
                "country", u.country, "status", u.status, "userType", u.userType, "sex", u.sex);
    }

    // -------------------------------------------------------------------------------------- babies

    private Map<String, Object> brief(User b) {
        return map("userId", b.userId, "nickName", b.nickName, "age", String.valueOf(b.age),
                "country", b.country, "status", b.status, "avatar", url(b.avatar));
    }

    private Map<String, Object> profile(User b) {
        List<Object> received = new ArrayList<>();
        for (Map.Entry<Integer, Integer> e : b.giftsReceived.entrySet()) {
            Map<String, Object> gift = gift(e.getKey());
            received.add(map("giftUrl", gift == null ? "" : url(str(gift.get("icon"))), "giftCount", e.getValue()));
        }
        return map("userId", Long.parseLong(b.userId), "nickName", b.nickName, "age", b.age, "sex", b.sex,
                "country", b.country, "videoIntroduction", url(b.videoIntroduction),
                "introduction", b.introduction, "gifts", received,
                // the profile's pictures: the avatar first, then the baby's other photo
                "avatar", b.photo.isEmpty() ? url(b.avatar) : url(b.avatar) + "," + url(b.photo));
    }

    /** A baby's seduce messages; without a babyId, the next baby in turn for this user. */
    private Object[] babyMessages(User me, String babyId) {
        User baby = babyId == null || babyId.isEmpty() ? null : users.get(babyId);
        if (baby == null && (babyId == null || babyId.isEmpty())) {
            List<User> withMessages = new ArrayList<>();
            for (User b : babies) if (!b.messages.isEmpty()) withMessages.add(b);
            if (!withMessages.isEmpty()) {
                int turn = nextBabyForMessages.merge(me.userId, 1, Integer::sum) - 1;
                baby = withMessages.get(turn % withMessages.size());
            }
        }
        if (baby == null) {
            return fail(PARAM_ERROR, "no such baby");
        }
        List<Object> msg = new ArrayList<>();
        for (Map<String, Object> m : baby.messages) {
            String image = str(m.get("image"));
            int type = num(m.get("type"));
            // 7001 video, 7004 voice and 7005 image messages carry a media file as their content
            String content = type == 7001 || type == 7004 || type == 7005 ? url(str(m.get("content"))) : str(m.get("content"));
            msg.add(map("type", type, "conent", content,
                    "image", image.isEmpty() ? "" : url(image), "rank", num(m.get("rank"))));
        }
        return ok(map("babyId", baby.userId, "msg", msg));
    }

    // ---------------------------------------------------------------------------------- gifts, calls

    private Map<String, Object> gift(int code) {
        for (Map<String, Object> g : gifts) if (num(g.get("code")) == code) return g;
        return null;
    }

    private Object[] sendGift(User me, int code, User to) {
        Map<String, Object> gift = gift(code);
        if (gift == null || to == null) {
            return fail(PARAM_ERROR, "no such gift or user");
        }
        int price = num(gift.get("price"));
        if (me.coins < price) {
            return fail(NO_COINS, "not enough coins");
        }
        me.coins -= price;
        to.giftsReceived.merge(code, 1, Integer::sum);
        return ok(map("balance", me.coins, "isExchange", 0));
    }

    private Call newCall(String callerId, String peerId) {
        Call c = new Call();
        c.chatId = UUID.randomUUID().toString().replace("-", "");
        c.callerId = callerId;
        c.peerId = peerId;
        c.startedAt = System.currentTimeMillis();
        calls.put(c.chatId, c);
        return c;
    }

    private static boolean isParty(User me, Call c) {
        return me.userId.equals(c.callerId) || me.userId.equals(c.peerId);
    }

    /** ch/chat/call from me, the user's app or a baby's. */
    public synchronized Object[] startCall(User me, User peer, String exchangeId) {
        if (peer == null) {
            return fail(PARAM_ERROR, "no such user");
        }
        if (peer.status.equals("offline")) {
            return fail(PEER_OFFLINE, "the peer is offline");
        }
        if (peer.status.equals("busy")) {
            return fail(PEER_BUSY, "the peer is busy");
        }
        // the user pays, whichever side calls
        User payer = me.userType.equals("BABY") ? peer : me;
        if (payer.coins < VIDEO_CHAT_PRICE) {
            return fail(NO_COINS, "not enough coins");
        }
        int unanswered = 0;
        for (Call started : calls.values()) {
            if (started.callerId.equals(me.userId) && started.joinedAt == 0
                    && started.startedAt > System.currentTimeMillis() - 3600_000) unanswered++;
        }
        if (unanswered >= UNANSWERED_CALLS_PER_HOUR && !me.userType.equals("BABY")) {
            return fail(CALL_LIMIT, "too many unanswered calls in the last hour");
        }
        Call c = newCall(me.userId, peer.userId);
        Call exchanged = exchangeId == null ? null : calls.get(exchangeId);
        c.exchange = exchanged != null && isParty(me, exchanged) && exchanged.callerId.equals(peer.userId);
        me.called.add(peer.userId);
        return ok(map("peerStatus", peer.status, "maxDuration", payer.coins / VIDEO_CHAT_PRICE, "chatId", c.chatId,
                "isExchange", c.exchange ? 1 : 0));
    }

    /** Ends a call; the user pays the price for every started minute it was connected. */
    private Object[] endCall(User me, Call c, String state) {
        if (c == null || !isParty(me, c)) {
            return fail(PARAM_ERROR, "no such call");
        }
        if (c.state.equals("connected") && c.joinedAt > 0) {
            long minutes = (System.currentTimeMillis() - c.joinedAt + 59_999) / 60_000;
            User payer = users.get(c.callerId).userType.equals("BABY") ? users.get(c.peerId) : users.get(c.callerId);
            c.charged = Math.min(payer.coins, minutes * VIDEO_CHAT_PRICE);
            payer.coins -= c.charged;
        }
        c.state = state;
        return ok(null);
    }

    // ------------------------------------------------------------------------------------ payments

    private List<Map<String, Object>> productsWhere(String key, String value, String currency) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> product : products) {
            Object v = product.get(key);
            if (v instanceof List ? ((List<?>) v).contains(value) : String.valueOf(v).equals(value)) {
                Map<String, Object> copy = new LinkedHashMap<>(product);
                copy.remove("scene");
                copy.remove("vipDays");
                if (currency != null && !currency.isEmpty()) copy.put("currency", currency);
                list.add(copy);
            }
        }
        return list;
    }

    /** Credits the product named in the purchase JSON, once per purchase token. */
    private Object[] verifyPurchase(User me, String originalJson) {
        Map<String, Object> purchase;
        try {
            purchase = gson.fromJson(originalJson, new TypeToken<Map<String, Object>>() { }.getType());
        } catch (RuntimeException e) {
            purchase = null;
        }
        if (purchase == null || purchase.get("purchaseToken") == null) {
            return fail(PARAM_ERROR, "not a purchase");
        }
        String token = str(purchase.get("purchaseToken"));
        if (verifiedPurchases.contains(token)) {
            return fail(PURCHASE_VERIFIED, "purchase already verified");
        }
        String productId = str(purchase.get("productId"));
        Map<String, Object> product = null;
        for (Map<String, Object> candidate : products) {
            if (productId.equals(candidate.get("productId"))) product = candidate;
        }
        if (product == null) {
            return fail(PARAM_ERROR, "no such product");
        }
        verifiedPurchases.add(token);
        me.paid = true;
        me.coins += num(product.get("coin")) + num(product.get("give"));
        if (product.get("scene") instanceof List && ((List<?>) product.get("scene")).contains("GETONEFREE")) {
            me.oneFreeBought = true;
        }
        int vipDays = num(product.get("vipDays"));
        if (vipDays > 0) {
            me.vipExpiry = Math.max(me.vipExpiry, System.currentTimeMillis()) + vipDays * DAY;
            subscriptions.put(me.userId, productId);
        }
        return ok(map("coin", me.coins));
    }

    private Object[] createOrder(User me, String kind, String productId) {
        String orderId = UUID.randomUUID().toString().replace("-", "");
        orders.put(orderId, map("userId", me.userId, "productId", productId, "kind", kind));
        String url = baseUrl() + "pay/page?order=" + orderId;
        if (kind.equals("mycard")) {
            return ok(map("authCode", orderId, "url", url));
        }
        return ok(map("merTransNo", orderId, "tradeNo", orderId, "url", url));
    }

    /** Third-party orders stay unpaid: no payment service stands behind this server. */
    private Object[] orderState(User me, String orderId, String key) {
        Map<String, Object> order = orders.get(orderId);
        if (order == null || !me.userId.equals(order.get("userId"))) {
            return fail(PARAM_ERROR, "no such order");
        }
        return ok(key.equals("state") ? map("state", "UNPAID") : map("status", 0));
    }

    // ------------------------------------------------------------------------------------- helpers

    private static Object[] ok(Object result) {
        return new Object[]{OK, "success", result};
    }

    private static Object[] fail(int code, String info) {
        return new Object[]{code, info, null};
    }

    private String url(String file) {
        return file == null || file.isEmpty() || file.startsWith("http") ? file : baseUrl() + "media/" + file;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static String str(Object o) {
        return o == null ? "" : o instanceof Double && (Double) o == Math.rint((Double) o)
                ? String.valueOf(((Double) o).longValue()) : String.valueOf(o);
    }

    private static int num(Object o) {
        if (o instanceof Number) return ((Number) o).intValue();
        try {
            return o == null ? 0 : Integer.parseInt(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private List<Map<String, Object>> readJson(String name) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream(name)) {
            return gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                    new TypeToken<List<Map<String, Object>>>() { }.getType());
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
