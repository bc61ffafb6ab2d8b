/*
 * Pins the output of both encoders: Base64 padding for inputs of one, two and three bytes, and the
 * escaping of form separators, a space and a two-byte UTF-8 character.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The encodings that the requests rest on: the Basic authorization header and the form bodies.
 */
public class EncodingTest {

    @Test
    public void base64PadsTheLastGroup() {
        assertEquals("YQ==", Base64.encode("a"));
        assertEquals("YWI=", Base64.encode("ab"));
        assertEquals("YWJj", Base64.encode("abc"));
    }

    @Test
    public void urlEncoderEscapesFormSeparatorsSpacesAndUtf8() {
        assertEquals("a%26b%3Dc+d_%C3%A9-.~", UrlEncoder.encode("a&b=c d_\u00e9-.~"));
    }
}
