/*
 * Turns any throwable into an empty-string callback, ignoring the exception itself.
 */
package app.card.reader

class ExceptionCallbackLambda(private val callback: (Any?) -> Unit) : Function1<Throwable, Unit> {
    override fun invoke(ex: Throwable) {
        callback.invoke("")
    }
}
