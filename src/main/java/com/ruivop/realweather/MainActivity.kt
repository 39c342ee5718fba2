/*
 * Launches the app as a plain Flutter activity.
 */
package com.ruivop.realweather

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity()
