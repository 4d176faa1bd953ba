package com.torvito.sdk.core;

/**
 * Outcome of an SDK operation: error is null on success, result holds the payload.
 */
public class Result {

    public Error error;
    public Object result;
    /**
     * Optional; the two-argument constructor leaves it null.
     */
    public Object extras;

    public Result(Error error, Object result, Object extras) {
        this.error = error;
        this.result = result;
        this.extras = extras;
    }

    public Result(Error error, Object result) {
        this(error, result, null);
    }

    public boolean isSuccess() {
        return error == null;
    }

    public Object getResult() {
        return result;
    }

    public Error getError() {
        return error;
    }

    /**
     * Only DATA, NETWORK and OFFLINE have a text. Success and any other error, such as EMPTY, give
     * an empty string.
     */
    public String getErrorMessage() {
        if (error == null)
            return "";

        switch (error) {
            case DATA:
                return "Could not read the data. Please try again.";
            case NETWORK:
                return "Connection problem. Please try again.";
            case OFFLINE:
                return "No internet connection.";
            default:
                return "";
        }
    }
}
