/**
 * The parameters of this package's methods are never null unless marked otherwise.
 */
@ParametersAreNonnullByDefault
package com.e1c.g5rt.server.service.backgroundjob.internal;

import com.e1c.annotations.ParametersAreNonnullByDefault;
