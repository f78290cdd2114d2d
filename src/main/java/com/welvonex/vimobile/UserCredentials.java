/*
 * Holds a user name and password pair that is fixed at construction, since both fields are final
 * and no setters exist.
 */
package com.welvonex.vimobile;

public class UserCredentials {

    private final String mUser;
    private final String mPassword;

    public UserCredentials(String user, String password) {
        mUser = user;
        mPassword = password;
    }

    public String getUserName() {
        return mUser;
    }

    public String getPassword() {
        return mPassword;
    }
}
