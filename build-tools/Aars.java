// Build step run by the pom (generate-sources), as a single-file program with jetifier on its classpath:
// jetifies the support-library AARs, unpacks every AAR's classes into target/classes, its resources
// into target/libres and its assets into target/libassets, makes R and resources.ap_ with Debian's aapt
// and writes Robolectric's test_config.
// Arguments: <project dir> <framework-res.apk>
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class Aars {
    /** AARs built on the old support library: their bytecode and resources are rewritten to androidx. */
    static final List<String> SUPPORT_AARS = List.of("materialdrawer-", "materialize-", "iconics-core-", "library-1.1.5", "picasso-");
    static final Pattern ID_SHORTHAND = Pattern.compile("<id name=\"([^\"]+)\"\\s*/>");
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    /**
     * Runs the steps in a fixed order: jetify and unpack each AAR, unpack the test-only AARs,
     * write the markers and lists, then run aapt only if the app manifest exists, and finally
     * write the test config and compile R. Both arguments are required.
     */
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path frameworkRes = Path.of(args[1]);
        Path target = base.resolve("target");
        Path aars = target.resolve("aars");
        Path jetified = target.resolve("aars-jetified");
        Path classes = target.resolve("classes");
        Path libres = target.resolve("libres");
        Path libassets = target.resolve("libassets");
        // Only these two folders are created up front; the libres, libassets and stamp folders are
        // created per file, as entries are written.
        Files.createDirectories(jetified);
        Files.createDirectories(classes);

        List<Path> inputs;
        // Sorting by path fixes the order of resDirs and packages, and that order is the order of
        // the -S flags given to aapt.
        try (Stream<Path> s = Files.list(aars)) {
            inputs = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        List<String> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        StringBuilder libresList = new StringBuilder();
        for (Path aar : inputs) {
            String name = aar.getFileName().toString();
            Path used = aar;
            // Matches on the file-name prefix, so any archive whose name begins with picasso- is
            // jetified whatever version follows.
            if (SUPPORT_AARS.stream().anyMatch(name::startsWith)) {
                used = jetified.resolve(name);
                // Jetifies again only when the output is missing or older than the input AAR. An
                // output with the same modification time counts as up to date.
                if (!Files.exists(used) || Files.getLastModifiedTime(used).compareTo(Files.getLastModifiedTime(aar)) < 0) {
                    Processor processor = Processor.Companion.createProcessor3(
                            ConfigParser.INSTANCE.loadDefaultConfig(), false, false, true, false, false, null);
                    processor.transform2(Set.of(new FileMapping(aar.toFile(), used.toFile())), true, false);
                }
            }
            // Drops the four-character ".aar" extension; for example, foo.aar gives foo, which
            // names both the stamp file and the res subfolder.
            String stem = name.substring(0, name.length() - 4);
            // The stamp's existence marks this AAR as unpacked, and its content records which
            // archive was used, original or jetified.
            Path stamp = target.resolve("aars-unpacked").resolve(stem);
            Path res = libres.resolve(stem);
            try (ZipFile zip = new ZipFile(used.toFile())) {
                // Every AAR must carry AndroidManifest.xml at its root. PACKAGE.find() takes the
                // first package attribute in the text, and pkg is null when none is found.
                String manifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(), StandardCharsets.UTF_8);
                Matcher m = PACKAGE.matcher(manifest);
                String pkg = m.find() ? m.group(1) : null;
                // hasRes is computed on every run, even when unpacking is skipped, so a res folder
                // unpacked by an earlier run is still handed to aapt.
                boolean hasRes = zip.stream().anyMatch(e -> !e.isDirectory() && e.getName().startsWith("res/"));
                // All AARs are unpacked again when the classes marker is missing, as after
                // target/classes was cleaned. The marker is only written at the end, so an
                // interrupted run also unpacks everything again.
                if (!Files.exists(stamp) || !Files.exists(classes.resolve(".aars-unpacked"))) {
                    for (ZipEntry e : zip.stream().collect(Collectors.toList())) {
                        // The jars expand into the one shared classes folder. Because unzip
                        // replaces existing files, a same-named class from a later AAR in sorted
                        // order overwrites an earlier one.
                        if (e.getName().equals("classes.jar") || (e.getName().startsWith("libs/") && e.getName().endsWith(".jar"))) {
                            try (InputStream in = zip.getInputStream(e)) {
                                unzip(in, classes);
                            }
                        } else if (!e.isDirectory() && e.getName().startsWith("res/")) {
                            // Removes "res/", so res/values/strings.xml lands in
                            // libres/<stem>/values/strings.xml.
                            Path out = res.resolve(e.getName().substring(4));
                            Files.createDirectories(out.getParent());
                            byte[] data = zip.getInputStream(e).readAllBytes();
                            // The "res/values" prefix also matches qualified folders such as
                            // values-v21, so the id rewrite applies to all of them.
                            if (e.getName().startsWith("res/values") && e.getName().endsWith(".xml")) {
                                String xml = new String(data, StandardCharsets.UTF_8);
                                // For example, <id name="foo" /> becomes <item type="id"
                                // name="foo"/>. Only self-closing elements that have just a name
                                // attribute match.
                                data = ID_SHORTHAND.matcher(xml).replaceAll("<item type=\"id\" name=\"$1\"/>")
                                        .getBytes(StandardCharsets.UTF_8);
                            }
                            Files.write(out, data);
                        } else if (!e.isDirectory() && e.getName().startsWith("assets/")) {
                            // Removes "assets/". All AARs share one assets folder, so a file
                            // written later with the same name replaces the earlier one.
                            Path out = libassets.resolve(e.getName().substring(7));
                            Files.createDirectories(out.getParent());
                            Files.write(out, zip.getInputStream(e).readAllBytes());
                        }
                    }
                    Files.createDirectories(stamp.getParent());
                    // The stamp is written only after every entry, so a failure partway through
                    // leaves no stamp and the AAR is unpacked again next time.
                    Files.writeString(stamp, used.toString());
                }
                // An AAR without resources, or without a package attribute, is left out of both
                // aapt and libres.txt.
                if (hasRes && pkg != null) {
                    resDirs.add(res.toString());
                    packages.add(pkg);
                    // Each line of libres.txt reads "<res folder> <package>".
                    libresList.append(res).append(' ').append(pkg).append('\n');
                }
            }
        }
        // AARs that only the tests use (Robolectric's androidx.test) go to the test classes
        Path testClasses = target.resolve("test-classes");
        try (Stream<Path> s = Files.list(target.resolve("aars-test"))) {
            // Test AARs whose file name also appears in target/aars are skipped, because those
            // were already unpacked into classes. Only classes.jar is taken, and it is taken on
            // every run.
            for (Path aar : s.filter(p -> !Files.exists(aars.resolve(p.getFileName()))).collect(Collectors.toList())) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    unzip(zip.getInputStream(zip.getEntry("classes.jar")), testClasses);
                }
            }
        }
        Files.writeString(classes.resolve(".aars-unpacked"), "unpacked");
        Files.writeString(target.resolve("libres.txt"), libresList.toString());

        Path rClasses = target.resolve("r-classes");
        // The trimmed deps-cp.txt gets the classes and r-classes folders appended with ':'. For
        // example, "a.jar\n" becomes "a.jar:<target>/classes:<target>/r-classes".
        Files.writeString(target.resolve("cp.txt"), Files.readString(target.resolve("deps-cp.txt")).trim()
                + ":" + classes + ":" + rClasses);

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        // Without an app manifest, cp.txt and libres.txt are already written, but no R, no
        // resources.ap_ and no test config are produced.
        if (!Files.exists(manifest)) {
            System.out.println("Aars: no manifest yet, aapt skipped");
            return;
        }
        Path rDir = target.resolve("generated-sources/r");
        Files.createDirectories(rDir);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-S", base.resolve("src/main/res").toString()));
        Path stubRes = base.resolve("stubs/res");
        if (Files.isDirectory(stubRes)) {
            // Inserted at the front of resDirs, so the stub resources follow the app's own res and
            // come before every library folder in the -S order.
            resDirs.add(0, stubRes.toString());
        }
        for (String dir : resDirs) {
            cmd.add("-S");
            cmd.add(dir);
        }
        // libassets exists only if some AAR, in this run or an earlier one, wrote an asset.
        if (Files.isDirectory(libassets)) {
            cmd.addAll(List.of("-A", libassets.toString()));
        }
        Path apk = target.resolve("resources.ap_");
        // --extra-packages makes aapt generate an R class for each library package as well, with
        // the packages joined by ':'.
        cmd.addAll(List.of("-I", frameworkRes.toString(), "-J", rDir.toString(),
                "--extra-packages", String.join(":", packages), "-F", apk.toString()));
        // inheritIO puts aapt's output into the build log, and a non-zero exit stops the build
        // with an exception.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // Written under test-classes so the tests find it on the classpath. The absolute paths
        // resolve whatever the working directory is.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_merged_manifest=" + manifest.toAbsolutePath() + "\n"
                + "android_custom_package=com.draralor.automap\n");

        // Classpath and compiled R for compiling single files outside Maven
        Files.createDirectories(rClasses);
        // Compiles every R source aapt generated into r-classes, the folder cp.txt already lists.
        List<String> javac = new ArrayList<>(List.of("javac", "-nowarn", "-d", rClasses.toString()));
        try (Stream<Path> s = Files.walk(rDir)) {
            s.filter(p -> p.toString().endsWith(".java")).forEach(p -> javac.add(p.toString()));
        }
        if (new ProcessBuilder(javac).inheritIO().start().waitFor() != 0) {
            throw new IllegalStateException("javac R failed");
        }
    }

    /**
     * Skips directory entries, META-INF entries and any entry whose normalized path leaves dir,
     * such as ../x. Files.copy reads only the current entry. The stream is left open for the
     * caller to close.
     */
    static void unzip(InputStream in, Path dir) throws IOException {
        ZipInputStream zip = new ZipInputStream(in);
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            Path out = dir.resolve(e.getName()).normalize();
            if (e.isDirectory() || !out.startsWith(dir) || e.getName().startsWith("META-INF/")) {
                continue;
            }
            Files.createDirectories(out.getParent());
            Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
