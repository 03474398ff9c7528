/*
 * Turns discovery targets, written as single IPv4 addresses, inclusive "a-b" ranges or CIDR
 * blocks, into unsigned 32-bit numbers held in longs, then sorts and merges them into disjoint
 * ranges under a 65,536-address cap. The built object is immutable: contains scans the merged
 * ranges, and iteration yields each address once, in ascending order, as dotted text via ip.
 */
package com.beldelia.server.autodiscovery;

import com.beldelia.server.Data;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/** Bounded parser for automatic-discovery IP targets. */
public final class DiscoveryTargets implements Iterable<String> {
  private record Range(long first, long last) {}

  /**
   * Sorted, with no two ranges overlapping or touching once parse has merged them.
   */
  private final List<Range> ranges;
  public final int count;

  private DiscoveryTargets(List<Range> ranges, int count) {
    this.ranges = List.copyOf(ranges);
    this.count = count;
  }

  public static DiscoveryTargets parse(List<String> targets) {
    List<Range> ranges = new ArrayList<>();
    for (String value : targets) {
      String target = value.trim();
      try {
        long first;
        long last;
        if (target.contains("/")) {
          String[] parts = target.split("/", -1);
          if (parts.length != 2 || !parts[1].matches("[0-9]{1,2}")) {
            throw new IllegalArgumentException();
          }
          int prefix = Integer.parseInt(parts[1]);
          if (prefix > 32) {
            throw new IllegalArgumentException();
          }
          long address = number(parts[0]);
          long mask = prefix == 0 ? 0 : (0xFFFF_FFFFL << (32 - prefix)) & 0xFFFF_FFFFL;
          first = address & mask;
          last = first | (~mask & 0xFFFF_FFFFL);
          // Below /31 the network and broadcast addresses are dropped, so that /24 scans .1 to
          // .254.
          if (prefix < 31) {
            first++;
            last--;
          }
        } else if (target.contains("-")) {
          String[] parts = target.split("-", -1);
          if (parts.length != 2) {
            throw new IllegalArgumentException();
          }
          first = number(parts[0].trim());
          last = number(parts[1].trim());
        } else {
          first = last = number(target);
        }
        if (first > last || first < 0x0100_0000L || last >= 0xE000_0000L
            || (!Data.discoveryLoopback && first <= 0x7FFF_FFFFL && last >= 0x7F00_0000L)) {
          throw new IllegalArgumentException();
        }
        ranges.add(new Range(first, last));
      } catch (RuntimeException e) {
        throw new IllegalArgumentException("Invalid unicast IPv4 target: " + target);
      }
    }
    ranges.sort(Comparator.comparingLong(Range::first));
    List<Range> merged = new ArrayList<>();
    for (Range range : ranges) {
      if (merged.isEmpty() || range.first > merged.get(merged.size() - 1).last + 1) {
        merged.add(range);
      } else {
        Range previous = merged.remove(merged.size() - 1);
        merged.add(new Range(previous.first, Math.max(previous.last, range.last)));
      }
    }
    long count = 0;
    for (Range range : merged) {
      count += range.last - range.first + 1;
      // Checked after each range, so the int cast below cannot overflow.
      if (count > 65_536) {
        throw new IllegalArgumentException("A scan may contain at most 65,536 unique IPv4 addresses");
      }
    }
    return new DiscoveryTargets(merged, (int) count);
  }

  public static long number(String address) {
    String[] octets = address.split("\\.", -1);
    if (octets.length != 4) {
      throw new IllegalArgumentException("Invalid IPv4 address");
    }
    long value = 0;
    for (String octet : octets) {
      // No leading zeros are allowed, so "01" is rejected.
      if (!octet.matches("0|[1-9][0-9]{0,2}")) {
        throw new IllegalArgumentException("Invalid IPv4 address");
      }
      int part = Integer.parseInt(octet);
      if (part > 255) {
        throw new IllegalArgumentException("Invalid IPv4 address");
      }
      value = (value << 8) | part;
    }
    return value;
  }

  public static String ip(long value) {
    return (value >>> 24 & 255) + "." + (value >>> 16 & 255) + "." + (value >>> 8 & 255) + "." + (value & 255);
  }

  public boolean contains(String address) {
    try {
      long value = number(address);
      for (Range range : ranges) {
        if (value >= range.first && value <= range.last) {
          return true;
        }
      }
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public Iterator<String> iterator() {
    return new Iterator<String>() {
      int index = 0;
      long cursor = ranges.isEmpty() ? 0 : ranges.get(0).first;

      @Override public boolean hasNext() { return index < ranges.size(); }
      @Override public String next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        String value = ip(cursor++);
        // Past a range's last address, the cursor jumps to the next range; after the final one,
        // hasNext turns false.
        if (cursor > ranges.get(index).last && ++index < ranges.size()) {
          cursor = ranges.get(index).first;
        }
        return value;
      }
    };
  }
}
