/*
 * Pins the url rules of Media on fixed addresses. A resized copy goes through the rs host, naming
 * the box and then the image url with "o" put before its host. The API host takes the number of an
 * "s" browse host, else "api." plus the bare host name.
 */
package com.bellazo.api.service.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MediaUrlTest {

	@Test
	public void dynamicUrlResizesThroughTheOriginHost() {
		Media media = new Media();
		media.setUrl("http://i12.bellazo.com/albums/a/b.jpg");
		assertEquals("http://rs.bellazo.com/320x/a2j/http://oi12.bellazo.com/albums/a/b.jpg",
				media.getOptimalUrl(320, 200));
		media.setUrl("http://img7.bellazo.com/c.jpg");
		assertEquals("http://rs.bellazo.com/x50/a2j/http://oimg7.bellazo.com/c.jpg", media.getDynamicUrl(0, 50));
	}

	@Test
	public void apiSubdomainFollowsTheBrowseUrlSilo() {
		Media siloed = new Media();
		siloed.setBrowseUrl("http://s123.bellazo.com/albums/x");
		assertEquals("api123.bellazo.com", siloed.getApiSubdomain());
		Media plain = new Media();
		plain.setBrowseUrl("http://localhost:8080/x");
		assertEquals("api.localhost", plain.getApiSubdomain());
	}
}
