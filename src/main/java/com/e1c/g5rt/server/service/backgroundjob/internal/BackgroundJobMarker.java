package com.e1c.g5rt.server.service.backgroundjob.internal;

import com.e1c.annotations.ParametersAreNonnullByDefault;

/**
 * An empty type that carries only the non-null-parameters-by-default annotation.
 */
@ParametersAreNonnullByDefault
interface BackgroundJobMarker {
}
