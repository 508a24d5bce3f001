// Stand-in for an unknown outside tracker library (its names are obfuscated in the app's code):
// only the chain the app calls once, `c_2.a(context).a(config).a().a()`; it tracks nothing.
package org.a.a;

import android.content.Context;

public class c_2 {

    private c_2() {
    }

    public static c_2 a(Context context) {
        return new c_2();
    }

    public c_2 a(Object config) {
        return this;
    }

    public c_2 a() {
        return this;
    }
}
