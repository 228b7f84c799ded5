/*
 * Checks the native Patcher against the bsdiff tool, which must be on the PATH. bsdiff makes a
 * patch from two generated files, and Patcher.patch must then rebuild the new file byte for byte
 * and return true when the MD5 matches. It must return false for a wrong MD5, and also for an
 * input that is not a patch, where it must leave no output file.
 */
package com.nearme.gamecenter.diffpatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PatcherTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void patchRebuildsTheNewFileAndChecksItsMd5() throws Exception {
		byte[] old = new byte[100000];
		// Fixed seeds make the data, and so the patch, the same on every run.
		new Random(1).nextBytes(old);
		// the new file: most of the old one, moved and changed here and there, between new bytes
		byte[] newer = new byte[120000];
		new Random(2).nextBytes(newer);
		System.arraycopy(old, 0, newer, 5000, 90000);
		// Increments the new file's bytes at 5000, 6000, up to 94000: 90 changed bytes inside the
		// copied block.
		for (int i = 0; i < 90000; i += 1000) {
			newer[5000 + i]++;
		}
		File oldFile = dir.newFile("old.apk");
		File newFile = dir.newFile("new.apk");
		File patch = new File(dir.getRoot(), "update.patch");
		Files.write(oldFile.toPath(), old);
		Files.write(newFile.toPath(), newer);
		Process bsdiff = new ProcessBuilder("bsdiff", oldFile.getPath(), newFile.getPath(), patch.getPath())
				.inheritIO().start();
		assertEquals(0, bsdiff.waitFor());
		// Signum 1 keeps the digest positive, and %032x pads it to 32 digits, since BigInteger
		// drops leading zero digits.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(newer)));

		Patcher.loadLib("diffpatch");
		File rebuilt = new File(dir.getRoot(), "rebuilt.apk");
		// The upper-case digest is accepted.
		assertTrue(Patcher.patch(oldFile.getPath(), rebuilt.getPath(), patch.getPath(), md5.toUpperCase()));
		assertArrayEquals(newer, Files.readAllBytes(rebuilt.toPath()));
		// A valid patch with a wrong digest still gives false.
		assertFalse(Patcher.patch(oldFile.getPath(), new File(dir.getRoot(), "other.apk").getPath(),
				patch.getPath(), "0123456789abcdef0123456789abcdef"));
		// a patch that is not bsdiff's leaves no file, so no MD5 can match
		File none = new File(dir.getRoot(), "none.apk");
		assertFalse(Patcher.patch(oldFile.getPath(), none.getPath(), newFile.getPath(), md5));
		assertFalse(none.exists());
	}
}
