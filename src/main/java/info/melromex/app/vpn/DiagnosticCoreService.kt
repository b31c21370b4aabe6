/*
 * Subclasses NativeCoreService without adding or overriding any members.
 */
package info.melromex.app.vpn

class DiagnosticCoreService : NativeCoreService()
