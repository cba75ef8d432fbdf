package com.draralor.automap.models;

/**
 * Credentials sent as the body of the login request. It keeps Object's toString, so the password
 * is never printed.
 */
public class LoginData {

    private String login;
    /**
     * Held as plain text in memory for as long as this object lives.
     */
    private String password;

    public LoginData() {
    }

    public LoginData(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }
}
