// Replacement for a work-scheduling library's work spec.
package workmodel

import workcore.WorkConstraints

class WorkDefinition(val id: String, val constraints: WorkConstraints = WorkConstraints.NONE)
