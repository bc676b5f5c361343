/*
 * Filters the patch state keys that findOutdatedFilesV2 removes once the manifest no longer lists
 * them.
 */
package com.dorrevio.awa2

/**
 * A state key is stale when it is absent from listed; keys starting with "#" are never stale.
 */
internal class AwaProjActivityFindOutdatedFilesV2StaleKey(private val listed: HashSet<String>) : Function1<String, Boolean> {
    override fun invoke(k: String): Boolean = !k.startsWith("#") && k !in listed
}
