/*
 * Keeps recent search query text for suggestions under the com.selrovio.evverex.ksearcher
 * authority.
 */
package com.selrovio.evverex_impl;

import android.content.SearchRecentSuggestionsProvider;

public class KukanSearchSuggestionProvider extends SearchRecentSuggestionsProvider {
	public KukanSearchSuggestionProvider() {
		setupSuggestions("com.selrovio.evverex.ksearcher", SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
	}
}
