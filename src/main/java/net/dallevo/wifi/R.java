package net.dallevo.wifi;

public final class R {
    private R() {}
}
