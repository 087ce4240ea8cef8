/*
 * Pins down NavigationPolicy's three decisions for the entry page and scope built in the field
 * below: which URLs count as in-app, which may be handed to another app, and which pages may pick
 * support media.
 */
package ar.com.brinotor.campanarios;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NavigationPolicyTest {
  private final NavigationPolicy policy = new NavigationPolicy("https://portal.example/acceso/", "/acceso");

  @Test public void inAppMeansTheEntrysSchemeHostAndPortUnderTheScope() {
    for (String url : new String[] {"https://portal.example/acceso", "https://PORTAL.example/acceso/campanas?x=1#y", "HTTPS://portal.example/acceso/"}) {
      assertTrue(url, policy.isInApp(url));
    }
    // These fall outside: relative URLs, another scheme or port, a host that only begins like the
    // entry's, a path that merely shares the scope's prefix (/accesos), and non-web schemes.
    for (String url : new String[] {null, "", "/acceso/campanas", "http://portal.example/acceso/", "https://portal.example:8443/acceso/",
        "https://portal.example.evil/acceso/", "https://portal.example/accesos", "https://portal.example/", "mailto:acceso@portal.example"}) {
      assertFalse(url, policy.isInApp(url));
    }
    // With scope / even the bare origin with no path counts as in-app.
    assertTrue(new NavigationPolicy("https://portal.example/acceso/", "/").isInApp("https://portal.example"));
  }

  @Test public void onlyMailPhoneAndHttpsLinksMayLeaveTheApp() {
    for (String url : new String[] {"mailto:campanas@example.org", "TEL:+541100000000", "https://other.example/"}) {
      assertTrue(url, policy.mayOpenExternally(url));
    }
    // Plain http is refused along with the script, intent, file, content and data schemes.
    for (String url : new String[] {null, "javascript:alert(1)", "intent://x#Intent;end", "file:///sdcard/a", "content://x/y",
        "data:text/html,hi", "http://other.example/"}) {
      assertFalse(url, policy.mayOpenExternally(url));
    }
  }

  @Test public void onlyInAppPagesMayChooseSupportMedia() {
    assertTrue(policy.mayChooseSupportMedia("https://portal.example/acceso/soporte"));
    assertFalse(policy.mayChooseSupportMedia("https://other.example/acceso/soporte"));
  }
}
