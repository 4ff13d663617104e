// Stand-in for RxHttp (rxhttp), which no registry here serves. It keeps only what this app calls;
// it is not the library.
package rxhttp.wrapper.exception

import java.io.IOException

/** The server answered with a status outside 2xx. */
class HttpStatusCodeException(message: String?) : IOException(message)
