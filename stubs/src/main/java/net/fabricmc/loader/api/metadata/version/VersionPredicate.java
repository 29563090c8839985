/*
 * Stand-in for Fabric Loader's VersionPredicate: "*", "=V", "V", ">=V", "<=V", ">V", "<V", "~V" (same minor),
 * "^V" (same major); terms separated by spaces must all hold.
 */
package net.fabricmc.loader.api.metadata.version;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.loader.api.Version;

public final class VersionPredicate implements Predicate<Version> {
    private final List<Predicate<Version>> terms;

    private VersionPredicate(List<Predicate<Version>> terms) { this.terms = terms; }

    public static VersionPredicate parse(String text) {
        List<Predicate<Version>> terms = new ArrayList<>();
        for (String term : text.trim().split("\\s+")) {
            if (term.equals("*")) { terms.add(version -> true); continue; }
            String operator = term.replaceFirst("^(>=|<=|>|<|=|~|\\^)?.*$", "$1");
            // Rejects wildcard parts such as 1.21.x with IllegalArgumentException, which Fabric
            // Loader's predicates accept as ranges.
            Version bound = Version.parse(term.substring(operator.length()));
            terms.add(switch (operator) {
                case ">=" -> version -> version.compareTo(bound) >= 0;
                case "<=" -> version -> version.compareTo(bound) <= 0;
                case ">" -> version -> version.compareTo(bound) > 0;
                case "<" -> version -> version.compareTo(bound) < 0;
                case "~" -> version -> version.compareTo(bound) >= 0 && version.compareTo(bound.next(1)) < 0;
                case "^" -> version -> version.compareTo(bound) >= 0 && version.compareTo(bound.next(0)) < 0;
                default -> version -> version.compareTo(bound) == 0;
            });
        }
        return new VersionPredicate(terms);
    }

    @Override public boolean test(Version version) { return terms.stream().allMatch(term -> term.test(version)); }
}
