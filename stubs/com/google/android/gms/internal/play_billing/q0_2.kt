// Replacement for an R8-merged helper: gives a work spec's map key.
package com.google.android.gms.internal.play_billing

import workmodel.WorkDefinition

object q0_2 {
    /** The key that work specs and their jobs are stored under. */
    @JvmStatic
    fun s(spec: WorkDefinition): String = spec.id
}
