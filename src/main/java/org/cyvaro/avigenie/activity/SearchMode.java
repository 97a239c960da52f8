/*
 * Search source that the results screen reads to choose its title and whether to show attribution.
 */
package org.cyvaro.avigenie.activity;

enum SearchMode {
	PLACES,
	PLACESKW,
	ONBOARD;
}
