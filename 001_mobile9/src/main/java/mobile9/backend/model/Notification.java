/*
 * A Notification holds a title, a description, an image string and NotificationLinks, as
 * NotificationResponse carries it.
 */
package mobile9.backend.model;

public class Notification {

    public String title;
    public String description;
    public String image;
    public NotificationLinks links;
}
