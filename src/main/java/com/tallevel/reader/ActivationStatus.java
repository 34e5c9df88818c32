/*
 * Holds one activation result: active flag, reason, expiry text and message.
 */
package com.tallevel.reader;

public class ActivationStatus {
    public boolean active;
    public String reason;
    public String expiresAt;
    public String message;
}
