/*
 * Tests AmazonS3Handler end to end against an S3Proxy server that fronts an in-memory jclouds blob
 * store, started once per class and stopped after the last test. The static m_blobStore is shared,
 * so tests can seed or inspect objects directly without going through the handler, while each test
 * builds a fresh handler aimed at the server's real port. The upload helper writes text to a
 * temporary file and sends it through the handler, so most tests also rely on uploadtoS3
 * succeeding. Objects stay in the shared bucket across tests, which is why each test uses its own
 * keys.
 */
package com.talvovik.AmazonS3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talvovik.BDRMySQL.MySQLWrapper;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each job of AmazonS3Handler against s3proxy, the in-process S3 stand-in, on a free port.
 */
public class AmazonS3HandlerTest
{
	private static final String BUCKET = "backups";
	private static BlobStore m_blobStore;
	private static S3Proxy m_s3Proxy;
	private AmazonS3Handler m_handler;

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@BeforeClass
	public static void startS3Proxy() throws Exception
	{
		// The transient provider keeps blobs in memory, and the bucket is created here because the
		// handler only works inside an existing one.
		m_blobStore = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
		m_blobStore.createContainerInLocation(null, BUCKET);
		// Port 0 lets the OS pick a free port, and these credentials must match the ones passed to
		// SetCredentials in setUp.
		m_s3Proxy = S3Proxy.builder().blobStore(m_blobStore).endpoint(URI.create("http://127.0.0.1:0"))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "local-access", "local-secret").build();
		m_s3Proxy.start();
		// Polls until the server reports STARTED, so that no test connects before it is listening.
		while (!"STARTED".equals(m_s3Proxy.getState()))
		{
			Thread.sleep(1);
		}
	}

	@AfterClass
	public static void stopS3Proxy() throws Exception
	{
		m_s3Proxy.stop();
	}

	@Before
	public void setUp()
	{
		m_handler = new AmazonS3Handler();
		m_handler.SetLoggerObject(Logger.getLogger(AmazonS3HandlerTest.class));
		// getPort gives the port actually bound, not the 0 that was requested.
		m_handler.SetCredentials("local-access", "local-secret", BUCKET, "127.0.0.1:" + m_s3Proxy.getPort(), 0, "us-east-1", false);
	}

	private void upload(String key, String text) throws Exception
	{
		File file = m_folder.newFile();
		Files.writeString(file.toPath(), text);
		assertTrue(m_handler.uploadtoS3(file.getPath(), key));
	}

	@Test
	public void uploadStoresTheFileUnderTheKey() throws Exception
	{
		upload("job/up.bin", "upload");
		assertEquals("upload", new String(m_blobStore.getBlob(BUCKET, "job/up.bin").getPayload().openStream().readAllBytes()));
		// A local file that does not exist makes uploadtoS3 return false instead of throwing.
		assertFalse(m_handler.uploadtoS3(m_folder.getRoot() + "/missing.bin", "job/missing.bin"));
	}

	@Test
	public void downloadWritesIntoNewFolders() throws Exception
	{
		upload("job/down.bin", "download");
		// The new/dir folders do not exist yet, so downloadFromS3 must create them.
		File target = new File(m_folder.getRoot(), "new/dir/down.bin");
		assertTrue(m_handler.downloadFromS3("job/down.bin", target.getPath()));
		assertEquals("download", Files.readString(target.toPath()));
		// A bare name has no parent folder, so this checks download into the working directory;
		// deleteOnExit removes the file when the JVM exits.
		File bare = new File("down.bin");
		bare.deleteOnExit();
		assertTrue(m_handler.downloadFromS3("job/down.bin", bare.getName()));
		// A key that is not in the bucket yields false.
		assertFalse(m_handler.downloadFromS3("job/none.bin", m_folder.getRoot() + "/none.bin"));
	}

	@Test
	public void isFileAvailTellsPresentFromMissing() throws Exception
	{
		upload("job/avail.bin", "avail");
		assertTrue(m_handler.isFileAvailinS3("job/avail.bin"));
		assertFalse(m_handler.isFileAvailinS3("job/none.bin"));
	}

	@Test
	public void deleteRemovesTheKey() throws Exception
	{
		upload("job/del.bin", "delete");
		assertTrue(m_handler.deleteFileinS3("job/del.bin"));
		assertFalse(m_blobStore.blobExists(BUCKET, "job/del.bin"));
	}

	@Test
	public void proxyDetailsRouteTheCallsThroughTheProxy() throws Exception
	{
		upload("job/proxy.bin", "proxy");
		MySQLWrapper.PartnerProxyDetails proxy = new MySQLWrapper().new PartnerProxyDetails();
		proxy.m_isProxyAvailable = true;
		proxy.m_proxyName = "127.0.0.1";
		// The socket is bound and then closed at once, leaving a port with no listener, so a call
		// routed through the proxy cannot connect and isFileAvailinS3 returns false even though
		// the key exists.
		try (ServerSocket closed = new ServerSocket(0))
		{
			proxy.m_proxyPort = closed.getLocalPort();
		}
		m_handler.SetProxyDetails(proxy);
		// Only isFileAvailinS3 is called: the jets3t calls would keep the proxy in its JVM-wide properties.
		assertFalse(m_handler.isFileAvailinS3("job/proxy.bin"));
	}

	@Test
	public void listingGroupsKeysByFolder() throws Exception
	{
		upload("full/1/a", "a");
		upload("full/2/b", "b");
		// The keys full/1/a and full/2/b come back as one common prefix per subfolder, each ending
		// with a slash, rather than as object keys.
		assertEquals(Arrays.asList("full/1/", "full/2/"), m_handler.GetFullBackupCountS3("full").getCommonPrefixes());
	}
}
