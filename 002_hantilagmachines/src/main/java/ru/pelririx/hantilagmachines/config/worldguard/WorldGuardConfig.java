/*
 * Holds WorldGuard region rules, each with a region name, a set of worlds and a set of check
 * names. Every string is trimmed and lower-cased with Locale.ROOT, so matching is
 * case-insensitive.
 */
package ru.pelririx.hantilagmachines.config.worldguard;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class WorldGuardConfig {
	
	public boolean enable;
	public final List<RegionRule> regions = new ArrayList<>();
	
	/**
	 * Empties the rule list but leaves enable as it was.
	 */
	public void clear() {
		regions.clear();
	}
	
	/**
	 * Both lists must be non-null. Repeated names collapse inside the sets, but calling this twice
	 * with the same region adds two separate rules.
	 */
	public void add(String region, List<String> worlds, List<String> checks) {
		regions.add(new RegionRule(normalize(region), normalizeSet(worlds), normalizeChecks(checks)));
	}
	
	private Set<String> normalizeSet(List<String> values) {
		Set<String> result = new HashSet<>();
		for (String value : values) {
			result.add(normalize(value));
		}
		return result;
	}
	
	private Set<String> normalizeChecks(List<String> values) {
		Set<String> result = normalizeSet(values);
		// Puts "*" next to "all" so both spellings are present; for example, [" ALL "] becomes
		// {"all", "*"}.
		if (result.contains("all")) {
			result.add("*");
		}
		return result;
	}
	
	private String normalize(String value) {
		// A null entry becomes the empty string instead of failing.
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}
	
	public static final class RegionRule {
		public final String region;
		public final Set<String> worlds;
		public final Set<String> checks;
		
		private RegionRule(String region, Set<String> worlds, Set<String> checks) {
			this.region = region;
			this.worlds = worlds;
			this.checks = checks;
		}
	}
}
