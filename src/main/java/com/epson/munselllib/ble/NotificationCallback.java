/*
 * Marker interface with no methods; the code casts it to DriverNotificationCallback.
 */
package com.epson.munselllib.ble;

public interface NotificationCallback {
}
