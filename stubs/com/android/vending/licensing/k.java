/*
 * Stand-in for the Play licensing library's policy, which the checker is given; the stand-in
 * checker refuses whatever the policy.
 */
package com.android.vending.licensing;

/**
 * A class with no methods here; the library's policy is an interface declaring allowAccess and
 * processServerResponse.
 */
public class k {
}
