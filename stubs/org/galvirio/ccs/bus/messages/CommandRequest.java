// Stand-in for the framework's command request: a command sent to another agent.
package org.galvirio.ccs.bus.messages;

public class CommandRequest {

    private final String destination;
    private final String command;

    public CommandRequest(String destination, String command) {
        this.destination = destination;
        this.command = command;
    }

    public String getDestination() {
        return destination;
    }

    public String getCommand() {
        return command;
    }
}
