/*
 * An AppUpdateResponse is a Response that carries an array of AppFile entries with their version
 * data.
 */
package mobile9.backend.model;

public class AppUpdateResponse extends Response {

    public AppFile[] apps;
}
