/*
 * Runs a game-style walk through the VK social calls against VkApiStandIn under Robolectric. It
 * seeds three users and a group, logs in as user 1, then fires four requests at once and waits
 * until every callback has printed. Each callback line goes through say, so the count of printed
 * lines tells the test when to stop waiting.
 */
package ru.pelraro.mrgservice.example;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

import ru.pelraro.mrgservice.*;
import ru.pelraro.mrgservice.authentication.*;
import ru.pelraro.mrgservice.social.MRGSSocial;
import ru.pelraro.mrgservice.stubs.VkApiStandIn;
import ru.pelraro.mrgservice.vk.MRGSVK;

/** A game's use of the library, hosted by Robolectric, with the VK stand-in behind it. */
@RunWith(RobolectricTestRunner.class)
public class VkExample {
    /**
     * Number of callback lines printed so far; the waits below compare it with the number of
     * answers expected.
     */
    private int answers;

    private void say(String line) {
        System.out.println(line);
        answers++;
    }

    @Test
    public void run() throws Exception {
        // MRGService has to be started before login so that it tracks the resumed game activity
        // built below, which login needs.
        MRGService.start(RuntimeEnvironment.getApplication());
        VkApiStandIn vk = new VkApiStandIn();
        vk.addUser(1, "Ivan", "Petrov");
        // Users 2 and 3 get 1 as an extra argument; MRGSVKTest, seeded the same way, gets exactly
        // these two as user 1's friends.
        vk.addUser(2, "Anna", "Orlova", 1);
        vk.addUser(3, "Oleg", "Popov", 1);
        vk.groups.put("mygame", new HashSet<>());
        vk.connect(RuntimeEnvironment.getApplication());

        MRGSVK social = MRGSVK.createInstance();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        social.login(new MRGSLoginCallback() {
            public void onSuccess(MRGSCredentials credentials) { say("User: " + credentials.getUser().getFirstName() + " " + credentials.getUser().getLastName()); }
            public void onError(MRGSError error) { say("Error: " + error.getMessage()); }
        });
        // Login finishes only when VkApiStandIn completes the SDK login as user 1 in the game
        // activity. The wait that follows lets the login callback run before the other calls need
        // the session.
        vk.completeLogin(game, 1);
        VkApiStandIn.idleUntil(() -> answers == 1);

        social.getFriends(new MRGSSocial.FriendsCallback() {
            public void onSuccess(List<MRGSUser> friends) { for (MRGSUser friend : friends) say("Friend: " + friend.userId() + " " + friend.getFirstName()); }
            public void onError(MRGSError error) { say("Error: " + error.getMessage()); }
        });
        MRGSVK.MRGSVKPostOnWall wall = social.new MRGSVKPostOnWall();
        wall.setMessage("I reached level 10!");
        social.postOnWall(wall, new MRGSVK.MRGSPostOnWallCallback() {
            public void onSuccess(int postId) { say("Wall post: " + postId); }
            public void onError(MRGSError error) { say("Error: " + error.getMessage()); }
        });
        social.sendGameRequest("Help", "Send me wood", false, Arrays.asList("2", "3"), new MRGSSocial.GameRequestResultCallback() {
            public void onSuccess(List<String> userIds) { say("Game request to: " + userIds); }
            public void onError(MRGSError error) { say("Error: " + error.getMessage()); }
        });
        social.joinGroup("https://vk.com/mygame", new MRGSVK.MRGSGroupCallback() {
            public void onSuccess(boolean joined) { say("Joined group: " + joined); }
            public void onError(MRGSError error) { say("Error: " + error.getMessage()); }
        });
        // Six lines are expected: the login line counted earlier, one each for friends 2 and 3,
        // and one each for the wall post, the game request and the group join.
        VkApiStandIn.idleUntil(() -> answers == 6);
        vk.stop();
    }
}
