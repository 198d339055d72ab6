package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's callback (its SDK is served by no registry): the host hands one
 * to each JavaScript call, and the module answers through it.
 */
public interface UniJSCallback {
    /**
     * Answers the call; the callback is done after this.
     */
    void invoke(Object data);

    /**
     * Answers the call and keeps the callback for later answers.
     */
    void invokeAndKeepAlive(Object data);
}
