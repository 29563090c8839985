/*
 * Stand-in for Fabric Loader's Version: a semantic version ("1.21.11", "0.1.2-atlas", "0.141.3+1.21.11", "21").
 * Build metadata after '+' is ignored; a pre-release sorts before its release.
 */
package net.fabricmc.loader.api;

import java.util.Arrays;

public final class Version implements Comparable<Version> {
    final int[] numbers;
    final String preRelease;
    private final String text;

    private Version(int[] numbers, String preRelease, String text) { this.numbers = numbers; this.preRelease = preRelease; this.text = text; }

    public static Version parse(String text) {
        String core = text.split("\\+", 2)[0];
        String preRelease = core.contains("-") ? core.substring(core.indexOf('-') + 1) : null;
        if (preRelease != null) core = core.substring(0, core.indexOf('-'));
        // Throws IllegalArgumentException here, unlike Fabric Loader, whose parse declares the
        // checked VersionParsingException.
        if (!core.matches("[0-9]+(\\.[0-9]+)*")) throw new IllegalArgumentException("Not a semantic version: " + text);
        return new Version(Arrays.stream(core.split("\\.")).mapToInt(Integer::parseInt).toArray(), preRelease, text);
    }

    int number(int index) { return index < numbers.length ? numbers[index] : 0; }

    /** The first release past this one's component at POSITION: 1.21.11 gives 1.22 at 1 and 2 at 0. */
    public Version next(int position) {
        int[] next = Arrays.copyOf(numbers, position + 1);
        next[position]++;
        return new Version(next, null, Arrays.stream(next).mapToObj(Integer::toString).collect(java.util.stream.Collectors.joining(".")));
    }

    @Override public int compareTo(Version other) {
        for (int i = 0; i < Math.max(numbers.length, other.numbers.length); i++) {
            int order = Integer.compare(number(i), other.number(i));
            if (order != 0) return order;
        }
        if (preRelease == null || other.preRelease == null) return preRelease == null ? other.preRelease == null ? 0 : 1 : -1;
        // Compares whole pre-release strings by character here, unlike semantic versioning, which
        // compares dot-separated parts and numeric ones as numbers.
        return preRelease.compareTo(other.preRelease);
    }

    @Override public String toString() { return text; }
}
