/*
 * Holds a coroutine scope whose jobs are cancelled together, either by close() or automatically on
 * a chosen lifecycle event. The lifecycle constructors register a one-shot observer that closes
 * the scope and then unregisters itself. launch() wraps a block with optional start, error and
 * finally callbacks.
 */
package com.vallerex.extentions

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.Closeable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 可控制生命周期的scope
 */
class RxLifeScope() : Closeable {
    /**
     * SupervisorJob stops one failing child from cancelling its siblings, while cancelling the
     * scope cancels them all.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    constructor(owner: LifecycleOwner, lifeEvent: Lifecycle.Event = Lifecycle.Event.ON_DESTROY) : this(owner.lifecycle, lifeEvent)

    constructor(lifecycle: Lifecycle, lifeEvent: Lifecycle.Event = Lifecycle.Event.ON_DESTROY) : this() {
        lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                // Only the configured event closes the scope; with the ON_DESTROY default, ON_STOP
                // is ignored.
                if (lifeEvent == event) {
                    close()
                    lifecycle.removeObserver(this)
                }
            }
        })
    }

    fun launch(
        block: suspend CoroutineScope.() -> Unit,
        onError: ((Throwable) -> Unit)? = null,
        onStart: (() -> Unit)? = null,
        onFinally: (() -> Unit)? = null,
        context: CoroutineContext = Dispatchers.Main,
        start: CoroutineStart = CoroutineStart.DEFAULT
    ): Job {
        return scope.launch(context, start) {
            try {
                onStart?.invoke()
                block()
            } catch (e: Throwable) {
                if (onError != null) {
                    onError(e)
                } else {
                    e.printStackTrace()
                }
            } finally {
                onFinally?.invoke()
            }
        }
    }

    /** The form with the block as the only, trailing lambda: `launch { ... }`. */
    fun launch(block: suspend CoroutineScope.() -> Unit): Job = launch(block, null)

    override fun close() {
        scope.cancel()
    }
}
