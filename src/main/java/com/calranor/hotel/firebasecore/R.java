package com.calranor.hotel.firebasecore;

public final class R {
    private R() {
    }    
}
