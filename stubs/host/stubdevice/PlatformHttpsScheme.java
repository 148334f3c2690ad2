/*
 * The platform's https scheme for Apache HttpClient under Robolectric. android-all keeps the
 * platform's own org.apache.http.conn.ssl.SSLSocketFactory, which Robolectric loads in place of
 * httpclient 4.5's; httpclient's default registry hands it to a constructor that needs its newer
 * socket factory interface, so every https call fails. This shadow of SchemeRegistryFactory
 * (registered in src/test/resources/robolectric.properties) registers the platform's factory
 * through the constructor made for it, as the platform's own HttpClient does.
 */
package stubdevice;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SchemeRegistryFactory.class)
@SuppressWarnings("deprecation")
public class PlatformHttpsScheme {

	@Implementation
	protected static SchemeRegistry createDefault() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", (SocketFactory) SSLSocketFactory.getSocketFactory(), 443));
		return registry;
	}
}
