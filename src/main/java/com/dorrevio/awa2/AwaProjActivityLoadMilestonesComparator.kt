package com.dorrevio.awa2

// Orders milestones by ascending percent.
class AwaProjActivityLoadMilestonesComparator : java.util.Comparator<PatcherMilestone> {
    /**
     * Equal percents compare as 0, so the sort's stability decides their order.
     */
    override fun compare(a: PatcherMilestone, b: PatcherMilestone): Int = compareValues(a.percent, b.percent)
}
