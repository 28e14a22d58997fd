// Stand-in for the framework's lifecycle marker interface.
package org.galvirio.ccs.framework;

public interface HasLifecycle {
}
