/*
 * Drives a FileClient in a temporary folder and reads its files back, checking the record framing
 * and the point at which rotation happens.
 */
package com.zoho.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Records go to name_wri; past the threshold that file is renamed name<millis> and a new
 * one takes the next records.
 */
public class FileClientTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void recordsAreAppendedAndTheFileRotates() throws Exception
	{
		String location = folder.getRoot().getPath() + File.separator;
		FileClient client = new FileClient("metrics", 1, location);
		client.initialize();
		client.send("a".getBytes());
		client.send("bc".getBytes());
		File writing = new File(location + "metrics_wri");
		// Each record is its byte length, '$' and then the bytes, so 1$a plus 2$bc gives 7
		// characters.
		assertEquals("1$a2$bc", new String(Files.readAllBytes(writing.toPath())));

		byte[] big = new byte[1024 * 1024];
		Arrays.fill(big, (byte) 'x');
		client.send(big);
		// The send that passes the threshold still lands in metrics_wri; rotation waits for the
		// next send.
		assertEquals(1, folder.getRoot().list().length);
		client.send("next".getBytes());

		assertEquals("4$next", new String(Files.readAllBytes(writing.toPath())));
		File[] rotated = folder.getRoot().listFiles((dir, name) -> name.matches("metrics\\d+"));
		assertEquals(1, rotated.length);
		String content = new String(Files.readAllBytes(rotated[0].toPath()));
		assertTrue(content.startsWith("1$a2$bc1048576$xxx"));
		// 7 for the first two records, plus 8 for the 1048576$ prefix, plus the payload.
		assertEquals(7 + 8 + big.length, content.length());
	}
}
