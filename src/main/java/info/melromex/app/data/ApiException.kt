/*
 * Exception for failed API calls carrying a numeric status, optional code and details.
 */
package info.melromex.app.data

import java.io.IOException
import org.json.JSONObject

class ApiException(val status: Int, message: String, val code: String? = null, val details: JSONObject? = null) : IOException(message)
