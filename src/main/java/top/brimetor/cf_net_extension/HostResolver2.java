package top.brimetor.cf_net_extension;

import java.util.Set;

public interface HostResolver2 {
    /**
     * Resolves a host and port into an untyped set.
     */
    Set resolve(String host, int port);
}
