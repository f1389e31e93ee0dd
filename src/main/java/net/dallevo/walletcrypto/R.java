package net.dallevo.walletcrypto;

public final class R {
    private R() {}
}
