// Stand-in for the application server's annotation of the same name.
package com.e1c.annotations;

/**
 * The annotated method may return null.
 */
public @interface Nullable {
}
