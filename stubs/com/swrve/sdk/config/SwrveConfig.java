package com.swrve.sdk.config;

/**
 * Stand-in for the Swrve SDK (not served): the settings that SwrveSDK.createInstance is given.
 */
public class SwrveConfig {

    private SwrveStack selectedStack;
    private String senderId;

    public void setSelectedStack(SwrveStack selectedStack) {
        this.selectedStack = selectedStack;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    @Override
    public String toString() {
        return "stack=" + selectedStack + ", senderId=" + senderId;
    }
}
