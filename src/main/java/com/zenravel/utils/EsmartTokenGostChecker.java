/*
 * Scans the listed card readers for a card whose ATR matches one of three known values and reads
 * its UID. It then asks for a transport key, presents it to the card and, if the card accepts it,
 * sends a fixed integrity command and compares the reply with an expected byte string. A first
 * pass chooses the terminal, and a second connection to it carries the key and integrity exchange.
 */
package com.zenravel.utils;

import java.util.List;
import java.util.Scanner;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

public class EsmartTokenGostChecker {
	
	public static void main(String[] args) {
		System.out.println ("The checker allows to verify integrity of CKZI ESMART Token GOST.");
		System.out.println ("You have to know the unique transport key which you can obtain by sending UID of CKZI to token-support@vendor.example" + "\n");
		TerminalFactory factory = TerminalFactory.getDefault();
		try {
			List<CardTerminal> terminals = factory.terminals().list();
			CardTerminal validTerminal = null;
			String validUID = null;
			CommandAPDU cmd = null;
			ResponseAPDU resp = null;
			// If several readers hold a matching card, the last one in list order wins, and
			// validUID comes from that same card.
			for (CardTerminal terminal : terminals) {
				System.out.print(terminal.getName() + ": ");
				Card card = null;
				try {
					// A failed connect leaves card null, which is reported as no card present.
					card = terminal.connect("*");
				} catch (CardException e) {
					// no card in this reader
				}
				if (card != null) {
					String atr = HexUtils.encodeHexString(card.getATR().getBytes());
					if (atr.equalsIgnoreCase("3B7E130000805C45534D415254474F53543130") ||
						atr.equalsIgnoreCase("3B6E0000805C45534D415254474F53543130") ||
						atr.equalsIgnoreCase("3B7C95000045534D415254474F53543130")) {
						validTerminal=terminal;
						CardChannel channel = card.getBasicChannel();
						// Get UID command
						cmd = new CommandAPDU(HexUtils.decodeHex("8006000008"));
						resp = channel.transmit(cmd);
						// The UID is taken from the response data without checking the status
						// word.
						validUID = HexUtils.encodeHexString(resp.getData());
						System.out.println("ESMART Token GOST found. UID: "+validUID);
					}
					else
						System.out.println("Unknown card.");
					// Disconnecting with reset ends this first session, so the key is later
					// presented on a fresh connection.
					card.disconnect(true);
				} else
					System.out.println("No card present.");
			}
			System.out.println("");
			if (validTerminal==null)
				System.out.println ("No valid card found.");
			else {
				System.out.println ("Working with " + validTerminal.getName());
				System.out.print ("Please provide transport key for UID "+validUID+": ");
				Scanner sc = new Scanner(System.in);
				String line = sc.nextLine();
				if (line.isEmpty())
					System.out.println ("Nothing entered.");
				else {
					// Lc is fixed at 08, so the typed line must be exactly 16 hex digits; it goes
					// to the card unchecked. Built before connecting, so a bad line leaves no connection open.
					cmd = new CommandAPDU(HexUtils.decodeHex("8020000008"+line));
					Card card = validTerminal.connect("*");
					CardChannel channel = card.getBasicChannel();
					System.out.println("Send > " + HexUtils.encodeHexString(cmd.getBytes()));
					resp = channel.transmit(cmd);
					System.out.println("Recv > " + HexUtils.encodeHexString(resp.getBytes()));
					// Status words other than 0x9000, these three and the 0x63 range print nothing
					// beyond the raw response.
					switch (resp.getSW()) {
						case 0x6700 : /** A wrong length */
							System.out.println ("Wrong key lenght.");
							break;
						case 0x6983 : /** Authentication method blocked */
							System.out.println ("Key is locked.");
							break;
						case 0x6985 : /** The conditions of use are not satisfied */
							System.out.println("No transport key found.");
							break;
					}
					// The retry count is the low nibble of SW2, so a reply ending 63C2 prints 2
					// attempts left.
					if (resp.getSW1() == 0x63) /** Warning condition */
						System.out.println ("Invalid key. "+(resp.getSW2()&0x0F) +" attempts left.");
					if (resp.getSW() == 0x9000) { /** The command has been executed successfully */
						System.out.println ("Transport key is accepted.");
						// Integrity checking command
						cmd = new CommandAPDU(HexUtils.decodeHex("800C02002053ED6D4E4C23B272F5AFE7FD0B75DC5BF88577B4E33E1C608A80E3382FC1C99B"));
						System.out.println("Send > " + HexUtils.encodeHexString(cmd.getBytes()));
						resp = channel.transmit(cmd);
						System.out.println("Recv > " + HexUtils.encodeHexString(resp.getBytes()));
						// The comparison covers the whole response, data plus status word, so any
						// other data or status fails the check.
						if (HexUtils.encodeHexString(resp.getBytes()).equalsIgnoreCase("207775E09000"))
							System.out.println("INTEGRITY CHECKING PASSED.");
						else
							System.out.println ("INTEGRITY CHECKING NOT PASSED. You must stop using this product!");
					}
					card.disconnect(true);
				}
			}
  		} catch (Exception e) {
			// Any exception, from listing readers to transmitting, is printed here, and the
			// closing message is still reached.
			e.printStackTrace();
		}
		
		System.out.println("End program. Thank you!");
	}
	
}
