/**
 * Escapes a value for a URL query: letters, digits and the unreserved marks stay,
 * every other byte of the phone's own encoding becomes %XX.
 */
public final class UrlEncoder {

	private static final String UNRESERVED = "-_.!~*'()";
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static String encode(String s) {
		byte[] bytes = s.getBytes();
		StringBuffer out = new StringBuffer(bytes.length);
		for(int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			if((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
					|| UNRESERVED.indexOf(b) != -1) {
				out.append((char)b);
			} else {
				out.append('%').append(HEX[b >> 4]).append(HEX[b & 0xf]);
			}
		}
		return out.toString();
	}
}
