// Stand-in for the Cognito plugin's user-pool tokens: the id token the API reads.
package com.amplifyframework.auth.cognito;

public final class AWSCognitoUserPoolTokens {
    private final String idToken;

    public AWSCognitoUserPoolTokens(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
