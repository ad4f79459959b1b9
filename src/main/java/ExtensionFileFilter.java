import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/*
 * A file filter for the JFileChooser: accepts directories and the files
 * whose name ends with "." and one of the extensions, ignoring case
 */
public class ExtensionFileFilter extends FileFilter
{
    private Vector<String> extensions = new Vector<String>();
    private String description;

    public void addExtension(String extension) {
        extensions.add("." + extension.toLowerCase());
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public boolean accept(File f) {
        if (f.isDirectory()) return true;
        String name = f.getName().toLowerCase();
        for (int i = 0; i < extensions.size(); i++)
            if (name.endsWith(extensions.get(i))) return true;
        return false;
    }
}  // ExtensionFileFilter
