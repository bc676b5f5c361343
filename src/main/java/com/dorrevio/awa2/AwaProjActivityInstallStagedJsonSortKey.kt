package com.dorrevio.awa2

// Sort key that places files under lib/json/ after all others.
internal object AwaProjActivityInstallStagedJsonSortKey : Function1<AwaProjActivity.PatchFile, Comparable<*>> {
    /**
     * Every other path maps to 0, so ties among them are left to any later key.
     */
    override fun invoke(p: AwaProjActivity.PatchFile): Comparable<*> = if (p.relPath.startsWith("lib/json/")) 1 else 0
}
