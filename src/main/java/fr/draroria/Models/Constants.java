/*
 * Shared static settings; urlRematch is the base that the Comment, Competition and Match requests
 * append their paths to.
 */
package fr.draroria.Models;

public class Constants {
    public static String urlRematch = "https://api.matchvideo.example";
    public static String IDENTITY_POOL_ID = "YOUR_IDENTITY_POOL_ID";
    public static String bucketS3 = "YOUR_S3_BUCKET";
    public static String environment = "rematch";
    public static String urlCloudFront = "https://cf.api.matchvideo.example/";
}
