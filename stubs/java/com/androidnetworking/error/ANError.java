// Stand-in for Fast Android Networking's ANError: HTTP status (0 when none), a short detail and the
// server's body and response when there was one.
package com.androidnetworking.error;

import okhttp3.Response;

public class ANError extends Exception {
    private final int errorCode;
    private final String errorDetail;
    private final Response response;

    public ANError(int errorCode, String errorDetail, String errorBody, Response response, Throwable cause) {
        super(cause != null ? errorDetail + ": " + cause : errorCode > 0 ? errorDetail + " " + errorCode + ": " + errorBody : errorDetail, cause);
        this.errorCode = errorCode;
        this.errorDetail = errorDetail;
        this.response = response;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public Response getResponse() {
        return response;
    }
}
