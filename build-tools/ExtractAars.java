/*
 * Unpacks the AAR archives placed under target/aars so that a plain javac build can use their
 * classes and resources. main lists the AARs for the chosen mode in sorted order and builds a
 * fingerprint of its inputs. When that fingerprint matches the stamp and the outputs exist, it
 * returns without doing anything. Otherwise each AAR's jars go through unjar into the class
 * directory. In main mode, each AAR's res/ files also go through fixXml into target/aar-res, and
 * its manifest package is added to a sorted set. runAapt then turns those into R.java files, the
 * resource package and the test config. The stamp is written only after all of this succeeds, so a
 * failed run is repeated next time.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by exec-maven-plugin (see pom.xml and /work/shared/BUILD-NOTES.md).
 *
 * <pre>java build-tools/ExtractAars.java main|test BASEDIR</pre>
 *
 * main: unpacks classes.jar and libs/*.jar of every AAR in target/aars/main into target/classes,
 *       collects each AAR's res/ (made acceptable to Debian's aapt v1) and package name, runs aapt
 *       to generate R.java for the app and every library into target/generated-sources/r plus
 *       target/btv12.ap_, and writes Robolectric's test_config.properties.
 * test: unpacks the AARs in target/aars/test into target/test-classes.
 */
public class ExtractAars {
    /**
     * Taken out of the --extra-packages list and written as android_custom_package in the test
     * config.
     */
    static final String APP_PACKAGE = "com.zalvatro.btv12";
    static final Path FRAMEWORK_RES = Path.of("/usr/share/android-framework-res/framework-res.apk");
    /**
     * Finds the first package="..." in a manifest, with optional whitespace around the equals
     * sign; group 1 is the package name.
     */
    static final Pattern PACKAGE = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"");
    /**
     * Matches only a self-closing <id name="x"/> with no other attributes, so an <id> carrying
     * extra attributes or a body is left as it is.
     */
    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*/>");
    /**
     * Matches a bare <attr name="android:x"/> declaration; group 1 is x, which dropUnknown looks
     * up among the framework attributes.
     */
    static final Pattern ANDROID_ATTR_DECL = Pattern.compile("<attr\\s+name=\"android:(\\w+)\"\\s*/>");
    /**
     * DOTALL lets the item body span lines, and the lazy .*? stops at the first </item>, so each
     * match is exactly one item.
     */
    static final Pattern ANDROID_ITEM = Pattern.compile("<item\\s+name=\"android:(\\w+)\"\\s*>.*?</item>", Pattern.DOTALL);

    public static void main(String[] args) throws Exception {
        String mode = args[0];
        // Made absolute so the paths written into the stamp and into test_config.properties are
        // absolute.
        Path base = Path.of(args[1]).toAbsolutePath();
        Path target = base.resolve("target");
        Path aarDir = target.resolve("aars").resolve(mode);
        // Any mode other than "main" is treated as test and unpacks into test-classes.
        Path classes = target.resolve(mode.equals("main") ? "classes" : "test-classes");
        Files.createDirectories(classes);
        List<Path> aars = new ArrayList<>();
        if (Files.isDirectory(aarDir)) {
            try (Stream<Path> s = Files.list(aarDir)) {
                // Sorting fixes the order of both the fingerprint and the unpacking, and the
                // unpacking order decides which AAR keeps an unrenamed kotlin_module name.
                s.filter(p -> p.toString().endsWith(".aar")).sorted().forEach(aars::add);
            }
        }
        // Skip the whole step when its inputs are as at the last run, so that files other builds and
        // tests are reading are not rewritten (and javac finds R up to date).
        Path stamp = target.resolve("aars").resolve(mode + ".stamp");
        String fingerprint = fingerprint(base, mode, aars);
        // The && operator binds tighter than ||, so main mode is only up to date when both
        // btv12.ap_ and the test config also exist; the androidx directory shows that an earlier
        // unpack is still there.
        if (Files.exists(stamp) && Files.readString(stamp).equals(fingerprint) && Files.isDirectory(classes.resolve("androidx"))
                && (!mode.equals("main") || Files.exists(target.resolve("btv12.ap_")) && Files.exists(testConfig(target)))) {
            System.out.println("ExtractAars " + mode + ": up to date");
            return;
        }
        // Maps each kotlin_module entry name to the first AAR that wrote it; it is shared across
        // all AARs of one run.
        Map<String, String> kotlinModules = new HashMap<>();
        Path resRoot = target.resolve("aar-res");
        List<Path> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        // Framework attributes are only needed by fixXml, which only runs in main mode, so test
        // mode does not start aapt at all.
        Set<String> frameworkAttrs = mode.equals("main") ? frameworkAttrs() : Set.of();
        for (Path aar : aars) {
            // For example, "core-1.2.aar" becomes "core-1.2", which is used both as the aar-res
            // subdirectory and as the suffix for renamed kotlin modules.
            String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : zip.stream().collect(Collectors.toList())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        try (InputStream in = zip.getInputStream(e)) {
                            unjar(in, classes, name, kotlinModules);
                        }
                    } else if (mode.equals("main") && n.startsWith("res/") && !e.isDirectory()) {
                        // Each AAR's files go under aar-res/<name>/res, so each one becomes its
                        // own -S directory for aapt.
                        Path out = resRoot.resolve(name).resolve(n);
                        try (InputStream in = zip.getInputStream(e)) {
                            byte[] data = in.readAllBytes();
                            // Only XML is rewritten; images and other binary resources are copied
                            // byte for byte.
                            if (n.endsWith(".xml")) data = fixXml(data, frameworkAttrs);
                            writeIfChanged(out, data);
                        }
                    } else if (n.equals("AndroidManifest.xml")) {
                        String manifest = new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
                        Matcher m = PACKAGE.matcher(manifest);
                        if (m.find()) packages.add(m.group(1));
                    }
                }
            }
            // An AAR with no files under res/ adds no -S entry.
            Path res = resRoot.resolve(name).resolve("res");
            if (Files.isDirectory(res)) resDirs.add(res);
        }
        if (mode.equals("main")) {
            // The app's own R comes from the manifest passed with -M, so the app package is not
            // repeated among the extra packages.
            packages.remove(APP_PACKAGE);
            runAapt(base, target, resDirs, packages);
        }
        Files.createDirectories(stamp.getParent());
        // The stamp holds the fingerprint computed before unpacking, so the next run compares
        // against the same inputs.
        Files.writeString(stamp, fingerprint);
        System.out.println("ExtractAars " + mode + ": " + aars.size() + " AARs unpacked into " + classes);
    }

    /** Unpacks a jar into dir; a META-INF/*.kotlin_module name already taken by another AAR gets a suffix. */
    static void unjar(InputStream jar, Path dir, String aarName, Map<String, String> kotlinModules) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            String n = e.getName();
            // Every jar carries its own MANIFEST.MF, so it is skipped rather than overwritten by
            // each jar in turn.
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF")) continue;
            if (n.startsWith("META-INF/") && n.endsWith(".kotlin_module")) {
                // putIfAbsent returns the earlier owner. For example, META-INF/core.kotlin_module
                // written by AAR "a" and then met again in AAR "b" becomes
                // META-INF/core_b.kotlin_module. A second jar inside the same AAR keeps the name.
                String owner = kotlinModules.putIfAbsent(n, aarName);
                if (owner != null && !owner.equals(aarName)) {
                    n = n.replaceFirst("\\.kotlin_module$", "_" + aarName + ".kotlin_module");
                }
            }
            Path out = dir.resolve(n).normalize();
            // An entry whose normalized path falls outside dir, such as "../x", stops the whole
            // run with an IOException.
            if (!out.startsWith(dir)) throw new IOException("bad entry " + n);
            // On a ZipInputStream, readAllBytes reads only the current entry.
            writeIfChanged(out, zin.readAllBytes());
        }
    }

    static void writeIfChanged(Path out, byte[] data) throws IOException {
        // The size is checked first, so a file of a different size is rewritten without being
        // read. Identical bytes keep the old timestamp.
        if (Files.exists(out) && Files.size(out) == data.length && Arrays.equals(Files.readAllBytes(out), data)) return;
        Files.createDirectories(out.getParent());
        Files.write(out, data);
    }

    /** Names, sizes and times of the AARs and, for main, of the manifest, this file and src/main/res. */
    static String fingerprint(Path base, String mode, List<Path> aars) throws IOException {
        List<Path> files = new ArrayList<>(aars);
        if (mode.equals("main")) {
            files.add(base.resolve("src/main/AndroidManifest.xml"));
            files.add(base.resolve("build-tools/ExtractAars.java"));
            Path res = base.resolve("src/main/res");
            if (Files.isDirectory(res)) {
                try (Stream<Path> s = Files.walk(res)) {
                    // Sorted so that the same res tree always gives the same fingerprint string.
                    s.filter(Files::isRegularFile).sorted().forEach(files::add);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (Path f : files) {
            sb.append(f).append(' ').append(Files.size(f)).append(' ').append(Files.getLastModifiedTime(f).toMillis()).append('\n');
        }
        return sb.toString();
    }

    /** Rewrites what aapt v1 rejects: &lt;id name=x/&gt; and android:* attributes API 29 lacks. */
    static byte[] fixXml(byte[] data, Set<String> frameworkAttrs) {
        String s = new String(data, StandardCharsets.UTF_8);
        // For example, <id name="x"/> becomes <item type="id" name="x"/>.
        String t = ID_TAG.matcher(s).replaceAll("<item type=\"id\" name=\"$1\"/>");
        t = dropUnknown(ANDROID_ATTR_DECL, t, frameworkAttrs);
        t = dropUnknown(ANDROID_ITEM, t, frameworkAttrs);
        // When nothing matched, the original array is returned, so writeIfChanged compares
        // unchanged bytes.
        return t.equals(s) ? data : t.getBytes(StandardCharsets.UTF_8);
    }

    static String dropUnknown(Pattern p, String s, Set<String> known) {
        Matcher m = p.matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, known.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
        m.appendTail(sb);
        return sb.toString();
    }

    static Set<String> frameworkAttrs() throws Exception {
        // stderr is inherited, while stdout is read completely before waitFor, so the child cannot
        // block on a full pipe.
        Process p = new ProcessBuilder("aapt", "dump", "resources", FRAMEWORK_RES.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Set<String> attrs = new TreeSet<>();
        Matcher m = Pattern.compile("android:attr/(\\w+):").matcher(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) attrs.add(m.group(1));
        // An empty set also counts as failure, since later filtering would otherwise drop every
        // android: attribute.
        if (p.waitFor() != 0 || attrs.isEmpty()) throw new IllegalStateException("aapt dump resources failed: install aapt and android-framework-res");
        return attrs;
    }

    static Path testConfig(Path target) {
        // Shared by the up-to-date check in main and by runAapt, so both use the same path.
        return target.resolve("test-classes/com/android/tools/test_config.properties");
    }

    static void runAapt(Path base, Path target, List<Path> resDirs, Set<String> packages) throws Exception {
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path rDir = target.resolve("generated-sources/r");
        Path rNew = target.resolve("aars/r-new");
        Path apk = target.resolve("btv12.ap_");
        Files.createDirectories(rNew);
        // -m makes aapt create package directories under the -J output, one for each R class.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK_RES.toString()));
        Path appRes = base.resolve("src/main/res");
        if (Files.isDirectory(appRes)) cmd.addAll(List.of("-S", appRes.toString()));
        // The app's res is added first, then each AAR's res in sorted AAR order.
        for (Path r : resDirs) cmd.addAll(List.of("-S", r.toString()));
        // The packages are joined with ':', so aapt also writes an R class for each library
        // package. A sorted set gives a stable order.
        if (!packages.isEmpty()) cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        cmd.addAll(List.of("-J", rNew.toString(), "-F", apk.toString()));
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        // Throwing here skips the stamp, so the next build runs aapt again.
        if (rc != 0) throw new IllegalStateException("aapt failed (" + rc + ")");
        // Keep unchanged R.java files untouched so javac does not recompile (and delete) R classes.
        try (Stream<Path> s = Files.walk(rNew)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Each file's path relative to r-new is kept under generated-sources/r.
                writeIfChanged(rDir.resolve(rNew.relativize(f)), Files.readAllBytes(f));
            }
        }

        Path config = testConfig(target);
        Files.createDirectories(config.getParent());
        // Rewritten on every run that gets this far, with absolute paths taken from base.
        Files.writeString(config, "android_resource_apk=" + apk + "\n"
                + "android_merged_manifest=" + manifest + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n", StandardCharsets.UTF_8);
    }
}
