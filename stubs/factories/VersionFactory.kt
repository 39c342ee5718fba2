// Replacement for a component library's factory that reads a library version from the Context.
package factories

import android.content.Context
import components.ComponentContainer
import components.ComponentFactory
import versions.LibraryVersion
import webview.VersionSource

class VersionFactory(private val name: String, private val source: VersionSource) : ComponentFactory {
    override fun create(container: ComponentContainer): Any? = LibraryVersion(name, source.extract(container.get(Context::class.java) as Context))
}
