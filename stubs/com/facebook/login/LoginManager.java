// Stand-in for the Facebook SDK's login (the Facebook app and its sign-in screen are not here): no
// account is signed in until a caller's signIn does it, as its owner would in the Facebook app;
// logIn then makes the current access token for that account with the permissions asked for.
package com.facebook.login;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private String accountId;

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Signs an account in on the device and puts its profile in the graph.
     */
    public synchronized void signIn(String userId, String name) {
        accountId = userId;
        GraphRequest.store("/" + userId, new JSONObject(Map.of("id", userId, "name", name)));
    }

    /**
     * Grants the permissions to the signed-in account, adding them to those it granted before.
     * Answers false, and changes nothing, while no account is signed in.
     */
    public synchronized boolean logIn(Collection<String> permissions) {
        if (accountId == null) {
            return false;
        }
        Set<String> granted = new HashSet<>(permissions);
        AccessToken current = AccessToken.getCurrentAccessToken();
        if (current != null && current.getUserId().equals(accountId)) {
            granted.addAll(current.getPermissions());
        }
        AccessToken.setCurrentAccessToken(new AccessToken(accountId, granted));
        return true;
    }

    public synchronized void logOut() {
        accountId = null;
        AccessToken.setCurrentAccessToken(null);
    }
}
