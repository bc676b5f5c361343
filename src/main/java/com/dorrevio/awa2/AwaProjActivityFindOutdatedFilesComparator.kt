package com.dorrevio.awa2

// Orders patch files by size, largest first.
class AwaProjActivityFindOutdatedFilesComparator : java.util.Comparator<AwaProjActivity.PatchFile> {
    /**
     * The arguments are swapped to reverse the order, e.g. sizes 5, 20, 1 sort as 20, 5, 1.
     */
    override fun compare(a: AwaProjActivity.PatchFile, b: AwaProjActivity.PatchFile): Int = compareValues(b.size, a.size)
}
