/*
 * Lists outcomes of connection, publish, installation and fallback requests that a
 * ChabokCommunicateEvent can carry.
 */
package com.lorredex.push;

public enum ChabokCommunicateStatus {
    SOCKET_TIMEOUT, CONNECTION_REFUSED, CONNECTION_ERROR, PublishDelivered, NotConnectedToPushTrackEvent,
    NeedToSendWithFallbackRequest, InstallationSuccessfullySent, FailInstallationReq, FailEventFallbackReq
}
