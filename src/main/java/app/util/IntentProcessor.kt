package app.util

/** Handles the intent the app was launched with. */
interface IntentProcessor
