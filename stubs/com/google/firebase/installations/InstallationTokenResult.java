/*
 * Stand-in for Firebase's com.google.firebase.installations.InstallationTokenResult: Firebase is
 * not served by any registry here.
 */
package com.google.firebase.installations;

/**
 * The token of this installation, as FirebaseInstallations.getToken answers it.
 */
public class InstallationTokenResult {

    private final String token;

    public InstallationTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
