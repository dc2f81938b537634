/*
 * Checks that by the time a test runs, Initializer has flagged Amplify as configured, the Cognito
 * auth and S3 storage plugins are registered under these keys, and Amplify reports no current
 * user.
 */
package fr.draroria;

import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin;
import com.amplifyframework.core.Amplify;
import com.amplifyframework.storage.s3.AWSS3StoragePlugin;

import org.junit.Test;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class InitializerTest extends AppTest {

    @Test
    public void amplifyIsConfiguredFromTheRawResourceAtStart() {
        assertTrue(Initializer.isAmplifyConfigured);
        assertTrue(Amplify.Auth.getPlugin("awsCognitoAuthPlugin") instanceof AWSCognitoAuthPlugin);
        assertTrue(Amplify.Storage.getPlugin("awsS3StoragePlugin") instanceof AWSS3StoragePlugin);
        // what the launcher reads as "no one signed in"
        assertNull(Amplify.Auth.getCurrentUser());
    }
}
