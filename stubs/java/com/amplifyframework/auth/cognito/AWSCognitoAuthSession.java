// Stand-in for the Cognito plugin's session: signed-in flag, identity id and user-pool tokens.
package com.amplifyframework.auth.cognito;

import com.amplifyframework.auth.AuthSession;
import com.amplifyframework.auth.result.AuthSessionResult;

/**
 * Unlike the Cognito plugin's session, this stub holds no AWS credentials or user sub.
 */
public final class AWSCognitoAuthSession extends AuthSession {
    private final AuthSessionResult<String> identityId;
    private final AuthSessionResult<AWSCognitoUserPoolTokens> userPoolTokens;

    public AWSCognitoAuthSession(boolean isSignedIn, AuthSessionResult<String> identityId,
                                 AuthSessionResult<AWSCognitoUserPoolTokens> userPoolTokens) {
        super(isSignedIn);
        this.identityId = identityId;
        this.userPoolTokens = userPoolTokens;
    }

    public AuthSessionResult<String> getIdentityId() {
        return identityId;
    }

    public AuthSessionResult<AWSCognitoUserPoolTokens> getUserPoolTokens() {
        return userPoolTokens;
    }
}
