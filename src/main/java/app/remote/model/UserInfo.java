/*
 * Holds a user's id, name, email, phone, auth id and login type, set once and read through
 * getters. LoginActivity fills it with an empty phone and auth id and the login type "normal".
 */
package app.remote.model;

public class UserInfo {

    private String id, name, email, phone, authId, loginType;

    public UserInfo(String id, String name, String email, String phone, String authId, String loginType) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.authId = authId;
        this.loginType = loginType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getAuthId() {
        return authId;
    }

    public String getLoginType() {
        return loginType;
    }
}
