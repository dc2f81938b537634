// Stand-in for the Cognito plugin's web UI sign-in options; no browser is opened by the stand-in,
// so the browser package is accepted and not used.
package com.amplifyframework.auth.cognito.options;

import com.amplifyframework.auth.options.AuthWebUISignInOptions;

public final class AWSCognitoAuthWebUISignInOptions extends AuthWebUISignInOptions {

    private AWSCognitoAuthWebUISignInOptions(CognitoBuilder builder) {
        super(builder.getScopes(), builder.getSignInQueryParameters(), builder.getSignOutQueryParameters(), builder.getTokenQueryParameters());
    }

    public static CognitoBuilder builder() {
        return new CognitoBuilder();
    }

    public static final class CognitoBuilder extends AuthWebUISignInOptions.Builder<CognitoBuilder> {
        @Override
        public CognitoBuilder getThis() {
            return this;
        }

        public CognitoBuilder browserPackage(String browserPackage) {
            return this;
        }

        @Override
        public AWSCognitoAuthWebUISignInOptions build() {
            return new AWSCognitoAuthWebUISignInOptions(this);
        }
    }
}
