package app.util

/** The callback a processor reports through; it wraps the processor. */
class ProcessorCallback(val processor: IntentProcessorImpl)
