package com.swrve.sdk.config;

/**
 * Stand-in for the Swrve SDK (not served): the data centre that events go to.
 */
public enum SwrveStack {
    EU
}
