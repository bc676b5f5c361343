package com.dorrevio.awa2

// A text the overlay shows once the bar reaches percent.
class PatcherMilestone(val percent: Int, val text: String)
