/*
 * Stores search queries in a set, so a repeated query is kept once.
 */
package mobile9.adapter.model;

import java.util.HashSet;
import java.util.Set;

public class RecentSearches {

    public Set<String> queries = new HashSet<>();
}
