/*
 * Gives the secondary install order: staged files sort by their relative path within each group.
 */
package com.dorrevio.awa2

/**
 * Used after AwaProjActivityInstallStagedJsonSortKey in installStaged's compareBy.
 */
internal object AwaProjActivityInstallStagedPathSortKey : Function1<AwaProjActivity.PatchFile, Comparable<*>> {
    /**
     * String ordering is case-sensitive, so "Z" sorts before "a".
     */
    override fun invoke(p: AwaProjActivity.PatchFile): Comparable<*> = p.relPath
}
