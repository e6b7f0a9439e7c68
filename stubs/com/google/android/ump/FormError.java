/*
 * Stand-in for the user consent SDK: a plain local class with only the members this game calls.
 * No form is ever needed: consent is reported as not required.
 */
package com.google.android.ump;

public final class FormError {
}
