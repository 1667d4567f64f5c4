/*
 * Prepares resources before compiling. Each AAR in target/aar is unpacked once and its classes are
 * copied out. The R.java files under src/main/java are then parsed into type, name and number, and
 * defined() checks which names the res folders still define; those become public.xml and ids.xml
 * under public-res. aapt links public-res, the app's res and each AAR res folder with the merged
 * assets into app.ap_ and R sources under generated-sources/r. main then deletes the generated
 * R.java of every package whose R.java was parsed, so OWN_R must be filled before aapt runs. The
 * target folder comes in as args[0].
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Resource step of the build (run by Maven before the compilers):
 * unpacks each AAR in target/aar (classes into target/aar-classes, res for aapt), writes a
 * public.xml that keeps every resource named in the committed R.java files at its number,
 * links the app's and the AARs' resources with aapt into target/app.ap_, keeps the generated
 * R classes of the libraries only, and writes Robolectric's test_config.properties.
 */
public class Resources {
    static final Path ROOT = Paths.get("").toAbsolutePath();
    static final Set<String> OWN_R = new HashSet<>();

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]);
        Path classes = target.resolve("aar-classes");
        Files.createDirectories(classes);
        List<Path> resDirs = new ArrayList<>();
        resDirs.add(ROOT.resolve("src/main/res"));
        List<String> packages = new ArrayList<>();
        try (Stream<Path> s = Files.list(target.resolve("aar"))) {
            // Sorting makes the order of resDirs and of the --extra-packages list the same on
            // every run.
            for (Path aar : s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList())) {
                Path dir = target.resolve("aar").resolve(aar.getFileName().toString().replace(".aar", ""));
                // An existing folder counts as already unpacked: its res is not rewritten by
                // fixForAapt1 again and its jars are not extracted again, so deleting the folder
                // forces a fresh unpack.
                if (!Files.exists(dir)) {
                    unzip(Files.newInputStream(aar), dir, n -> true);
                    fixForAapt1(dir.resolve("res"));
                    for (Path jar : jars(dir)) {
                        // Reads as (a .class outside META-INF/) or (any .kotlin_module):
                        // "a/B.class" is kept, "META-INF/versions/9/module-info.class" is dropped,
                        // and "META-INF/x.kotlin_module" is kept. All jars share one classes
                        // folder, so a later entry with the same path replaces an earlier one.
                        unzip(Files.newInputStream(jar), classes, n -> n.endsWith(".class") && !n.startsWith("META-INF/") || n.endsWith(".kotlin_module"));
                    }
                }
                if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
                // The first package="..." in the AAR's manifest names a package aapt must also
                // write an R class for. An AAR without AndroidManifest.xml makes read throw and
                // stops the build.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(read(dir.resolve("AndroidManifest.xml")));
                // Two AARs with the same package add it once.
                if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
            }
        }

        // Every name that a committed R.java gives a number keeps it.
        Map<String, Map<String, String>> ids = new TreeMap<>();
        try (Stream<Path> s = Files.walk(ROOT.resolve("src/main/java"))) {
            // Each R.java anywhere under src/main/java is read, and its package goes to OWN_R.
            for (Path r : s.filter(p -> p.getFileName().toString().equals("R.java")).collect(Collectors.toList())) {
                String text = read(r);
                Matcher pkg = Pattern.compile("package ([\\w.]+);").matcher(text);
                // A file with no package line makes group(1) throw.
                pkg.find();
                OWN_R.add(pkg.group(1));
                // Matches each nested class whose body ends at a closing brace indented four
                // spaces, such as "public static final class string {" up to its "\n    }". Group
                // 1 is the resource type and group 2 the body.
                Matcher cls = Pattern.compile("class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(text);
                while (cls.find()) {
                    // styleable holds attribute arrays and indices into them, not resource
                    // numbers, so it gets no public entry.
                    if (cls.group(1).equals("styleable")) continue;
                    Matcher v = Pattern.compile("(\\w+) = (0x[0-9a-fA-F]+|\\d+);").matcher(cls.group(2));
                    while (v.find()) {
                        // Long.decode accepts both spellings: "0x7f080000" and "2131230720" give
                        // the same value, which %08x writes back as 0x7f080000.
                        long id = Long.decode(v.group(2));
                        // Both maps are TreeMaps, so public.xml is sorted by type and then by
                        // name. A type/name found in two R.java files keeps the number read last.
                        ids.computeIfAbsent(cls.group(1), k -> new TreeMap<>()).put(v.group(1), String.format("0x%08x", id));
                    }
                }
            }
        }
        Map<String, String> defined = defined(resDirs);
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        ids.forEach((type, names) -> names.forEach((name, id) -> {
            // An id always gets its entry because ids.xml below declares every id. Any other
            // type/name is written only when defined() finds it in a res folder, so names no
            // folder defines any more are dropped.
            if (type.equals("id") || defined.containsKey(type + "/" + name)) {
                // The name is written as the res folder spells it: R's style Theme_App comes out
                // as Theme.App.
                pub.append("  <public type=\"").append(type).append("\" name=\"").append(defined.getOrDefault(type + "/" + name, name))
                   .append("\" id=\"").append(id).append("\"/>\n");
            }
        }));
        pub.append("</resources>\n");
        StringBuilder idRes = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Declares each numbered id as a value resource, so every id that gets a public entry
        // exists.
        ids.getOrDefault("id", Collections.emptyMap()).keySet().forEach(n -> idRes.append("  <item type=\"id\" name=\"").append(n).append("\"/>\n"));
        idRes.append("</resources>\n");
        Path pubRes = target.resolve("public-res/values");
        Files.createDirectories(pubRes);
        Files.write(pubRes.resolve("public.xml"), pub.toString().getBytes("UTF-8"));
        Files.write(pubRes.resolve("ids.xml"), idRes.toString().getBytes("UTF-8"));

        // gen is emptied first, so no R.java from an earlier run can remain.
        Path gen = target.resolve("generated-sources/r");
        deleteTree(gen);
        Files.createDirectories(gen);
        // -m puts each R.java in folders named after its package under -J, and public-res is the
        // first -S folder.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", ROOT.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", target.resolve("app.ap_").toString(), "-J", gen.toString(),
                "-S", target.resolve("public-res").toString()));
        // Then come the app's res and each unpacked AAR's res, in sorted order.
        for (Path d : resDirs) { cmd.add("-S"); cmd.add(d.toString()); }
        // The app's assets and the AARs' (pdfbox-android's fonts and tables) in one folder.
        Path assets = target.resolve("assets");
        // Emptied first so that assets removed from a source do not remain.
        deleteTree(assets);
        List<Path> assetDirs = new ArrayList<>(Collections.singletonList(ROOT.resolve("src/main/assets")));
        try (Stream<Path> s = Files.list(target.resolve("aar"))) {
            // Every entry of target/aar is listed, including the .aar files. Their "assets" paths
            // are not directories and are skipped below, as is any AAR without assets.
            s.map(d -> d.resolve("assets")).forEach(assetDirs::add);
        }
        for (Path from : assetDirs) {
            if (!Files.isDirectory(from)) continue;
            try (Stream<Path> s = Files.walk(from)) {
                for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    Path to = assets.resolve(from.relativize(f).toString());
                    Files.createDirectories(to.getParent());
                    // The app's folder is copied first, so a library file at the same relative
                    // path replaces the app's file.
                    Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The assets folder exists only when at least one file was copied, so -A is passed only
        // then.
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        // inheritIO shows aapt's output in the build log. A nonzero exit throws before any
        // generated R.java is deleted.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // The app's packages keep their committed R.java; only the libraries' R classes are compiled.
        for (String own : OWN_R) deleteTree(gen.resolve(own.replace('.', '/')).resolve("R.java"));
        deleteTree(gen.resolve("com/twx/processingdoc/R.java"));

        Path config = target.resolve("test-classes/com/android/tools");
        Files.createDirectories(config);
        // Written under test-classes at com/android/tools, the classpath path from which
        // Robolectric reads it. The trailing empty element ends the file with a newline.
        Files.write(config.resolve("test_config.properties"), String.join("\n",
                "android_merged_manifest=" + ROOT.resolve("src/main/AndroidManifest.xml"),
                "android_resource_apk=" + target.resolve("app.ap_"),
                "android_merged_assets=" + assets,
                "android_custom_package=com.ixravo.processingdoc", "").getBytes("UTF-8"));
    }

    /** type/name (as R spells it) of each resource that the given res folders define, to its name there. */
    static Map<String, String> defined(List<Path> resDirs) throws IOException {
        Map<String, String> out = new HashMap<>();
        Pattern value = Pattern.compile("<(string|color|dimen|style|attr|bool|integer|array|string-array|integer-array|plurals|item)\\b[^>]*?name=\"([^\"]+)\"([^>]*)>");
        Pattern itemType = Pattern.compile("type=\"(\\w+)\"");
        for (Path res : resDirs) {
            try (Stream<Path> s = Files.walk(res)) {
                for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    // The folder's type is its name before the first qualifier: "drawable-xhdpi"
                    // gives drawable and "values-zh" gives values.
                    String dir = f.getParent().getFileName().toString().split("-")[0];
                    String file = f.getFileName().toString();
                    if (!dir.equals("values")) {
                        // A file resource is named by its file name up to the first dot, so
                        // "bg.9.png" in drawable-hdpi gives drawable/bg.
                        String name = file.substring(0, file.indexOf('.'));
                        out.put(dir + "/" + name, name);
                        continue;
                    }
                    Matcher m = value.matcher(read(f));
                    while (m.find()) {
                        String type = m.group(1);
                        // An <item> counts only with its own type attribute, as in <item type="id"
                        // name="x"/>. A style's <item name="android:textColor"> has none and is
                        // skipped.
                        if (type.equals("item")) {
                            Matcher t = itemType.matcher(m.group(0));
                            if (!t.find()) continue;
                            type = t.group(1);
                        }
                        if (type.endsWith("-array")) type = "array";
                        // Dots become underscores in the key, as R spells them, while the value
                        // keeps the res spelling.
                        out.put(type + "/" + m.group(2).replace('.', '_'), m.group(2));
                    }
                }
            }
        }
        return out;
    }

    /** aapt1 reads neither aapt2's {@code <id name>}, an id used before its {@code @+id}, nor a format given again to an android: attribute. */
    static void fixForAapt1(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String text = read(f);
                // For example, android:layout_below="@id/title" becomes "@+id/title", which
                // declares the id wherever it is first used, and <id name="x"/> becomes <item
                // type="id" name="x"/>. Only a format written before the name is removed.
                String fixed = text.replaceAll("<id name=", "<item type=\"id\" name=").replace("=\"@id/", "=\"@+id/")
                        .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:");
                // Only files that changed are written back. main runs this only on the first
                // unpack of an AAR.
                if (!fixed.equals(text)) Files.write(f, fixed.getBytes("UTF-8"));
            }
        }
    }

    /**
     * Lists the jars of an unpacked AAR: classes.jar when present, then every .jar directly in
     * libs, in listing order.
     */
    static List<Path> jars(Path dir) throws IOException {
        List<Path> out = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) out.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs"))) {
            try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                s.filter(p -> p.toString().endsWith(".jar")).forEach(out::add);
            }
        }
        return out;
    }

    /**
     * Copies each file entry that take accepts into to, creating parent folders and replacing
     * existing files. Closing the ZipInputStream also closes in, so callers pass a fresh stream
     * and do not close it themselves.
     */
    static void unzip(InputStream in, Path to, java.util.function.Predicate<String> take) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                if (e.isDirectory() || !take.test(e.getName())) continue;
                Path out = to.resolve(e.getName()).normalize();
                Files.createDirectories(out.getParent());
                // Files.copy reads from the ZipInputStream only to the end of the current entry.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static String read(Path p) throws IOException {
        return new String(Files.readAllBytes(p), "UTF-8");
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts every child before its parent folder, so each folder is empty
            // when it is deleted. A plain file is deleted on its own, and a missing path is
            // ignored.
            for (Path f : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
        }
    }
}
