// Stand-in for the Android licence verification library's (LVL) ServerManagedPolicy: with no
// licence server there is nothing for it to manage.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    private final Obfuscator obfuscator;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
        this.obfuscator = obfuscator;
    }
}
