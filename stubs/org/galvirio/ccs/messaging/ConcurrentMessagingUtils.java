// Stand-in for the framework's command sender: answers getConfigurationInfo from the destination agent.
package org.galvirio.ccs.messaging;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.galvirio.ccs.Agent;
import org.galvirio.ccs.Subsystem;
import org.galvirio.ccs.bus.messages.CommandRequest;

public class ConcurrentMessagingUtils {

    private final AgentMessagingLayer layer;

    public ConcurrentMessagingUtils(AgentMessagingLayer layer) {
        this.layer = layer;
    }

    public Future<Object> sendAsynchronousCommand(CommandRequest request) {
        CompletableFuture<Object> answer = new CompletableFuture<>();
        Agent agent = layer.getAgent(request.getDestination());
        if (!(agent instanceof Subsystem)) {
            answer.completeExceptionally(new IllegalStateException("No agent " + request.getDestination()));
        } else if (!request.getCommand().equals("getConfigurationInfo")) {
            answer.completeExceptionally(new IllegalArgumentException("Unknown command " + request.getCommand()));
        } else {
            // The future is already complete when it is returned, because the answer comes
            // straight from the in-process agent on the caller's thread, whereas a real
            // asynchronous command completes only when the destination replies.
            answer.complete(((Subsystem) agent).getConfigurationInfo());
        }
        return answer;
    }
}
