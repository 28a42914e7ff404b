/*
 * Prepares Android inputs for a plain Java build: it turns the resolved AAR lists into class
 * folders, one aapt run and generated R sources. Each AAR is unpacked once under target/aars, and
 * its jars are extracted into target/classes or target/test-classes depending on whether it is a
 * main dependency. The app's manifest and the res folders are then handed to aapt, which writes
 * resources.ap_, the app's R and R.txt. The final ids in that R.txt are copied into one R class
 * per library package, and a Robolectric config pointing at the outputs is written last.
 */
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources (Maven puts no AAR on a class path):
 * unpacks each resolved AAR, puts its classes where javac and surefire see them, runs Debian's aapt
 * over the app's and the libraries' resources, writes each library's R class with the final ids and
 * Robolectric's test_config.properties.
 * Arguments: the project's base directory and the app's package.
 */
public class PrepareAndroid {
    /**
     * Passed to aapt with -I, so references to platform resources resolve against the
     * framework-res.apk installed at this path.
     */
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // Made absolute so every path derived below, including those written into
        // test_config.properties, is absolute.
        Path base = Path.of(args[0]).toAbsolutePath();
        String appPackage = args[1];
        Path target = base.resolve("target");
        Path aarDir = target.resolve("aars");
        Path androidDir = target.resolve("android");
        Path gen = target.resolve("generated-sources/r");
        Path classes = target.resolve("classes");
        Path testClasses = target.resolve("test-classes");

        // Each file holds AAR paths joined by the platform path separator. An AAR in the main list
        // feeds classes, resources and R; one only in the all list goes to test-classes alone.
        List<String> mainAars = readList(target.resolve("aars-main.txt"));
        List<String> allAars = readList(target.resolve("aars-all.txt"));

