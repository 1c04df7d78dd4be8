package com.selrevex.edu.log.logprovider;

public final class R {
    private R() {}
}
