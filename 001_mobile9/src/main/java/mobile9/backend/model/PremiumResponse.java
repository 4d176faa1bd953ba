/*
 * PremiumResponse holds three boolean flags, success, cancel and premium_pass, and is not a
 * Response subtype.
 */
package mobile9.backend.model;

public class PremiumResponse {

    public boolean success;
    public boolean cancel;
    public boolean premium_pass;
}
