// Replacement for a component-registration library's component, dependency and builder.
package components

/** A component: the interface it provides, what it needs, its type (1 = into a set, 0 = value) and its factory. */
class ComponentSpec(val anInterface: Class<*>, val dependencies: List<ComponentDependency>, val type: Int, val factory: ComponentFactory) {
    class Builder(private val anInterface: Class<*>) {
        var type = 0
        var factory: ComponentFactory? = null
        private val dependencies = ArrayList<ComponentDependency>()

        /**
         * No check here, unlike Firebase, which throws IllegalArgumentException when a component
         * depends on an interface it provides.
         */
        fun add(dependency: ComponentDependency): Builder = apply { dependencies.add(dependency) }

        fun build(): ComponentSpec = ComponentSpec(anInterface, dependencies.toList(), type, checkNotNull(factory) { "Missing required property: factory." })
    }

    companion object {
        @JvmStatic
        fun builder(anInterface: Class<*>): Builder = Builder(anInterface)
    }
}

/** A required dependency on [anInterface]. */
data class ComponentDependency(val anInterface: Class<*>) {
    companion object {
        @JvmStatic
        fun required(anInterface: Class<*>): ComponentDependency = ComponentDependency(anInterface)
    }
}

fun interface ComponentFactory {
    fun create(container: ComponentContainer): Any?
}

/** Gives the instances of the interfaces a component depends on. */
fun interface ComponentContainer {
    fun get(anInterface: Class<*>): Any?
}
