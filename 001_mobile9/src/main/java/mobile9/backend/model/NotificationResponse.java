/*
 * NotificationResponse is a Response that carries one Notification.
 */
package mobile9.backend.model;

public class NotificationResponse extends Response {

    public Notification notification;
}
