/*
 * dispatch passes each request and its result callback unchanged to typedCall.
 */
package app.core

class TypedRequestChannel<REQUEST, RESULT>(name: String, val typedCall: (REQUEST, (Result<RESULT>) -> Unit)-> Unit) {

    fun dispatch(request: REQUEST, cb: (Result<RESULT>) -> Unit) = typedCall(request, cb)
}
