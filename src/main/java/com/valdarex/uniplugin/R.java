package com.valdarex.uniplugin;

public final class R {

    private R() {}
}
