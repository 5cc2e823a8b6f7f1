/*
 * Sorts map items oldest first by parsing each item's createDate with the shared input format and
 * comparing the resulting Date values.
 */
package fr.elnobex.naturapass.fragments

import android.util.Log
import fr.elnobex.naturapass.bean.MapItem
import fr.elnobex.naturapass.common.DateUtils
import java.util.Comparator
import java.util.Date

class CompareObjects : Comparator<MapItem> {

    // Override the compare() method
    override fun compare(a: MapItem, b: MapItem): Int {
        val dateA: Date = DateUtils.sdf_input.parse(a.createDate)
        val dateB: Date = DateUtils.sdf_input.parse(b.createDate)
        Log.d("Compare a",a.createDate)
        Log.d("Compare b",b.createDate)
        // Example: if a parses later than b the result is 1, so a sorts after b; equal instants
        // give 0 and keep their order under a stable sort.
        if (dateA.after(dateB)) {
            Log.d("Compare"," a after b")
            return 1
        } else if (dateA.before(dateB)) {
            Log.d("Compare"," a before b")
            return -1
        } else {
            return 0
        }
    }
}
