package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.TestSupport.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Downloads and SMS through the running program (started headless from its start class), against
 * the stand-in server as HTTP proxy. FileConnection roots c/ and e/ live in a temporary folder
 * (MicroEmulator's file system extension); the SMS stand-in writes to a temporary outbox.
 */
public class DownloadsTest
{
	private static final String BIG = "http://site.example/files/big.bin";
	private static final String MISSING = "http://site.example/files/missing.bin";

	private static Path root;

	@BeforeClass
	public static void begin() throws Exception
	{
		ensure();
		root = Files.createTempDirectory("downloads-fs");
		Files.createDirectories(root.resolve("c"));
		Map<String, String> fs = new HashMap<String, String>();
		fs.put("fsRoot", root.toString() + "/");
		new org.microemu.cldc.file.FileSystem().registerImplementation(fs);

		startServer();
		skipIntro();
		startProgram(false);
	}

	/** A program started here is ended here (its state saved), as a user would leave it. */
	@AfterClass
	public static void end()
	{
		stop();
	}

	/** The file as the stand-in serves it, fetched past the program. */
	private static byte[] served(String url) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(
				new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port())));
		try (InputStream in = c.getInputStream())
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0;)
				out.write(b, 0, n);
			return out.toByteArray();
		}
	}

	@Test
	public void pausedDownloadContinuesWithARangeToTheWholeFile() throws Exception
	{
		byte[] whole = served(BIG);
		Files.write(root.resolve("c/big.bin"), Arrays.copyOf(whole, 100000));
		final DownloadTask task = new DownloadTask();
		task.fileName = "big.bin";
		task.fileUrl = BIG;
		task.localPath = "file:///c/";
		task.totalSize = whole.length;
		task.downloaded = 100000;
		task.state = 2; // paused after the first 100000 bytes

		app().showDownload(6, task);
		DownloadManagerPage page = (DownloadManagerPage) app().pageStack.getCurrentPage();
		ListView list = DownloadManagerPage.getTaskList();
		list.setSelected(list.items.indexOf(task));
		page.handleCommand(181, -1); // the menu's "continue"

		waitFor("the download to finish", () -> task.state == 3);
		assertEquals(whole.length, task.downloaded);
		assertArrayEquals(whole, Files.readAllBytes(root.resolve("c/big.bin")));
	}

	@Test
	public void failedDownloadIsRetriedThreeTimesThenShownFailedAndLogged() throws Exception
	{
		final DownloadTask task = new DownloadTask();
		task.fileName = "missing.bin";
		task.fileUrl = MISSING;
		task.localPath = "file:///c/";

		app().showDownload(6, task);

		waitFor("the download to fail", () -> task.state == 4);
		assertEquals(3, task.retries);
		assertTrue(BrowserController2.historyStack.contains("missing.bin=" + MISSING));
	}

	@Test
	public void smsGoesToTheOutboxAndBothOutcomesAreShown() throws Exception
	{
		Path outbox = root.resolve("outbox.txt");
		System.setProperty(org.microemu.cldc.sms.Connection.OUTBOX_PROPERTY, outbox.toString());
		final String sent = LocaleManager.translate("qtj_sms_sent_successed");
		final String failed = LocaleManager.translate("qtj_sms_sent_failed");

		app().pageStack.dialog = null;
		app().sendSmsAsync("5550100", "hello\nthere", app());
		waitFor("the sent message", () -> sent.equals(dialogText()));
		assertEquals("5550100\thello\\nthere\n", new String(Files.readAllBytes(outbox), StandardCharsets.UTF_8));

		app().pageStack.dialog = null;
		app().sendSmsAsync("", "no number", app());
		waitFor("the failure", () -> failed.equals(dialogText()));
		assertNotNull(app().pageStack.dialog);
		assertEquals(1, Files.readAllLines(outbox).size());
	}
}
