/*
 * As an IOException, it is caught wherever I/O failures are caught.
 */
package info.melromex.app.data

import java.io.IOException

class DeviceLimitException : IOException("Лимит устройств исчерпан")
