package net.dallevo.intake;

public final class R {
    private R() {}
}
