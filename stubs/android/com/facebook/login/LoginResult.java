// Stand-in for com.facebook.login.LoginResult (Facebook SDK): the outcome of a stand-in sign-in.
package com.facebook.login;

/**
 * Carries no access token or granted permissions, unlike the SDK's LoginResult.
 */
public class LoginResult {

    LoginResult() {
    }
}
