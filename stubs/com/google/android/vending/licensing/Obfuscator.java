// Stand-in for the Android licence verification library's (LVL) Obfuscator.
package com.google.android.vending.licensing;

/** Hides the licence data a policy keeps; the stand-in keeps none. */
public interface Obfuscator {
}
