/*
 * Application subclass holding state shared across the app: the signed-in user's information and a
 * user id used by the chat screen. Both live only in memory and are lost when the process ends.
 */
package com.game.ui.login.model;

import android.app.Application;

import com.game.ui.login.register.UserInformation;

/*
 * UserClient is application
 * Its used to receive information globally
 *
 * */

public class UserClient extends Application {

    /**
     * Null until setUser is called.
     */
    private UserInformation user = null;
    private String currentUserIdChatActivity;

    public UserInformation getUserInformation() {
        return user;
    }

    public void setUser(UserInformation user) {
        this.user = user;
    }

    public void setCurrentUserIdChatActivity(String currentUserIdChatActivity) { this.currentUserIdChatActivity = currentUserIdChatActivity; }

    public String getCurrentUserIdChatActivity() { return currentUserIdChatActivity; }
}
