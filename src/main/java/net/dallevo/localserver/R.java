package net.dallevo.localserver;

public final class R {
    private R() {}
}
