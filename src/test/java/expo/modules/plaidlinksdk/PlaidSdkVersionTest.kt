/*
 * Checks that invoking a PlaidSdkVersion instance returns the version string it pins.
 */
package expo.modules.plaidlinksdk

import org.junit.Assert.assertEquals
import org.junit.Test

class PlaidSdkVersionTest {
  @Test
  fun reportsItsVersion() = assertEquals("13.3.0", PlaidSdkVersion()())
}
