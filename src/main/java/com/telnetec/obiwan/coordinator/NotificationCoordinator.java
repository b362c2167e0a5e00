/*
 * Contract for showing the three levels of battery warning notification.
 */
package com.telnetec.obiwan.coordinator;

public interface NotificationCoordinator {
  void showLowBatteryNotification();
  void showSeriousBatteryNotification();
  void showLowBatteryShutdownNotification();
}
