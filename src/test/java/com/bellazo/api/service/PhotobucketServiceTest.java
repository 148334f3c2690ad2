/*
 * Each test logs in with DirectLoginStrategy against the API server started once for the class,
 * then reuses the returned User, whose OAuth token the later calls carry. The cases pin down how
 * the server's answers reach the client: a user-info call after login, the error kinds for a wrong
 * password, an unknown token and a duplicate album, and a three-chunk upload whose byte count must
 * match.
 */
package com.bellazo.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bellazo.api.core.SeekableFileInputStream;
import com.bellazo.api.service.exception.APIException;
import com.bellazo.api.service.exception.AlbumExistsException;
import com.bellazo.api.service.exception.AuthenticationException;
import com.bellazo.api.service.model.Album;
import com.bellazo.api.service.model.Media;
import com.bellazo.api.service.model.User;
import com.bellazo.api.task.AlbumChunkedUploadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.ApiServer;

/**
 * API calls made the way the app makes them: strategies run by a PhotobucketService with the
 * app's consumer key, against the stand-in API server (stubs/host).
 */
public class PhotobucketServiceTest {

	/**
	 * Api.auth answers 401 with code 7 when oauth_consumer_key differs from the server's
	 * consumer.key setting, so this key has to equal that setting.
	 */
	private static final String KEY = "snapbucket-local-key";
	private static final String SECRET = "snapbucket-local-secret";

	@BeforeClass
	public static void startServer() throws IOException {
		ApiServer.start();
	}

	@AfterClass
	public static void stopServer() {
		ApiServer.stop();
	}

	private static PhotobucketService service() {
		return new PhotobucketService(KEY, SECRET, "api.bellazo.com");
	}

	private static User login(String username, String password) throws APIException {
		User user = new User();
		user.setUsername(username);
		user.setPassword(password);
		DirectLoginStrategy login = new DirectLoginStrategy(user);
		service().execute(login);
		return login.getUser();
	}

	@Test
	public void directLoginThenSecureCallWithTheReturnedToken() throws APIException {
		User user = login("snapper", "snapper-pass");
		assertNotNull(user.getOauthToken());
		assertNotNull(user.getSubdomain());
		String token = user.getOauthToken();

		UserInfoStrategy info = new UserInfoStrategy(user, user);
		service().execute(info);

		assertEquals("snapper", info.getUserInfo().getUsername());
		assertNotNull(info.getUserInfo().getAlbumUrl());
		// the user info leaves the login of the user it fills in place
		assertEquals(token, info.getUserInfo().getOauthToken());
	}

	@Test
	public void wrongPasswordFailsTheLogin() {
		try {
			login("snapper", "not-the-password");
			fail("login with a wrong password succeeded");
		} catch (APIException e) {
			// Api.login answers a wrong password with status 401 and code 10. Only code 7, a bad
			// token or signature, is expected to become AuthenticationException.
			assertFalse(e instanceof AuthenticationException);
			assertEquals(401, e.getHttpResponseCode());
			assertTrue(e.getResponseCode() != 0);
		}
	}

	@Test
	public void badTokenGivesAuthenticationException() throws APIException {
		User user = login("snapper", "snapper-pass");
		// Api.auth finds no access token under this value and fails with 401 and code 7 before any
		// signature check.
		user.setOauthToken("no-such-token");
		try {
			service().execute(new UserInfoStrategy(user, user));
			fail("call with an unknown token succeeded");
		} catch (AuthenticationException e) {
			assertEquals(401, e.getHttpResponseCode());
		}
	}

	@Test
	public void creatingAnExistingAlbumGivesAlbumExistsException() throws APIException {
		User user = login("snapper", "snapper-pass");
		AlbumCreateStrategy create = new AlbumCreateStrategy(user, Album.ROOT_ALBUM, "Trips");
		service().execute(create);
		// The root album's path is empty, so the server builds the new path as "" + "/" + "Trips".
		assertEquals("/Trips", create.getAlbum().getPath());
		try {
			// Album keys are the lower-cased owner plus the lower-cased path, so this repeat
			// collides. The server answers 409 with code 116 and a suggested name such as Trips1,
			// the first free numbered variant.
			service().execute(new AlbumCreateStrategy(user, Album.ROOT_ALBUM, "Trips"));
			fail("second album create succeeded");
		} catch (AlbumExistsException e) {
			assertEquals(116, e.getResponseCode());
		}
	}

	@Test
	public void chunkedUploadSendsTheWholeFile() throws Exception {
		User user = login("snapper", "snapper-pass");
		// over 100 KiB, so it goes in chunks of 100 KiB through one shared stream
		byte[] data = new byte[250000];
		new Random(1).nextBytes(data);
		File file = File.createTempFile("upload", ".jpg");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();

		Media media = new Media();
		media.setName(file.getName());
		media.setTitle("beach");
		media.setDescription("");
		Album album = new Album();
		album.setPath("/");
		AlbumChunkedUploadTask task = new AlbumChunkedUploadTask(user, album, media);
		task.setApiService(service());
		SeekableFileInputStream in = new SeekableFileInputStream(file);
		task.setInputStream(in);
		task.execute();
		in.close();

		// Api.upload accepts a chunked upload only when the stored bytes equal total_size. With
		// 100 KiB chunks, these 250000 bytes go as 102400 + 102400 + 45200.
		assertEquals(data.length, task.getBytesSent());
		assertEquals(100, task.getPercentComplete());
		assertEquals("beach", task.getMedia().getTitle());
		assertNotNull(task.getMedia().getBrowseUrl());
	}
}
