// Stand-in for the Facebook SDK's LoginResult: what a successful login would yield (never here: no Facebook login screen).
package com.facebook.login;

public class LoginResult {

    private LoginResult() {
    }
}
