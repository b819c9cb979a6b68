package ellalor.lanleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every packaged resource resolves, by name, to the id that R.java gives that name. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    /**
     * Matches the name attribute of strings, colors, string arrays and id items; an id item must
     * have type="id" right after "item" to match.
     */
    private static final Pattern VALUE = Pattern.compile("<(string|color|string-array|item type=\"id\")\\s[^>]*?name=\"(\\w+)\"");
    /**
     * Matches ids declared with "@+id/" in any XML file, layouts and values alike.
     */
    private static final Pattern NEW_ID = Pattern.compile("@\\+id/(\\w+)");

    @Test
    public void everyPackagedResourceHasTheIdOfRJava() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        // The path is relative to the working directory, which must be the module folder, or
        // listFiles returns null.
        for (File folder : new File("src/main/res").listFiles()) {
            // Drops qualifiers: "drawable-hdpi" becomes "drawable".
            String type = folder.getName().split("-")[0];
            for (File file : folder.listFiles()) {
                // Non-XML files get empty text, so only their file name is checked.
                String text = file.getName().endsWith(".xml") ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
                if (type.equals("values")) {
                    if (file.getName().equals("public.xml")) {
                        continue;
                    }
                    Matcher m = VALUE.matcher(text);
                    while (m.find()) {
                        // string-array maps to R.array and id items to R.id.
                        String kind = m.group(1).startsWith("item") ? "id" : m.group(1).equals("string-array") ? "array" : m.group(1);
                        checked += check(resources, kind, m.group(2));
                    }
                } else {
                    // The name is the part before the first dot: "ic.9.png" becomes "ic".
                    checked += check(resources, type, file.getName().split("\\.")[0]);
                }
                Matcher ids = NEW_ID.matcher(text);
                while (ids.find()) {
                    checked += check(resources, "id", ids.group(1));
                }
            }
        }
        // Keeps the test from passing when the folders are found but nothing matches.
        assertTrue(checked > 100);
    }

    private static int check(Resources resources, String type, String name) throws Exception {
        // A name missing from R throws NoSuchFieldException, which fails the test.
        int expected = Class.forName("ellalor.lanleria.R$" + type).getField(name).getInt(null);
        // getIdentifier returns 0 for an unknown name, so a missing resource fails here.
        assertEquals(type + "/" + name, expected, resources.getIdentifier(name, type, "ellalor.lanleria"));
        return 1;
    }
}
