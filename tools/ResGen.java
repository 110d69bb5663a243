// Generates the Compose resources accessors (Res) and their classpath files (.cvr strings, drawables) from composeResources.
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class ResGen {
    public static void main(String[] args) throws Exception {
        String pkg = "shikiapp.composeapp.generated.resources", base = "composeResources/" + pkg + "/";
        Path out = Path.of(args[2]);
        Map<String, List<String>> strings = new TreeMap<>();
        Map<String, String> drawables = new TreeMap<>();
        // Takes three arguments: args[0] is the resource root, args[1] is the Kotlin source root
        // and args[2] is the resource output root. Each values* folder becomes one .cvr file, and
        // each file in drawable is copied.
        for (File dir : Objects.requireNonNull(new File(args[0]).listFiles())) {
            String name = dir.getName();
            if (name.startsWith("values")) {
                // substring(7) removes the seven characters of "values-", so "values-ru" yields
                // the qualifier "ru". Plain "values" gets an empty qualifier set.
                String qualifiers = name.equals("values") ? "setOf()" : "setOf(LanguageQualifier(\"" + name.substring(7) + "\"))";
                NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new File(dir, "strings.xml")).getElementsByTagName("string");
                // A TreeMap writes the entries in key order, so the .cvr lines and their offsets
                // are the same on every run. A duplicate name keeps its last text.
                Map<String, String> texts = new TreeMap<>();
                for (int i = 0; i < nodes.getLength(); i++)
                    texts.put(((Element) nodes.item(i)).getAttribute("name"), nodes.item(i).getTextContent());
                String path = base + name + "/strings.commonMain.cvr";
                StringBuilder cvr = new StringBuilder("version:0\n");
                for (var e : texts.entrySet()) {
                    String line = "string|" + e.getKey() + "|"
                            + Base64.getEncoder().encodeToString(e.getValue().getBytes(StandardCharsets.UTF_8));
                    // Offset is cvr.length() before this line is appended, and size excludes the
                    // trailing newline. The first entry gets offset 10, the length of
                    // "version:0\n". strings gathers one item per locale under each name, so a
                    // name missing from a locale just has fewer items.
                    strings.computeIfAbsent(e.getKey(), k -> new ArrayList<>()).add("ResourceItem(" + qualifiers + ", \"" + path + "\", "
                            + cvr.length() + ", " + line.length() + ")"); // ASCII only: chars = bytes
                    cvr.append(line).append('\n');
                }
                // The parent directories are created before the write, because Files.writeString
                // does not create them.
                Files.createDirectories(out.resolve(path).getParent());
                Files.writeString(out.resolve(path), cvr);
            } else if (name.equals("drawable")) {
                for (File file : Objects.requireNonNull(dir.listFiles())) {
                    Path target = out.resolve(base + "drawable/" + file.getName());
                    Files.createDirectories(target.getParent());
                    Files.copy(file.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
                    // The regex strips the last extension, so "icon.png" becomes the key "icon".
                    // Two files that differ only in extension share a key, and the later one
                    // replaces the earlier.
                    drawables.put(file.getName().replaceFirst("\\.[^.]*$", ""),
                            "ResourceItem(setOf(), \"" + base + "drawable/" + file.getName() + "\", -1, -1)");
                }
            }
        }
        // The empty nested objects string and drawable exist only as receivers for the extension
        // properties appended below.
        StringBuilder kt = new StringBuilder("@file:OptIn(InternalResourceApi::class)\n\npackage " + pkg + "\n\n"
                + "import org.jetbrains.compose.resources.*\n\ninternal object Res {\n    object string\n    object drawable\n}\n");
        // Emits one lazily built StringResource per name, joining that name's items from every
        // locale folder.
        strings.forEach((n, items) -> kt.append("\ninternal val Res.string.").append(n).append(": StringResource by lazy { StringResource(\"string:")
                .append(n).append("\", \"").append(n).append("\", setOf(").append(String.join(", ", items)).append(")) }\n"));
        drawables.forEach((n, item) -> kt.append("\ninternal val Res.drawable.").append(n).append(": DrawableResource by lazy { DrawableResource(\"drawable:")
                .append(n).append("\", setOf(").append(item).append(")) }\n"));
        // The package's dots become directories, so the file lands at
        // args[1]/shikiapp/composeapp/generated/resources/Res.kt.
        Path file = Path.of(args[1], pkg.replace('.', '/'), "Res.kt");
        Files.createDirectories(file.getParent());
        Files.writeString(file, kt);
    }
}
