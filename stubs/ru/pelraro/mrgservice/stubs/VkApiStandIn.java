/*
 * STAND-IN for the VK API and its login page, for tests and the example; not the real service.
 * An HTTP server on 127.0.0.1 that keeps VK's state in memory and answers the API methods the
 * library calls from it, in VK's {"response": ...} or {"error": ...} form.
 */
package ru.pelraro.mrgservice.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.vk.api.sdk.*;
import com.vk.api.sdk.utils.log.DefaultApiLogger;
import com.vk.api.sdk.utils.log.Logger;

import org.json.*;
import org.robolectric.Robolectric;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import kotlin.LazyKt;
import okhttp3.OkHttpClient;
import ru.pelraro.mrgservice.utils.ResultReceiverActivity;
import ru.pelraro.mrgservice.vk.ui.VkLoginActivity;

public class VkApiStandIn {
    public final Map<Integer, String[]> users = new HashMap<>();
    public final Map<Integer, Set<Integer>> friends = new HashMap<>();
    public final Set<Integer> appUsers = new HashSet<>();
    public final Map<String, Set<Integer>> groups = new HashMap<>();
    public final List<JSONObject> requests = new ArrayList<>();
    public final List<JSONObject> posts = new ArrayList<>();
    public final Map<String, byte[]> photos = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final HttpServer server;
    private int nextId = 1;

