package top.brimetor.cf_net_extension;

import java.util.Set;

public interface DnsResolver {
    /**
     * Resolves a host and port into a set of IP addresses.
     */
    Set<String> resolve(String host, int port);
}
