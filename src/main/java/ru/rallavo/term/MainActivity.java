/*
 * Declares the app's main activity as a plain Capacitor BridgeActivity with no added behaviour.
 */
package ru.rallavo.term;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
