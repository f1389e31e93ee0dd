/*
 * Implements a no-argument function type that always returns one hard-coded version string.
 */
package expo.modules.plaidlinksdk

class PlaidSdkVersion: () -> String {
    override fun invoke(): String {
        return "13.3.0"
    }
}
