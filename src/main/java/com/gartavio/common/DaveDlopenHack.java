/*
 * Exposes one native static method, backed by a library loaded when the class is initialized.
 */
package com.gartavio.common;

public class DaveDlopenHack {
    public native  static String dlopentest(String path);
    
    static {
        System.loadLibrary("dave_dlopen_hack");
    }

}