        List<Path> resDirs = new ArrayList<>();
        // The app's own res comes first because aapt gives the first -S folder precedence, so the
        // app's values win over stubs and libraries.
        resDirs.add(base.resolve("src/main/res"));
        if (Files.isDirectory(base.resolve("stubs/res"))) {
            resDirs.add(base.resolve("stubs/res"));
        }
        Map<Path, String> libraries = new LinkedHashMap<>();
        for (String aar : allAars) {
            boolean main = mainAars.contains(aar);
            // For example "/repo/core-1.0.aar" becomes "core-1.0", which names both the unpack
            // folder and the stamp files.
            String name = Path.of(aar).getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = aarDir.resolve(name);
            // The .unpacked marker is created only after unzip and fixIds finish, so an
            // interrupted unpack is done again on the next run.
            if (!Files.exists(dir.resolve(".unpacked"))) {
                unzip(Path.of(aar), dir);
                fixIds(dir.resolve("res"));
                Files.createFile(dir.resolve(".unpacked"));
            }
            // Main AARs go where javac and the app's runtime see them; the others go only onto the
            // test class path.
            Path out = main ? classes : testClasses;
            // One stamp per AAR and output folder lets repeated builds skip extraction, even
            // though the AAR folder itself is kept.
            Path stamp = out.resolve(".aar-" + name);
            if (!Files.exists(stamp)) {
                List<Path> jars = new ArrayList<>();
                jars.add(dir.resolve("classes.jar"));
                if (Files.isDirectory(dir.resolve("libs"))) {
                    try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                        s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                    }
                }
                for (Path jar : jars) {
                    if (Files.exists(jar)) {
                        unzip(jar, out);
                    }
                }
                // The output folder may not exist yet when the AAR had no jar, and createFile
                // needs its parent.
                Files.createDirectories(out);
                Files.createFile(stamp);
            }
            // Only main AARs with a non-empty res folder are passed to aapt; an empty -S folder
            // would add nothing.
            if (main && isNonEmptyDir(dir.resolve("res"))) {
                resDirs.add(dir.resolve("res"));
            }
            // A library R is generated only when both its symbol list and its package name are
            // available; the map keeps AAR order.
            if (main && Files.exists(dir.resolve("R.txt")) && Files.exists(dir.resolve("AndroidManifest.xml"))) {
                libraries.put(dir, manifestPackage(dir.resolve("AndroidManifest.xml")));
            }
        }

        Files.createDirectories(gen);
        Files.createDirectories(androidDir.resolve("assets"));
        // aapt 1 refuses '-' in action names, which the platform allows: it packages them with '_'
        // in its place, and the names are put back in the packaged binary manifest below.
        String manifestText = Files.readString(base.resolve("src/main/AndroidManifest.xml"));
        List<String> dashedActions = new ArrayList<>();
        // Only action names containing '-' are captured; each is then replaced everywhere in the
        // text, e.g. "a-b" becomes "a_b".
        Matcher action = Pattern.compile("<action android:name=\"([^\"]*-[^\"]*)\"").matcher(manifestText);
        while (action.find()) {
            dashedActions.add(action.group(1));
            manifestText = manifestText.replace(action.group(1), action.group(1).replace('-', '_'));
        }
        Path manifest = androidDir.resolve("AndroidManifest.xml");
        Files.writeString(manifest, manifestText);
        // -f overwrites old outputs, -m makes package folders under the -J folder, and
        // --auto-add-overlay lets later -S folders add resources the first does not declare.
        List<String> cmd = new ArrayList<>(Arrays.asList("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK));
        for (Path res : resDirs) {
            cmd.add("-S");
            cmd.add(res.toString());
        }
        cmd.addAll(Arrays.asList("-J", gen.toString(), "-F", androidDir.resolve("resources.ap_").toString(),
                "--output-text-symbols", androidDir.toString()));
        // aapt's output goes straight to the build log, and a non-zero exit stops the build with
        // the full command line.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        }

        // The .ap_ is opened as a zip file system; the rewritten manifest entry is stored when the
        // file system closes at the end of this block.
        try (FileSystem apk = FileSystems.newFileSystem(androidDir.resolve("resources.ap_"))) {
            Path entry = apk.getPath("AndroidManifest.xml");
            byte[] xml = Files.readAllBytes(entry);
            for (String name : dashedActions) {
                // The binary manifest's string pool may hold strings as UTF-16 or UTF-8, so both
                // byte forms are patched; '-' and '_' are one unit in both, so lengths match.
                for (Charset charset : List.of(StandardCharsets.UTF_16LE, StandardCharsets.UTF_8)) {
                    replaceAll(xml, name.replace('-', '_').getBytes(charset), name.getBytes(charset));
                }
            }
            Files.write(entry, xml);
        }

        // Keys are "type name" and values are "javaType value": the line "int id btn 0x7f080001"
        // is stored as "id btn" mapped to "int 0x7f080001". Lines without four parts are skipped.
        Map<String, String> finalIds = new TreeMap<>();
        for (String line : Files.readAllLines(androidDir.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) {
                finalIds.put(p[1] + " " + p[2], p[0] + " " + p[3]);
            }
        }
        Map<String, Map<String, TreeMap<String, String>>> byPackage = new TreeMap<>();
        for (Map.Entry<Path, String> lib : libraries.entrySet()) {
            // The app's own package already gets its R from aapt's -J output.
            if (lib.getValue().equals(appPackage)) {
                continue;
            }
            // Libraries that share a package are merged into one R class; TreeMaps keep packages,
            // types and fields sorted.
            Map<String, TreeMap<String, String>> types = byPackage.computeIfAbsent(lib.getValue(), k -> new TreeMap<>());
            for (String line : Files.readAllLines(lib.getKey().resolve("R.txt"))) {
                String[] p = line.split(" ", 4);
                // A library symbol missing from the app's R.txt is dropped; a present one gets the
                // app's final id, e.g. "int btn = 0x7f080001".
                String value = p.length == 4 ? finalIds.get(p[1] + " " + p[2]) : null;
                if (value != null) {
                    String[] v = value.split(" ", 2);
                    types.computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2], v[0] + " " + p[2] + " = " + v[1]);
                }
            }
        }
        for (Map.Entry<String, Map<String, TreeMap<String, String>>> pkg : byPackage.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + pkg.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, TreeMap<String, String>> type : pkg.getValue().entrySet()) {
                sb.append("    public static final class ").append(type.getKey()).append(" {\n");
                for (String field : type.getValue().values()) {
                    // Array values from styleable entries start with "{", so "int[] Foo = { 0x1,
                    // 0x2 }" becomes a valid "new int[] { 0x1, 0x2 }" initializer.
                    sb.append("        public static ").append(field.replace("{", "new int[] {")).append(";\n");
                }
                sb.append("    }\n");
            }
            sb.append("}\n");
            Path file = gen.resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb.toString());
        }

        // Robolectric reads this file from the test class path to find the manifest, assets,
        // resource apk and package; the final "" makes the file end with a newline.
        Path config = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, String.join("\n",
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml"),
                "android_merged_assets=" + androidDir.resolve("assets"),
                "android_resource_apk=" + androidDir.resolve("resources.ap_"),
                "android_custom_package=" + appPackage, ""));
    }

    /** Replaces each run of {@code from} in {@code data} by {@code to}, which has the same length. */
    private static void replaceAll(byte[] data, byte[] from, byte[] to) {
        // to must be as long as from; the loop stops once fewer than from.length bytes remain, and
        // each match is overwritten in place.
        for (int i = 0; i + from.length <= data.length; i++) {
            if (Arrays.equals(data, i, i + from.length, from, 0, from.length)) {
                System.arraycopy(to, 0, data, i, to.length);
            }
        }
    }

    private static List<String> readList(Path file) throws IOException {
        List<String> out = new ArrayList<>();
        // Blank pieces are dropped, so an empty file gives an empty list and a trailing separator
        // adds nothing.
        for (String s : Files.readString(file).trim().split(java.io.File.pathSeparator)) {
            if (!s.isBlank()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    private static boolean isNonEmptyDir(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return false;
        }
        // Reads at most one entry, and does not walk the whole folder.
        try (Stream<Path> s = Files.list(dir)) {
            return s.findAny().isPresent();
        }
    }

    private static String manifestPackage(Path manifest) throws IOException {
        // Takes the first package="..." in the file, or "" when there is none.
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : "";
    }

    private static void unzip(Path zip, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Entries whose normalized path leaves dest are skipped, as are jar manifests,
                // which would otherwise overwrite one another in the shared class folder.
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest) || e.getName().equals("META-INF/MANIFEST.MF")) {
                    continue;
                }
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    // Several jars extract into the same folder, so files already there are
                    // replaced.
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** aapt 1 rejects {@code <id name="x"/>} in values; it takes {@code <item type="id" name="x"/>}. */
    private static void fixIds(Path res) throws IOException {
        if (!Files.isDirectory(res)) {
            return;
        }
        try (Stream<Path> s = Files.walk(res)) {
            // Matches XML files whose folder name starts with "values", such as values or
            // values-v21.
            for (Path p : (Iterable<Path>) s.filter(f -> f.getParent().getFileName().toString().startsWith("values")
                    && f.toString().endsWith(".xml"))::iterator) {
                String xml = Files.readString(p, StandardCharsets.UTF_8);
                String fixed = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                // Files are rewritten only when a replacement happened.
                if (!fixed.equals(xml)) {
                    Files.writeString(p, fixed, StandardCharsets.UTF_8);
                }
            }
        }
    }
}
