/*
 * OneSignalClick holds a single success flag and does not extend Response.
 */
package mobile9.backend.model;

public class OneSignalClick {

    public boolean success;
}
