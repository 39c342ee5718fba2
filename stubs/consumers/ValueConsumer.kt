// Replacement for a consumer interface, handed on to java.util.function.Consumer.
package consumers

typealias ValueConsumer<T> = java.util.function.Consumer<T>
