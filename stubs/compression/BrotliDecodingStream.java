// Stand-in for the Brotli decoding stream that WebViewImageCache names; it hands on to
// org.brotli:dec's decoder.
package compression;

import java.io.IOException;
import java.io.InputStream;
import org.brotli.dec.BrotliInputStream;

public class BrotliDecodingStream extends BrotliInputStream {
  public BrotliDecodingStream(InputStream source) throws IOException {
    super(source);
  }
}
