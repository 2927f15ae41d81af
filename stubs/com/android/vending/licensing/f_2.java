/*
 * Stand-in for the Play licensing library's check callback: a() allow, b() don't allow,
 * a(int) an error code, a(a_2) an application error.
 */
package com.android.vending.licensing;

public interface f_2 {
    /**
     * Empty here, so only null can be passed; the library's enum lists application error codes.
     */
    enum a_2 {
    }

    void a();

    void b();

    void a(int errorCode);

    void a(a_2 reason);
}
