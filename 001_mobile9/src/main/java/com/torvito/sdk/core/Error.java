package com.torvito.sdk.core;

/**
 * Failure kinds for SDK operations.
 */
public enum Error {

    // Could not apply data to our model
    DATA,

    // Could not find the remote side
    NETWORK,

    // No internet connection
    OFFLINE,

    CUSTOM,

    EMPTY

}
