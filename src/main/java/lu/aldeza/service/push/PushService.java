/*
 * Local notifications are addressed by an integer uid, and the methods that add or remove one
 * report back with a String.
 */
package lu.aldeza.service.push;

import java.util.Date;

/**
 * Push registration and local notifications of the application.
 */
public interface PushService {

    void configurePushNotifications();

    String addLocalNotification(Date date);

    String addLocalNotification(Date when, int uid);

    void printLocalNotification(Integer uid);

    String removeLocalNotification(Integer uid);

    boolean isPushEnabled();
}
