// Stand-in for the Cognito plugin's sign-out options; no browser is opened by the stand-in, so the
// browser package is accepted and not used.
package com.amplifyframework.auth.cognito.options;

import com.amplifyframework.auth.options.AuthSignOutOptions;

public final class AWSCognitoAuthSignOutOptions extends AuthSignOutOptions {

    private AWSCognitoAuthSignOutOptions(boolean globalSignOut) {
        super(globalSignOut);
    }

    public static CognitoBuilder builder() {
        return new CognitoBuilder();
    }

    public static final class CognitoBuilder extends AuthSignOutOptions.Builder<CognitoBuilder> {
        @Override
        public CognitoBuilder getThis() {
            return this;
        }

        public CognitoBuilder browserPackage(String browserPackage) {
            return this;
        }

        @Override
        public AWSCognitoAuthSignOutOptions build() {
            return new AWSCognitoAuthSignOutOptions(isGlobalSignOut());
        }
    }
}
