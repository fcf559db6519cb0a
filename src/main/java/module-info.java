/**
 * Declares the background job server module, its dependencies, and which of its packages Spring
 * and the lifecycle framework may reach by reflection.
 */
module com.e1c.g5rt.server.service.backgroundjob {
	requires com.google.common;
	requires javax.inject;

	requires com.e1c.chassis.app.lifecycle.api;
	requires transitive com.e1c.annotations;
	requires com.e1c.g5rt.utils.common;
	requires com.e1c.g5rt.bytes;
	requires org.slf4j;
	// Static, so the annotations are needed at compile time only and the module resolves without
	// them at run time.
	requires static jcip.annotations;

	// Transitive, so modules that read this one also read the Spring modules without declaring
	// them.
	requires transitive spring.context;
	requires transitive spring.core;
	requires transitive spring.beans;

	requires com.e1c.g5rt.server.appengine.context;
	requires com.e1c.g5rt.server.appmanager.system;
	requires com.e1c.g5rt.server.instance.lifecycle;
	requires com.e1c.g5rt.app.manager.domain;

	requires core.designtime.espi;
	requires transitive application.runtime.server.rapi;
	requires com.e1c.g5rt.appengine.core.backgroundjob.espi;
	requires com.e1c.g5rt.appengine.core.backgroundjob.cspi;
	requires com.e1c.g5rt.appengine.core.runtime.espi;
	requires com.e1c.g5rt.appengine.core.variant.shared;
	requires com.e1c.g5rt.appengine.core.context.rapi;
	requires com.e1c.g5rt.app.manager.lifecycle.spi;

	requires com.e1c.g5rt.backgroundjob.standalone;
	requires com.e1c.g5rt.server.uuid;

	// Opened so these frameworks can reflectively create and call the package-private
	// configuration and components in this package.
	opens com.e1c.g5rt.server.service.backgroundjob.internal to
			spring.context, spring.beans, spring.core, com.e1c.chassis.app.lifecycle;
	opens com.e1c.g5rt.server.service.backgroundjob.internal.application.lifecycle
			to spring.context, spring.beans, spring.core;

	// Opened without a target list, so every module gets reflective access to the load-balance
	// package.
	opens com.e1c.g5rt.server.service.backgroundjob.internal.load.balance;
}
