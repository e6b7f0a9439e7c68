/*
 * Stand-in for the ads SDK: a plain local class with only the members this game calls.
 * No network, no ads; every request succeeds at once.
 */
package com.google.android.gms.ads;

public class AdError {
}