    public VkApiStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the VK SDK at this server, over plain http. */
    public void connect(Context context) {
        VKOkHttpProvider provider = new VKOkHttpProvider() {
            private OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> chain.proceed(
                    chain.request().newBuilder().url(chain.request().url().newBuilder().scheme("http").build()).build()))
                    .build();

            @Override
            public OkHttpClient getClient() {
                return client;
            }

            @Override
            public void updateClient(BuilderUpdateFunction function) {
                client = function.update(client.newBuilder()).build();
            }
        };
        VK.setConfig(new VKApiConfig(context, VK.getAppId(context), new VKDefaultValidationHandler(context),
                LazyKt.lazyOf("stand-in"), "5.90", provider, 10000, 10000,
                new DefaultApiLogger(LazyKt.lazyOf(Logger.LogLevel.NONE), "VK"), LazyKt.lazyOf(""),
                LazyKt.lazyOf(""), false, 100, LazyKt.lazyOf(url().substring(7)), "en"));
    }

    public synchronized void addUser(int id, String firstName, String lastName, Integer... friendIds) {
        users.put(id, new String[]{firstName, lastName});
        friends.put(id, new LinkedHashSet<>(Arrays.asList(friendIds)));
        for (int friend : friendIds) {
            friends.get(friend).add(id);
        }
    }

    /** The VK login page's answer for this user, with a fresh token. */
    public synchronized String signIn(int userId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        return "access_token=" + token + "&user_id=" + userId + "&expires_in=0";
    }

    public synchronized void revoke(String token) {
        tokens.remove(token);
    }

    /** Plays Android and the VK login page for a login started from game; returns the page's intent. */
    public Intent completeLogin(Activity game, int userId) {
        Intent trampoline = shadowOf(game).getNextStartedActivity();
        Activity receiver = Robolectric.buildActivity(ResultReceiverActivity.class, trampoline).setup().get();
        Intent loginIntent = shadowOf(receiver).getNextStartedActivityForResult().intent;
        Activity login = Robolectric.buildActivity(VkLoginActivity.class, loginIntent).setup().get();
        Intent page = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).receiveResult(page, Activity.RESULT_OK, new Intent().putExtra("extra-token-data", signIn(userId)));
        shadowOf(receiver).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        return page;
    }

    /** Runs the main looper, where callbacks are delivered, until done holds. */
    public static void idleUntil(BooleanSupplier done) {
        for (int waited = 0; !done.getAsBoolean(); waited += 5) {
            if (waited > 10000) {
                throw new IllegalStateException("No answer in 10 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(5000000);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        byte[] answer;
        try {
            if (path.startsWith("/avatar/")) {
                answer = avatar(Integer.parseInt(path.replaceAll("\\D", "")));
            } else if (path.equals("/upload")) {
                String key = "upload" + nextId++;
                photos.put(key, body);
                answer = new JSONObject().put("server", 1).put("photo", key).put("hash", Arrays.hashCode(body)).toString().getBytes();
            } else {
                answer = method(path.substring(path.lastIndexOf('/') + 1), form(body)).toString().getBytes();
            }
        } catch (Exception e) {
            // Any exception, such as a missing user_ids, an unknown group_id or a non-numeric id,
            // makes this stub send 404 with no body, whereas VK answers a bad call with HTTP 200
            // and an object in its {"error": ...} form.
            answer = null;
        }
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
        if (answer != null) {
            exchange.getResponseBody().write(answer);
        }
        exchange.close();
    }

    private JSONObject method(String name, Map<String, String> p) throws JSONException {
        try {
            Integer me = tokens.get(p.get("access_token"));
            if (me == null) {
                throw new ApiError(5, "User authorization failed: invalid access_token");
            }
            return new JSONObject().put("response", call(name, p, me));
        } catch (ApiError e) {
            return new JSONObject().put("error", new JSONObject().put("error_code", e.code).put("error_msg", e.getMessage()));
        }
    }

    private Object call(String name, Map<String, String> p, int me) throws JSONException, ApiError {
        JSONArray items = new JSONArray();
        switch (name) {
            case "users.get":
                // This stub requires user_ids and fails without it, unlike VK, where users.get
                // without user_ids returns the caller's own profile.
                for (String id : p.get("user_ids").split(",")) {
                    items.put(user(Integer.parseInt(id)));
                }
                return items;
            case "friends.get":
                // This stub always returns full user objects, unlike VK, where friends.get returns
                // bare ids unless the fields parameter is passed.
                for (int friend : friends.get(me)) {
                    items.put(user(friend));
                }
                return new JSONObject().put("count", items.length()).put("items", items);
            case "apps.getFriendsList":
                for (int friend : friends.get(me)) {
                    if (appUsers.contains(friend) == "request".equals(p.get("type"))) {
                        items.put(friend);
                    }
                }
                return new JSONObject().put("count", items.length()).put("items", items);
            case "apps.sendRequest":
                requests.add(new JSONObject(p).put("id", nextId).put("from_id", me));
                return nextId++;
            case "apps.deleteAllRequests":
                requests.removeIf(r -> r.optInt("user_id") == me);
                return 1;
            case "photos.getWallUploadServer":
                return new JSONObject().put("upload_url", url() + "/upload");
            case "photos.saveWallPhoto":
                photos.put("photo" + me + "_" + nextId, Objects.requireNonNull(photos.remove(p.get("photo"))));
                return items.put(new JSONObject().put("id", nextId++).put("owner_id", me));
            case "wall.post":
                posts.add(new JSONObject(p).put("id", nextId).put("from_id", me));
                return new JSONObject().put("post_id", nextId++);
            case "groups.isMember":
                return groups.get(p.get("group_id")).contains(me) ? 1 : 0;
            case "groups.join":
                groups.get(p.get("group_id")).add(me);
                return 1;
            case "groups.leave":
                groups.get(p.get("group_id")).remove(me);
                return 1;
            default:
                throw new ApiError(3, "Unknown method passed");
        }
    }

    private JSONObject user(int id) throws JSONException, ApiError {
        String[] names = users.get(id);
        if (names == null) {
            throw new ApiError(113, "Invalid user id");
        }
        return new JSONObject().put("id", id).put("first_name", names[0]).put("last_name", names[1])
                .put("photo_100", url() + "/avatar/" + id + ".png");
    }

    private byte[] avatar(int id) throws Exception {
        user(id);
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static class ApiError extends Exception {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
