// Stand-in for the hardware token, which can't be had here: plays one token in one vpcd virtual
// reader of pcscd (port 35963 is "Virtual PCD 00 00", 35964 is "Virtual PCD 00 01").
// Start: java stubs/Token.java PORT ATR UID KEY ANSWER (hex; KEY "-" for no transport key)
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.HexFormat;

public class Token {

	public static void main(String[] args) throws Exception {
		HexFormat hex = HexFormat.of();
		byte[] atr = hex.parseHex(args[1]), uid = hex.parseHex(args[2]), answer = hex.parseHex(args[4]);
		byte[] key = args[3].equals("-") ? null : hex.parseHex(args[3]);
		int attempts = 3;
		boolean accepted = false;
		try (Socket socket = new Socket("localhost", Integer.parseInt(args[0]))) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			while (true) {
				// Each message is a 2-byte length, then that many bytes
				byte[] message = new byte[in.readUnsignedShort()];
				in.readFully(message);
				String reply;
				if (message.length == 1) {
					// Controls: 0 power off, 1 power on, 2 reset, 4 asks for the ATR
					if (message[0] != 4) {
						accepted = false;
						continue;
					}
					reply = hex.formatHex(atr);
				} else if (message[1] == 0x06) // GET UID
					reply = hex.formatHex(uid) + "9000";
				else if (message[1] == 0x20) { // transport key
					if (key == null)
						reply = "6985";
					else if (attempts == 0)
						reply = "6983";
					else if (Arrays.equals(Arrays.copyOfRange(message, 5, message.length), key)) {
						attempts = 3;
						accepted = true;
						reply = "9000";
					} else
						reply = "63C" + --attempts;
				} else if (message[1] == 0x0C) // integrity
					reply = accepted ? hex.formatHex(answer) + "9000" : "6982";
				else
					reply = "6D00";
				byte[] bytes = hex.parseHex(reply);
				out.writeShort(bytes.length);
				out.write(bytes);
				out.flush();
			}
		}
	}
}
