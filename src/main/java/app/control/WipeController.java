/*
 * Declares starting a remote wipe and reading or setting the wiped flag.
 */
package app.control;

public interface WipeController {
    void remoteWipe(String replyAddress, String adminId, String lockKey);

    boolean getWiped();

    void setWiped(boolean wiped);
}
