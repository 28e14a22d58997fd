// Stand-in for the framework's ASCII session driver: only the connection types the devices name.
package org.galvirio.ccs.drivers.ascii;

public class Session {

    public enum ConnType {
        TELNET
    }
}
