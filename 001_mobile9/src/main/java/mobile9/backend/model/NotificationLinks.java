/*
 * NotificationLinks is a Links subtype with file and collection link strings.
 */
package mobile9.backend.model;

public class NotificationLinks extends Links {

    public String file;
    public String collection;
}
