/*
 * Holds the auto-discovery scan settings as an immutable record and maps them to and from the JSON
 * kept under KEY. The compact constructor checks the speed and the numeric ranges, forces version
 * 2 and copies the target list, so every instance obeys these rules. parse reads the JSON
 * strictly: unknown fields are rejected, missing fields get defaults, and targets are validated
 * through DiscoveryTargets. The speed presets give the worker count, the wait and the single-host
 * mode. Store with SettingsStore persists the JSON, restoring the old value if a save fails.
 * networks lists the local IPv4 interface networks, with the default-route interface first.
 */
package com.beldelia.server.autodiscovery;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.beldelia.server.Data;
import com.beldelia.server.Settings;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * customWorkers, customWaitMs and customSingleHost take effect only when speed is "custom", but
 * they are range-checked for every speed.
 */
public record DiscoveryConfig(
        int version,
        boolean enabled,
        List<String> targets,
        String speed,
        int timeoutMs,
        boolean scanUnresponsive,
        boolean scanNonstandard,
        int customWorkers,
        int customWaitMs,
        boolean customSingleHost)
{
    /**
     * Settings key under which SettingsStore reads and writes the JSON.
     */
    public static final String KEY = "autodiscovery.config";

    public static final ObjectMapper JSON = new ObjectMapper();
    public static final int MAX_HOSTS = 65_536;
    public static final int MAX_WORKERS = 100;
    public static final int DEFAULT_CUSTOM_WORKERS = 20;

    public DiscoveryConfig
    {
        // The version argument is overwritten, so an instance built from version 1 data still
        // reports 2.
        version = 2;
        // List.copyOf gives an unmodifiable copy and throws NullPointerException for a null list
        // or a null element.
        targets = List.copyOf(targets);
        if(!Set.of("gentlest", "gentle", "moderate", "custom").contains(speed))
            throw new IllegalArgumentException("Invalid scan speed");

        if(timeoutMs < 250 || timeoutMs > 10_000)
            throw new IllegalArgumentException("Timeout must be between 250 and 10000 ms");

        // Because the check runs for every speed, the shorter constructors must supply a valid
        // default.
        if(customWorkers < 1 || customWorkers > MAX_WORKERS)
            throw new IllegalArgumentException("Custom workers must be between 1 and " + MAX_WORKERS);
        if(customWaitMs < 0 || customWaitMs > 5_000)
            throw new IllegalArgumentException("Wait time must be between 0 and 5000 ms");
    }

    public DiscoveryConfig(int version, boolean enabled, List<String> targets, String speed, int timeoutMs, boolean scanUnresponsive,
            boolean scanNonstandard)
    {
        // Fills customWorkers with 20; the next constructor then adds customWaitMs 500 and
        // customSingleHost false.
        this(version, enabled, targets, speed, timeoutMs, scanUnresponsive, scanNonstandard, DEFAULT_CUSTOM_WORKERS);
    }

    public DiscoveryConfig(int version, boolean enabled, List<String> targets, String speed, int timeoutMs, boolean scanUnresponsive,
            boolean scanNonstandard, int customWorkers)
    {
        this(version, enabled, targets, speed, timeoutMs, scanUnresponsive, scanNonstandard, customWorkers, 500, false);
    }

    public static DiscoveryConfig defaults()
    {
        // Disabled, with no targets, the gentlest speed and a 2000 ms timeout.
        return new DiscoveryConfig(2, false, List.of(), "gentlest", 2_000, false, false);
    }

    /**
     * The constructor admits only the four listed speeds, so the default arm is never reached; for
     * example, "gentle" gives 5 workers.
     */
    public int workers()
    {
        return switch(speed)
        {
            case "gentlest" -> 1;
            case "gentle" -> 5;
            case "moderate" -> 20;
            case "custom" -> customWorkers;
            default -> 1;
        };
    }

    /**
     * Paired with workers(): "gentlest" means 1 worker and 2000 ms, while "moderate" means 20
     * workers and no wait.
     */
    public int waitMs()
    {
        return switch(speed)
        {
            case "gentlest" -> 2_000;
            case "gentle" -> 500;
            case "moderate" -> 0;
            case "custom" -> customWaitMs;
            default -> 2_000;
        };
    }

    public boolean singleHost()
    {
        // For preset speeds the result is true for "gentlest" and "gentle" and false for
        // "moderate"; only "custom" uses the stored flag.
        return speed.equals("custom") ? customSingleHost : !speed.equals("moderate");
    }

    public int metadataTimeoutMs()
    {
        // A 2000 ms timeout gives 5000 and a 4000 ms timeout gives 8000; the upper timeout bound
        // of 10000 gives 20000, well within int range.
        return Math.max(5_000, timeoutMs * 2);
    }

    /**
     * Both copy methods go through the canonical constructor, so the new value is validated again
     * and an invalid speed throws.
     */
    public DiscoveryConfig withSpeed(String newSpeed)
    {
        return new DiscoveryConfig(version, enabled, targets, newSpeed, timeoutMs, scanUnresponsive, scanNonstandard,
                customWorkers, customWaitMs, customSingleHost);
    }

    public DiscoveryConfig withEnabled(boolean newEnabled)
    {
        return new DiscoveryConfig(version, newEnabled, targets, speed, timeoutMs, scanUnresponsive, scanNonstandard,
                customWorkers, customWaitMs, customSingleHost);
    }

    /**
     * Compares only what is scanned: the targets, in order, and the two scan flags. Speed,
     * timeout, enabled and the worker settings are ignored.
     */
    public boolean sameScope(DiscoveryConfig other)
    {
        return targets.equals(other.targets) && scanUnresponsive == other.scanUnresponsive
                && scanNonstandard == other.scanNonstandard;
    }

    public static DiscoveryConfig parse(String value) throws Exception
    {
        // A missing or blank stored value yields the defaults rather than an error.
        if(value == null || value.isBlank())
            return defaults();
        // The length is checked in characters before any JSON parsing is done.
        if(value.length() > 65_536)
            throw new IllegalArgumentException("Discovery settings are too large");

        JsonNode node = JSON.readTree(value);
        if(node == null || !node.isObject())
            throw new IllegalArgumentException("Expected discovery settings");

        Set<String> fields = Set.of(
                "version", "enabled", "targets", "speed", "timeoutMs", "scanUnresponsive", "scanNonstandard",
                "customWorkers", "customWaitMs", "customSingleHost");

        // Any field outside the known set, including a misspelled one, makes the whole document
        // fail.
        node.fieldNames().forEachRemaining(name ->
        {
            if(!fields.contains(name))
                throw new IllegalArgumentException("Unknown discovery setting: " + name);
        });

        int parsedVersion = integer(node, "version", 2);
        int parsedTimeout = integer(node, "timeoutMs", 2_000);
        // Both versions 1 and 2 are accepted on input, but the result is always built as version
        // 2.
        if(parsedVersion != 1 && parsedVersion != 2)
            throw new IllegalArgumentException("Unsupported discovery settings version");
        if(parsedTimeout < 250 || parsedTimeout > 10_000)
            throw new IllegalArgumentException("Timeout must be between 250 and 10000 ms");

        // A missing speed becomes "gentlest"; a non-text value such as 5 is read as its text and
        // then fails the set check.
        String parsedSpeed = node.path("speed").asText("gentlest");
        if(!Set.of("gentlest", "gentle", "moderate", "custom").contains(parsedSpeed))
            throw new IllegalArgumentException("Invalid scan speed");

        // A version 1 document without customWorkers gets 4 workers, while a version 2 document
        // gets 20.
        int customDefault = parsedVersion == 1 ? 4 : DEFAULT_CUSTOM_WORKERS;
        int parsedCustomWorkers = integer(node, "customWorkers", customDefault);
        List<String> parsedTargets = new ArrayList<>();
        if(node.has("targets"))
        {
            // The targets value must be an array of at most 256 items, counted before blank items
            // are dropped.
            if(!node.get("targets").isArray() || node.get("targets").size() > 256)
                throw new IllegalArgumentException("Enter up to 256 target ranges");
            for(JsonNode item : node.get("targets"))
            {
                if(!item.isTextual())
                    throw new IllegalArgumentException("Targets must be IPv4 addresses, CIDRs or ranges");
                // Each item is trimmed, and blank items are skipped rather than rejected.
                String target = item.asText().trim();
                if(!target.isEmpty())
                    parsedTargets.add(target);
            }
        }

        // Called only for validation and its result is unused; anything it throws propagates to
        // the caller of parse.
        DiscoveryTargets.parse(parsedTargets);

        // The remaining ranges, for customWorkers and customWaitMs, are enforced by the compact
        // constructor.
        return new DiscoveryConfig(
                2,
                bool(node, "enabled"),
                parsedTargets,
                parsedSpeed,
                parsedTimeout,
                bool(node, "scanUnresponsive"),
                bool(node, "scanNonstandard"),
                parsedCustomWorkers,
                integer(node, "customWaitMs", 500),
                bool(node, "customSingleHost"));
    }

    /**
     * A missing field gives the default. A present value must be an integer that fits in an int,
     * so 2.5, 3000000000 or an explicit JSON null is rejected.
     */
    private static int integer(JsonNode node, String field, int defaultValue)
    {
        if(!node.has(field))
            return defaultValue;
        if(!node.get(field).isIntegralNumber() || !node.get(field).canConvertToInt())
            throw new IllegalArgumentException("Invalid " + field);
        return node.get(field).intValue();
    }

    /**
     * A missing field gives false; a present value must be a JSON boolean, so the string "true" is
     * rejected.
     */
    private static boolean bool(JsonNode node, String field)
    {
        if(!node.has(field))
            return false;
        if(!node.get(field).isBoolean())
            throw new IllegalArgumentException("Invalid " + field);
        return node.get(field).booleanValue();
    }

    /**
     * Separates where the settings JSON is kept from the parsing logic.
     */
    public interface Store
    {
        String read();

        void write(String json) throws Exception;
    }

    public static final class SettingsStore implements Store
    {
        @Override
        public String read()
        {
            return Settings.get(KEY);
        }

        @Override
        public synchronized void write(String json) throws Exception
        {
            String previous = read();
            try
            {
                // A save result flagged as an error is turned into an exception so that it runs
                // the same restore path as a thrown failure.
                if(Settings.save(KEY, json).error)
                    throw new IllegalStateException("Could not save discovery settings to the database");
            }
            catch(Exception e)
            {
                // restore the previous value when saving fails
                Settings.set(0, KEY, previous);
                // The original exception is rethrown after the previous value has been restored.
                throw e;
            }
        }
    }

    public static List<Map<String, Object>> networks()
    {
        List<Map<String, Object>> result = new ArrayList<>();
        // Stays empty if the route lookup fails; then no interface address matches it and no entry
        // is marked preferred.
        String preferred = "";
        // the local address of the default outbound route marks the preferred interface
        try(var socket = new DatagramSocket())
        {
            // Connecting a UDP socket sends no packet; it only picks a route, so the socket's
            // local address shows the outbound interface.
            socket.connect(InetAddress.getByName(Data.routeHost), 53);
            preferred = socket.getLocalAddress().getHostAddress();
        }
        catch(Exception ignored)
        {
        }

        try
        {
            for(var interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();)
            {
                NetworkInterface nic = interfaces.nextElement();
                if(!nic.isUp() || nic.isLoopback())
                    continue;
                for(var addressInfo : nic.getInterfaceAddresses())
                {
                    // Skips IPv6 addresses and entries with a negative prefix length.
                    if(!(addressInfo.getAddress() instanceof Inet4Address) || addressInfo.getNetworkPrefixLength() < 0)
                        continue;
                    String address = addressInfo.getAddress().getHostAddress();
                    short prefix = addressInfo.getNetworkPrefixLength();
                    long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
                    String cidr = DiscoveryTargets.ip(DiscoveryTargets.number(address) & mask) + "/" + prefix;
                    result.add(Map.of("interfaceName", nic.getDisplayName(), "address", address, "cidr", cidr,
                            "preferred", address.equals(preferred)));
                }
            }
        }
        catch(Exception ignored)
        {
        }
        // The key is the negated preferred flag, and false sorts before true, so preferred entries
        // come first; List.sort is stable, so the rest keep their order.
        result.sort(Comparator.comparing(item -> !Boolean.TRUE.equals(item.get("preferred"))));
        return result;
    }
}
