/*
 * Lets each processing outcome deliver itself to the plugin's callback.
 */
package com.sellemex.cordova.rdc;

public interface RDCProcessResult
{
    void sendResult(RemoteDepositPlugin plugin);
}
