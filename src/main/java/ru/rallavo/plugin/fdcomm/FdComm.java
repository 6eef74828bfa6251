/*
 * Logs the given string under the "Echo" tag and returns it with "ok-data" appended.
 */
package ru.rallavo.plugin.fdcomm;

import android.util.Log;

public class FdComm {

    public String echo(String value) {
        Log.i("Echo", value);
        return value + "ok-data";
    }
}
