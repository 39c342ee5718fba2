// Stand-in for the Flutter engine's injector and its asset loader.
package io.flutter

import io.flutter.embedding.engine.loader.FlutterLoader

class FlutterInjector private constructor(private val loader: FlutterLoader) {
    fun flutterLoader(): FlutterLoader = loader

    companion object {
        private val instance = FlutterInjector(FlutterLoader())

        @JvmStatic
        fun instance(): FlutterInjector = instance
    }
}
