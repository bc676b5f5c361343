package com.dorrevio.awa2

// Orders patch files by size, largest first.
class AwaProjActivityFindOutdatedFilesV2NeededComparator : java.util.Comparator<AwaProjActivity.PatchFile> {
    /**
     * Comparing b before a gives descending order; equal sizes compare as 0.
     */
    override fun compare(a: AwaProjActivity.PatchFile, b: AwaProjActivity.PatchFile): Int = compareValues(b.size, a.size)
}
