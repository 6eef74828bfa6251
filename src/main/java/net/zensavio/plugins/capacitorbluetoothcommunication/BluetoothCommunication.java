/*
 * Logs the given string under the "Echo" tag and returns it unchanged.
 */
package net.zensavio.plugins.capacitorbluetoothcommunication;

import android.util.Log;

public class BluetoothCommunication {

    public String echo(String value) {
        Log.i("Echo", value);
        return value;
    }
}
