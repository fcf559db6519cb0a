// Stand-in for the application server's runtime application context: a plain value.
package com.e1c.g5.runtime.core.context.rapi;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

public record RuntimeApplicationContext(G5ApplicationId applicationId) {
}
