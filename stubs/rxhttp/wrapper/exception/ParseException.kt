// Stand-in for RxHttp (rxhttp), which no registry here serves. It keeps only what this app calls;
// it is not the library.
package rxhttp.wrapper.exception

import java.io.IOException

/**
 * The answer could not be turned into the expected result: the envelope says it failed (its
 * message is this exception's message, null when it gave none), or the body is no such envelope.
 */
class ParseException(message: String?, cause: Throwable? = null) : IOException(message, cause)
