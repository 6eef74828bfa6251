package net.zensavio.plugins.capacitorbluetoothcommunication;

public final class  R {
    private R(){}
}
