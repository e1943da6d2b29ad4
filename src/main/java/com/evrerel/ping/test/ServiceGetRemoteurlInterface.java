package com.evrerel.ping.test;

/**
 * Gets the address that ServiceGetRemoteurlThread fetched, or "failed".
 */
public interface ServiceGetRemoteurlInterface {
    void remoteUrlDownResult(String url);
}
