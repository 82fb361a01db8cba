/*
 * Mutable holder of four public strings describing a push message status.
 */
package com.calranor.orion.pushnotifications;

public final class PushStatus {

    public String messageId;
    public String status;
    public String reason;
    public String error;

}
