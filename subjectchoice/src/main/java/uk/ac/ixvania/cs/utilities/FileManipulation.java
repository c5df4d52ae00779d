/*
 * Lists the immediate children of a classpath directory by asking the class loader for every
 * resource with that name and merging what each location holds. Jar locations are scanned entry by
 * entry, keeping the first path segment below the directory; other locations are turned into
 * file-system paths and listed directly. A TreeSet merges names found in more than one location
 * and gives the sorted order.
 */
package uk.ac.ixvania.cs.utilities;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

public class FileManipulation {

    /**
     * Names of the entries directly under a classpath directory such as /config/school (the leading
     * "/" is the classpath root), sorted, from class directories and jars alike. A resource that is
     * a file has no entries; a resource found nowhere on the classpath is an error.
     */
    public static List<String> getResourceDirectoryEntries(Path directory_path, ClassLoader class_loader) throws IOException {
        // Backslashes become slashes and leading and trailing slashes are dropped, because
        // ClassLoader.getResources takes names without a leading slash: /config/school becomes
        // config/school.
        String name = directory_path.toString().replace('\\', '/').replaceAll("^/+|/+$", "");
        Set<String> entries = new TreeSet<>();
        List<URL> urls = Collections.list(class_loader.getResources(name));
        if( urls.isEmpty() ) {
            throw new FileNotFoundException("No such resource directory: " + directory_path);
        }
        for( URL url : urls ) {
            if( url.getProtocol().equals("jar") ) {
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                // With caching off, getJarFile gives a JarFile of its own, which the try block
                // below can close without affecting other users.
                connection.setUseCaches(false);
                String prefix = name + "/";
                try (JarFile jar = connection.getJarFile()) {
                    for( JarEntry entry : Collections.list(jar.entries()) ) {
                        // The length check drops the directory's own entry; a nested entry such as
                        // config/school/a/b.csv is reduced to a.
                        if( entry.getName().startsWith(prefix) && entry.getName().length() > prefix.length() ) {
                            String rest = entry.getName().substring(prefix.length());
                            entries.add(rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest);
                        }
                    }
                }
            } else {
                Path path;
                try {
                    path = Paths.get(url.toURI());
                } catch (URISyntaxException e) {
                    throw new IOException(e);
                }
                if( Files.isDirectory(path) ) {
                    try (Stream<Path> children = Files.list(path)) {
                        children.forEach(child -> entries.add(child.getFileName().toString()));
                    }
                }
            }
        }
        return new ArrayList<>(entries);
    }
}
