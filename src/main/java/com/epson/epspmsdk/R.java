package com.epson.epspmsdk;

public final class R {
    private R(){}
}
