/*
 * Device-admin receiver with no overrides, so every callback keeps the default DeviceAdminReceiver
 * behaviour.
 */
package hu.valmevex.cloudplayer;

import android.app.admin.DeviceAdminReceiver;

public class PlayerDeviceAdmin extends DeviceAdminReceiver {}
