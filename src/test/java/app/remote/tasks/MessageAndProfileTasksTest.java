/*
 * Runs MessageTask and UserProfileTask under Robolectric with the StandIn rule and checks what
 * each one reports to a FavoriteCallback as result, status and message. Requests come from
 * AppHelper.getApiRequest with only the action, email and user id filled in. The profile test also
 * checks that a reply with a profile fills AppConfig.currentUser, and that a reply without one
 * leaves it alone.
 */
package app.remote.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.prisanex.hdlivewallpaper.StandIn;
import com.prisanex.utils.AppConfig;
import com.prisanex.utils.AppHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.remote.interfaces.FavoriteCallback;
import app.remote.model.UserInfo;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class MessageAndProfileTasksTest {
    @Rule
    public StandIn standIn = new StandIn();

    private final AppHelper helper = new AppHelper(RuntimeEnvironment.getApplication());

    @Test
    public void messageTaskReportsTheServersFlagAndMessage() throws Exception {
        Reply reply = new Reply();
        // A result of "1" with status "0" and a message is how the task reports an email the
        // server does not know.
        new MessageTask(reply, request("forgot_pass", "nobody@example.com", "")).execute();
        assertArrayEquals(new String[]{"1", "0", "Email not found"}, reply.await());
    }

    @Test
    public void userProfileTaskReportsAndFillsTheCurrentUser() throws Exception {
        // Seeds the current user with an auth id and login type so the test can tell which fields
        // the task fills in (the phone becomes "123") and which it keeps.
        AppConfig.currentUser = new UserInfo("1", "Demo User", "demo@example.com", "", "token", "normal");
        Reply reply = new Reply();
        new UserProfileTask(reply, request("user_profile", "", "1")).execute();
        assertArrayEquals(new String[]{"1", "1", ""}, reply.await());
        assertEquals("123", AppConfig.currentUser.getPhone());
        assertEquals("token", AppConfig.currentUser.getAuthId());
        assertEquals("normal", AppConfig.currentUser.getLoginType());

        // An unknown user's reply carries no profile: the task fails and keeps the current user.
        Reply unknown = new Reply();
        // Uses a new Reply because got is never cleared, so awaiting the first one again would
        // return the earlier result.
        new UserProfileTask(unknown, request("user_profile", "", "99")).execute();
        assertArrayEquals(new String[]{"0", "0", ""}, unknown.await());
        assertEquals("Demo User", AppConfig.currentUser.getName());
    }

    private RequestBody request(String action, String email, String userId) {
        // The email goes into the tenth argument and the user id into the thirteenth, and every
        // other field is left as 0 or empty.
        return helper.getApiRequest(action, 0, "", "", "", "", "", "", "", email, "", "", userId, "");
    }

    private static class Reply implements FavoriteCallback {
        String[] got;

        @Override
        public void onStart() {
        }

        @Override
        public void onResult(String result, String status, String message) {
            got = new String[]{result, status, message};
        }

        String[] await() throws Exception {
            // Waits until onResult has stored the arguments, because the callback arrives after
            // execute() returns.
            StandIn.waitFor(() -> got != null);
            return got;
        }
    }
}
