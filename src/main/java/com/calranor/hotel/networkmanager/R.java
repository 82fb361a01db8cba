package com.calranor.hotel.networkmanager;

public final class R {
    private R() {
    }
}
