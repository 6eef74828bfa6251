package ru.rallavo.plugin.fdcomm;

public final class R {
    private R(){}
}
