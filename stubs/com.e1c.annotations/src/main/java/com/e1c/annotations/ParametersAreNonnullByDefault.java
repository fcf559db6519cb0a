// Stand-in for the application server's annotation of the same name.
package com.e1c.annotations;

/**
 * The method parameters in the annotated package or type are never null unless marked otherwise.
 */
public @interface ParametersAreNonnullByDefault {
}
