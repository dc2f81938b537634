// Stand-in for Fast Android Networking's entry point: request builders and cancelling by tag.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {

    public static ANRequest get(String url) {
        return new ANRequest("GET", url);
    }

    public static ANRequest post(String url) {
        return new ANRequest("POST", url);
    }

    public static ANRequest patch(String url) {
        return new ANRequest("PATCH", url);
    }

    public static ANRequest delete(String url) {
        return new ANRequest("DELETE", url);
    }

    /** GET whose body is written to dirPath/fileName. */
    public static ANRequest download(String url, String dirPath, String fileName) {
        return new ANRequest(url, dirPath, fileName);
    }

    public static void cancel(Object tag) {
        ANRequest.cancel(tag);
    }

    public static void forceCancel(Object tag) {
        ANRequest.cancel(tag);
    }

    public static boolean isRequestRunning(Object tag) {
        return ANRequest.isRunning(tag);
    }
}
