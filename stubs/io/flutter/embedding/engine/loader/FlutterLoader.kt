// Stand-in for the Flutter engine's loader: Flutter's assets are packed under flutter_assets/.
package io.flutter.embedding.engine.loader

class FlutterLoader {
    fun getLookupKeyForAsset(asset: String): String = "flutter_assets/$asset"
}
