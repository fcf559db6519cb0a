// Stand-in for the application server's built-in principals.
package com.e1c.g5rt.appengine.core.variant.shared.identity;

import java.security.Principal;

public final class BuiltinPrincipals {
    private static final Principal SYSTEM = () -> "system";

    private BuiltinPrincipals() {
    }

    public static Principal system() {
        return SYSTEM;
    }
}
