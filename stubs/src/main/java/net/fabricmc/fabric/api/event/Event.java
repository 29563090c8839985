/* Stand-in for Fabric API's Event: keeps its handlers in order and calls them through one invoker. */
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> handlers = new ArrayList<>();
    private final Function<List<T>, T> invoker;

    public Event(Function<List<T>, T> invoker) { this.invoker = invoker; }

    public synchronized void register(T handler) { handlers.add(handler); }

    /** One handler that calls every registered one, in registration order. */
    public synchronized T invoker() { return invoker.apply(List.copyOf(handlers)); }
}
