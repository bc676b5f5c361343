package com.dorrevio.awa2

import java.io.File

// Orders (patch file, local file) pairs by patch file size, largest first.
class AwaProjActivityFindOutdatedFilesV2ToHashComparator : java.util.Comparator<Pair<AwaProjActivity.PatchFile, File>> {
    /**
     * Only the patch sizes are compared; the local File is ignored, and equal sizes tie.
     */
    override fun compare(a: Pair<AwaProjActivity.PatchFile, File>, b: Pair<AwaProjActivity.PatchFile, File>): Int = compareValues(b.first.size, a.first.size)
}
