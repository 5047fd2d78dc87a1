/*
 * Holds spoken messages in first-in, first-out order with millisecond timestamps from a monotonic
 * clock. isEmpty first drops stale numeric messages from the head without calling their
 * onComplete. For example, "3" queued at 0 and checked at 1600 is dropped.
 */
package com.alnonor.exercises

internal class SpeechQueue(
    private val now: () -> Long = { System.nanoTime() / 1_000_000L }
) {
    data class Entry(
        val message: String,
        val queuedAt: Long,
        val onComplete: (Boolean) -> Unit
    )

    private val messages = ArrayDeque<Entry>()

    fun add(message: String, onComplete: (Boolean) -> Unit = {}) {
        messages.addLast(Entry(message, now(), onComplete))
    }

    fun isEmpty(): Boolean {
        // Pruning stops at the first message that is non-numeric or recent, so stale numbers
        // behind it stay queued.
        while (
            messages.isNotEmpty() &&
            messages.first().message.toIntOrNull() != null &&
            now() - messages.first().queuedAt > 1_500L
        ) {
            messages.removeFirst()
        }
        return messages.isEmpty()
    }

    // Throws NoSuchElementException when the queue is empty, so call isEmpty first.
    fun removeFirst(): Entry = messages.removeFirst()

    fun clear() {
        messages.clear()
    }
}
