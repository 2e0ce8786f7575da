/*
 * Tests EsmartTokenGostChecker.main end to end against token processes attached to PC/SC readers.
 * Each test starts one or two tokens and waits until the matching reader sees a card. It then
 * feeds one input line to main and checks that the captured output contains the expected lines.
 * After each test, every token is stopped and both readers must go empty, so the next test starts
 * clean.
 */
package com.zenravel.utils;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.junit.After;
import org.junit.Test;

// Runs main against stand-in tokens (stubs/Token.java) in the vpcd readers of a running pcscd.
public class EsmartTokenGostCheckerTest {

	/**
	 * The token compares KEY with the bytes after the 5-byte command header, and returns ANSWER to
	 * an integrity command only once the key has been accepted.
	 */
	static final String ATR = "3B7E130000805C45534D415254474F53543130", KEY = "0011223344556677", ANSWER = "207775E0";
	final List<Process> tokens = new ArrayList<>();

	static CardTerminal reader(int number) throws Exception {
		return TerminalFactory.getDefault().terminals().getTerminal("Virtual PCD 00 0" + number);
	}

	void insert(int number, String atr, String key, String answer) throws Exception {
		// Token number n listens on port 35963 + n with UID 010203040506070n, so number 1 gets
		// port 35964 and UID 0102030405060701.
		tokens.add(new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Token.java",
			String.valueOf(35963 + number), atr, "010203040506070" + number, key, answer).inheritIO().start());
		assertTrue(reader(number).waitForCardPresent(30000));
	}

	static String run(String line) {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Main reads its input from System.in, and autoflush keeps every printed line in the
		// buffer.
		System.setIn(new ByteArrayInputStream((line + "\n").getBytes()));
		System.setOut(new PrintStream(buffer, true));
		try {
			EsmartTokenGostChecker.main(new String[0]);
		} finally {
			// Restored in finally, so later tests get the real streams even if main throws.
			System.setIn(in);
			System.setOut(out);
		}
		return buffer.toString();
	}

	static void assertPrints(String output, String... lines) {
		for (String line : lines)
			assertTrue(output, output.contains(line));
	}

	@After
	public void remove() throws Exception {
		for (Process token : tokens)
			token.destroy();
		for (int number = 0; number < 2; number++)
			assertTrue(reader(number).waitForCardAbsent(10000));
	}

	@Test
	public void findsTokenAndItsUid() throws Exception {
		insert(1, ATR, KEY, ANSWER);
		assertPrints(run(""), "Virtual PCD 00 00: No card present.",
			"Virtual PCD 00 01: ESMART Token GOST found. UID: 0102030405060701", "Nothing entered.");
	}

	@Test
	public void rightKeyThenIntegrityPassed() throws Exception {
		insert(0, ATR, KEY, ANSWER);
		assertPrints(run(KEY), "Transport key is accepted.", "INTEGRITY CHECKING PASSED.");
	}

	@Test
	public void unknownCardAndEmptyReaderGiveNoValidCard() throws Exception {
		insert(0, "3B00", KEY, ANSWER);
		assertPrints(run(KEY), "Virtual PCD 00 00: Unknown card.", "Virtual PCD 00 01: No card present.",
			"No valid card found.");
	}

	@Test
	public void wrongKeysCountDownToLocked() throws Exception {
		insert(0, ATR, KEY, ANSWER);
		// The token keeps its counter across runs, so three wrong keys take it from 3 to 0 and
		// even the right key is then refused.
		for (int left = 2; left >= 0; left--)
			assertPrints(run("FFFFFFFFFFFFFFFF"), "Invalid key. " + left + " attempts left.");
		assertPrints(run(KEY), "Key is locked.");
	}

	@Test
	public void tokenWithoutTransportKey() throws Exception {
		insert(0, ATR, "-", ANSWER);
		assertPrints(run(KEY), "No transport key found.");
	}

	@Test
	public void lastOfTwoTokensIsCheckedAndFails() throws Exception {
		insert(0, ATR, KEY, ANSWER);
		insert(1, "3B6E0000805C45534D415254474F53543130", KEY, "207775E1");
		assertPrints(run(KEY), "Working with Virtual PCD 00 01", "UID 0102030405060701",
			"INTEGRITY CHECKING NOT PASSED.");
	}
}
