// Replacement for an R8-merged helper: builds a list, and gives a work spec's map key.
package com.google.android.gms.internal.play_billing

import builders.ListBuilder
import workmodel.WorkDefinition

object q0_2 {
    /** Freezes the builder into a read-only list. */
    @JvmStatic
    fun e(builder: ListBuilder): List<Any?> = builder.items.toList()

    /** The key that work specs and their jobs are stored under. */
    @JvmStatic
    fun s(spec: WorkDefinition): String = spec.id
}
