/*
 * Reacts to the headset profile proxy being bound or lost by writing the outcome into the shared
 * manager's fields and then asking the manager to refresh its audio device state. Calls for any
 * other profile, or made while the manager's state is UNINITIALIZED, change nothing.
 */
package bluetooth;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.zxcpoiu.incallmanager.AppRTC.AppRTCBluetoothManager;

public final class BluetoothServiceListener implements BluetoothProfile.ServiceListener {
   public final BluetoothManager manager;

   public BluetoothServiceListener(BluetoothManager manager) {
      this.manager = manager;
   }

   @Override
   public final void onServiceConnected(int profile, BluetoothProfile proxy) {
      if (profile == BluetoothProfile.HEADSET && manager.state != AppRTCBluetoothManager.State.UNINITIALIZED) {
         Log.d("AppRTCBluetoothManager", "BluetoothServiceListener.onServiceConnected: BT state=" + manager.state);
         // The proxy is stored before updateAudioDeviceState runs, so the refresh runs with the
         // headset already set.
         manager.bluetoothHeadset = (BluetoothHeadset)proxy;
         manager.updateAudioDeviceState();
         Log.d("AppRTCBluetoothManager", "onServiceConnected done: BT state=" + manager.state);
      }

   }

   @Override
   public final void onServiceDisconnected(int profile) {
      if (profile == BluetoothProfile.HEADSET && manager.state != AppRTCBluetoothManager.State.UNINITIALIZED) {
         Log.d("AppRTCBluetoothManager", "BluetoothServiceListener.onServiceDisconnected: BT state=" + manager.state);
         // SCO audio is stopped while the headset and device references are still set. Only after
         // that are they cleared and the state forced to HEADSET_UNAVAILABLE, ahead of the
         // refresh.
         manager.stopScoAudio();
         manager.bluetoothHeadset = null;
         manager.bluetoothDevice = null;
         manager.state = AppRTCBluetoothManager.State.HEADSET_UNAVAILABLE;
         manager.updateAudioDeviceState();
         Log.d("AppRTCBluetoothManager", "onServiceDisconnected done: BT state=" + manager.state);
      }

   }
}
