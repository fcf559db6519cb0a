// Stand-in for the application server's annotation of the same name.
package com.e1c.annotations;

/**
 * The parameters of the annotated type's methods are never null unless marked otherwise.
 */
public @interface ParametersAreNonnullByDefault {
}
