/*
 * Declares four recovery states as plain constants, without data or transitions.
 */
package info.melromex.app.vpn

enum class NetworkRecovery { WAITING, RESTORING, READY, FAILED }
