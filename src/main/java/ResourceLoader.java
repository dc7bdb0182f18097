import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the application's resources, which are packed with its classes.
 */
public final class ResourceLoader {
   /** The resource at the absolute path, e.g. "/pic/hero.sprite"; a missing one throws. */
   public static InputStream open(final String path) throws IOException {
      final InputStream stream = ResourceLoader.class.getResourceAsStream(path);
      if (stream == null) {
         throw new IOException(path);
      }

      return stream;
   }
}
