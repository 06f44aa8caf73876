import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlEncoderTest {

	@Test
	public void lettersDigitsAndMarksStayEverythingElseIsEscaped() {
		assertEquals("Username-12345%40snapvault.example", UrlEncoder.encode("Username-12345@snapvault.example"));
		assertEquals("azAZ09-_.!~*'()", UrlEncoder.encode("azAZ09-_.!~*'()"));
		assertEquals("a%20b%26c%3Dd%2Be%25f%2Fg%3Fh%23", UrlEncoder.encode("a b&c=d+e%f/g?h#"));
		// the bytes of the phone's encoding (the tests run with UTF-8)
		assertEquals("caf%C3%A9%0A", UrlEncoder.encode("caf\u00e9\n"));
	}
}
