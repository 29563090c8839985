/* Stand-in for Fabric API's ClientPlayConnectionEvents: the host fires JOIN on joining a server and DISCONNECT on leaving it. */
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

public final class ClientPlayConnectionEvents {
    private ClientPlayConnectionEvents() {}

    public interface Join { void onPlayReady(Object handler, Object sender, class_310 client); }
    public interface Disconnect { void onPlayDisconnect(Object handler, class_310 client); }

    public static final Event<Join> JOIN = new Event<>(handlers -> (handler, sender, client) -> handlers.forEach(each -> each.onPlayReady(handler, sender, client)));
    public static final Event<Disconnect> DISCONNECT = new Event<>(handlers -> (handler, client) -> handlers.forEach(each -> each.onPlayDisconnect(handler, client)));
}
