/*
 * Exercises the VK implementation end to end against VkApiStandIn under Robolectric. setUp seeds
 * three users where 2 and 3 are user 1's friends, marks user 2 as an app user and puts user 3 in
 * group "game". It then resumes a game activity so login has one to attach to. Every callback is
 * an Outcome proxy, and call starts a request and waits for its answer, so each test reads as a
 * chain of synchronous steps.
 */
package ru.pelraro.mrgservice.vk;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.*;
import java.nio.file.Files;
import java.util.*;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import ru.pelraro.mrgservice.*;
import ru.pelraro.mrgservice.authentication.*;
import ru.pelraro.mrgservice.social.MRGSSocial.*;
import ru.pelraro.mrgservice.stubs.VkApiStandIn;

@RunWith(RobolectricTestRunner.class)
public class MRGSVKTest {
    /**
     * Replaced for each test in setUp and stopped in tearDown.
     */
    private VkApiStandIn vk;
    private final ActivityController<Activity> game = Robolectric.buildActivity(Activity.class);
    /**
     * Networks reported to ExternalLogoutCallback, in order.
     */
    private final List<MRGSAuthenticationNetwork> logouts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        MRGService.start(RuntimeEnvironment.getApplication());
        vk = new VkApiStandIn();
        vk.addUser(1, "Ivan", "Petrov");
        vk.addUser(2, "Anna", "Orlova", 1);
        vk.addUser(3, "Oleg", "Popov", 1);
        vk.appUsers.add(2);
        vk.groups.put("game", new HashSet<>(Collections.singleton(3)));
        vk.connect(RuntimeEnvironment.getApplication());
        // Resuming the activity makes it MRGService's current activity; loginWithoutActivityFails
        // pauses it to take that away.
        game.setup();
    }

    @After
    public void tearDown() {
        vk.stop();
    }

    /**
     * Logs in as user 1 and waits for the credentials, so a test starts from a live session.
     */
    private MRGSVK loggedIn() {
        MRGSVK service = MRGSVK.createInstance();
        Outcome login = new Outcome();
        service.login(login.cb());
        vk.completeLogin(game.get(), 1);
        assertEquals("1", ((MRGSCredentials) login.await().value).getUserId());
        return service;
    }

    /**
     * The Outcome is handed to the request before it runs; await then blocks until onSuccess or
     * onError has fired.
     */
    private static Outcome call(Consumer<Outcome> request) {
        Outcome outcome = new Outcome();
        request.accept(outcome);
        return outcome.await();
    }

    @Test
    public void loginStoresTokenAndLogoutForgetsIt() {
        MRGSVK service = MRGSVK.createInstance();
        Outcome login = new Outcome();
        // "nonsense" matches no scope and is dropped, leaving FRIENDS and WALL; the check sorts
        // them because their order is not fixed.
        service.loginWithScopes(Arrays.asList("wall", "nonsense", "friends"), login.cb());
        Bundle page = vk.completeLogin(game.get(), 1).getBundleExtra("vk_auth_params");
        assertEquals("[FRIENDS, WALL]", new TreeSet<>(page.getStringArrayList("vk_app_scope")).toString());
        // A null name list gives no scopes instead of throwing.
        assertTrue(MRGSVK.getScopesByNames(null).isEmpty());
        MRGSCredentials credentials = (MRGSCredentials) login.await().value;
        assertEquals("Ivan", credentials.getUser().getFirstName());
        // The token handed to the caller is the one persisted.
        assertEquals(credentials.getAuthInfo().getAccessToken(), MRGSVK.loadAccessToken().get().getAccessToken());
        assertTrue(service.isLoggedIn());
        service.logout();
        assertFalse(service.isLoggedIn());
        assertNull(service.getAuthInfo());
        // A fresh instance finds no stored token after logout.
        assertFalse(MRGSVK.createInstance().isLoggedIn());
    }

    @Test
    public void loginWithoutActivityFails() {
        game.pause();
        assertEquals("No activity attached", call(o -> MRGSVK.createInstance().login(o.cb())).error.getMessage());
    }

    @Test
    public void startRestoresStoredTokenAndLogsOutRevokedOne() {
        String token = loggedIn().getAuthInfo().getAccessToken();
        MRGSVK restored = MRGSVK.createInstance();
        // A new instance picks up the token stored by the earlier login and answers without
        // logging in again.
        assertEquals("1", ((MRGSUser) call(o -> restored.getCurrentUser(o.cb())).value).userId());

        vk.revoke(token);
        MRGSVK revoked = MRGSVK.createInstance();
        // The revoked token is detected asynchronously, so the test waits for the instance to drop
        // it.
        VkApiStandIn.idleUntil(() -> !revoked.isLoggedIn());
        // The callback is set after the logout happened and still gets one report, so a logout
        // seen earlier is delivered when the callback is set.
        revoked.setOnExternalLogoutCallback(logouts::add);
        assertEquals(1, logouts.size());
        assertFalse(MRGSVK.loadAccessToken().isPresent());
    }

    @Test
    public void expiredTokenReportsExternalLogout() {
        MRGSVK service = loggedIn();
        service.setOnExternalLogoutCallback(logouts::add);
        // Drops anything reported while setting the callback, so only the revocation below counts.
        logouts.clear();
        vk.revoke(service.getAuthInfo().getAccessToken());
        // The failing call both answers error 55 and reports an external logout for this network.
        assertEquals(55, call(o -> service.getFriends(o.cb())).error.getCode());
        assertEquals(Collections.singletonList(service.getNetwork()), logouts);
    }

    @Test
    public void usersAreFetched() {
        MRGSVK service = loggedIn();
        assertEquals("Orlova", ((MRGSUser) call(o -> service.getUserWithId("2", o.cb())).value).getLastName());
        // Users come back in the order asked for: 3, then 1.
        assertEquals("[3, 1]", ids(call(o -> service.getUsersWithId(Arrays.asList("3", "1"), o.cb())).value));
    }

    @Test
    public void everyCallNeedsLogin() {
        // Never logged in, so every call must fail with the same message.
        MRGSVK service = MRGSVK.createInstance();
        List<Consumer<Outcome>> calls = Arrays.asList(o -> service.getCurrentUser(o.cb()),
                o -> service.getUserWithId("1", o.cb()),
                o -> service.getUsersWithId(Collections.singletonList("1"), o.cb()),
                o -> service.getFriends(o.cb()),
                o -> service.sendGameRequest("t", "m", false, Collections.singletonList("2"), o.cb()),
                o -> service.deleteGameRequest("1", o.cb()),
                o -> service.postOnWall(service.new MRGSVKPostOnWall(), o.cb()),
                o -> service.getFriendsForInvite(o.cb()),
                o -> service.getFriendsForGameRequest(o.cb()),
                o -> service.joinGroup("https://vk.com/game", o.cb()));
        for (Consumer<Outcome> request : calls) {
            assertEquals("User not logged in", call(request).error.getMessage());
        }
    }

    @Test
    public void avatarIsDownloadedOrFails() {
        MRGSVK service = loggedIn();
        MRGSUser user = (MRGSUser) call(o -> service.getUserWithId("2", o.cb())).value;
        assertTrue(call(o -> service.getUserAvatar(user, o.cb())).value instanceof Bitmap);
        // Same avatar URL with the id swapped to 9, a user VkApiStandIn has no avatar for.
        MRGSUser unknown = new MRGSUser("9", "", "", user.getAvatarUrl().replace("2.png", "9.png"));
        assertEquals(55, call(o -> service.getUserAvatar(unknown, o.cb())).error.getCode());
    }

    @Test
    public void gameRequestsAreSentAndDeleted() throws Exception {
        MRGSVK service = loggedIn();
        assertEquals(Arrays.asList("2", "3"), call(o -> service.sendGameRequest("Help", "Send wood", true, Arrays.asList("2", "3"), o.cb())).value);
        // VkApiStandIn records one apps.sendRequest per recipient: the first carries the text and
        // separate=1 from repeatRequest true, the second carries user_id 3.
        assertEquals("Send wood", vk.requests.get(0).getString("text"));
        assertEquals("1", vk.requests.get(0).getString("separate"));
        assertEquals("3", vk.requests.get(1).getString("user_id"));
        // An empty recipient list still succeeds, with an empty list.
        assertEquals(Collections.emptyList(), call(o -> service.sendGameRequest("Help", "m", false, Collections.emptyList(), o.cb())).value);

        // Adds a request to user 1, the logged-in user, for the delete below to remove; the id
        // passed to delete is not used.
        vk.requests.add(new JSONObject().put("user_id", 1));
        call(o -> service.deleteGameRequest("ignored", o.cb()));
        // Three records before and two after: only user 1's request went, and user 2's stays
        // first.
        assertEquals(2, vk.requests.size());
        assertEquals("2", vk.requests.get(0).getString("user_id"));

        // Sending without recipients and listing requests both answer error 56.
        assertEquals(56, call(o -> service.sendGameRequest("Help", "m", false, o.cb())).error.getCode());
        assertEquals(56, call(o -> service.getGameRequests(o.cb())).error.getCode());
    }

    @Test
    public void wallPostCarriesUploadedPhoto() throws Exception {
        MRGSVK service = loggedIn();
        File photo = File.createTempFile("photo", ".jpg");
        // The photo's content is not checked here; three bytes give the upload something to send.
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        MRGSVK.MRGSVKPostOnWall wall = service.new MRGSVKPostOnWall();
        wall.setUserId("1");
        wall.setMessage("I won");
        wall.setFriendsOnly(true);
        wall.setPhotoUris(Collections.singletonList(Uri.fromFile(photo).toString()));
        // The id returned to the caller equals the id VkApiStandIn gave the post.
        assertEquals(call(o -> service.postOnWall(wall, o.cb())).value, vk.posts.get(0).getInt("id"));
        assertEquals("I won", vk.posts.get(0).getString("message"));
        assertEquals("1", vk.posts.get(0).getString("friends_only"));
        // The attachment string names a photo saved during the upload.
        assertTrue(vk.photos.containsKey(vk.posts.get(0).getString("attachments")));
    }

    @Test
    public void friendsForInviteAndGameRequest() {
        MRGSVK service = loggedIn();
        // getFriends lists both friends; invite gives the friend not using the app (3), and game
        // request gives the one who does (2).
        assertEquals("[2, 3]", ids(call(o -> service.getFriends(o.cb())).value));
        assertEquals(Arrays.asList(3), call(o -> service.getFriendsForInvite(o.cb())).value);
        assertEquals(Arrays.asList(2), call(o -> service.getFriendsForGameRequest(o.cb())).value);
    }

    @Test
    public void groupMembershipJoinAndLeave() {
        MRGSVK service = loggedIn();
        String url = "https://vk.com/game";
        // User 1 starts outside the group, joins, is then a member, and after leaving the group
        // holds only user 3 again.
        assertEquals(false, call(o -> service.isGroupMember(url, o.cb())).value);
        assertEquals(true, call(o -> service.joinGroup(url, o.cb())).value);
        assertEquals(true, call(o -> service.isGroupMember(url, o.cb())).value);
        call(o -> service.leaveGroup(url, o.cb()));
        assertEquals(Collections.singleton(3), vk.groups.get("game"));
    }

    /**
     * Turns a list of MRGSUser into its ids as a string, such as "[2, 3]".
     */
    private static String ids(Object users) {
        return ((List<?>) users).stream().map(user -> ((MRGSUser) user).userId()).collect(Collectors.toList()).toString();
    }

    /** Stands for any of the library's callbacks and records what it was given. */
    static class Outcome implements InvocationHandler {
        /**
         * Written before done, and all three fields are volatile, so a thread that sees done also
         * sees the value or error.
         */
        volatile Object value;
        volatile MRGSError error;
        volatile boolean done;

        @SuppressWarnings("unchecked")
        <T> T cb() {
            // One proxy implements every callback interface, so the unchecked cast fits whichever
            // callback type the call site expects.
            return (T) Proxy.newProxyInstance(Outcome.class.getClassLoader(), new Class<?>[]{
                    MRGSAuthentication.UserCallback.class, FriendsCallback.class, GameRequestResultCallback.class,
                    GameRequestCallback.class, GameRequestDeleteCallback.class, MRGSLoginCallback.class,
                    MRGSAvatarCallback.class, MRGSVK.MRGSPostOnWallCallback.class, MRGSVK.MRGSUserIdsCallback.class,
                    MRGSVK.MRGSGroupCallback.class}, this);
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Any method named onError stores its error. Every other method stores its first
            // argument, or null when it takes none, as with GameRequestDeleteCallback.onSuccess.
            if (method.getName().equals("onError")) {
                error = (MRGSError) args[0];
            } else {
                value = args == null ? null : args[0];
            }
            // Set last, so done implies the result fields are already written.
            done = true;
            return null;
        }

        Outcome await() {
            // Returns only after some callback method has fired, waiting through
            // VkApiStandIn.idleUntil.
            VkApiStandIn.idleUntil(() -> done);
            return this;
        }
    }
}
