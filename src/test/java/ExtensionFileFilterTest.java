/*
 * Checks that the filter matches extensions in any case, including two-part ones such as fit.gz,
 * and that it passes any directory whatever its name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtensionFileFilterTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void acceptsSpectrogramsAndDirectories() throws Exception {
        ExtensionFileFilter filter = new ExtensionFileFilter();
        filter.addExtension("raw");
        filter.addExtension("fit");
        filter.addExtension("fit.gz");
        filter.addExtension("raw.gz");
        filter.setDescription("Radio Spectrograms");

        assertEquals("Radio Spectrograms", filter.getDescription());
        for (String name : new String[] { "a.raw", "B.FIT", "c.fit.gz", "d.raw.gz" })
            assertTrue(name, filter.accept(dir.newFile(name)));
        // The folder's name ends in ".d", so only the directory rule lets it pass.
        assertTrue(filter.accept(dir.newFolder("day.fit.d")));
        assertFalse(filter.accept(dir.newFile("notes.txt")));
        // A file named just "raw" has no dot, so it does not end with ".raw" and is rejected.
        assertFalse(filter.accept(dir.newFile("raw")));
    }
}
