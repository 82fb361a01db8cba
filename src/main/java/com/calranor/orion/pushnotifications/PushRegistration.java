/*
 * Mutable holder of four public strings describing a push registration.
 */
package com.calranor.orion.pushnotifications;

public final class PushRegistration {

    public String messageId;
    public String reason;
    public String error;
    public String federatedId;

}
