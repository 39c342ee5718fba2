// Replacement for a component library's library-version record.
package versions

data class LibraryVersion(val sdkName: String, val version: String)
