/*
 * Everything runs in one pass of main, and the steps must stay in order. First it reads the
 * exclusion globs and copies the sources. Then each AAR, in sorted name order, is unpacked into
 * one shared jar stream; a single set of written entry names lets the first AAR to supply an entry
 * win. Each AAR's res directory and manifest package are also collected along the way. The jar
 * must be closed before aapt runs, because aapt is handed every staged res directory and package
 * name. The properties file is written last and points at the package aapt produced.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by exec-maven-plugin at generate-sources (java build/Prep.java BASEDIR TARGET EXCLUDED):
 * copies src/main/java less the files not built yet to TARGET/src, gathers the classes of every AAR in
 * TARGET/aars into TARGET/aar-classes.jar (a system-scope dependency: kotlinc misreads nested classes
 * from a class folder), stages the AARs' res (rewritten for aapt1), runs aapt to make R and
 * TARGET/resources.ap_, and writes Robolectric's test_config.properties.
 */
public class Prep {
    /**
     * Passed to aapt with -I so the app's res can refer to the platform's resources.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /** Library R classes that the first commit holds itself. */
    static final Set<String> OWN_R = Set.of("androidx.lifecycle.runtime");
    /** The project's other packages whose code reads R without an import. */
    static final List<String> PROJECT_R = List.of("com.jalrafen.billing", "com.jalrafen.googlebilling", "com.jalrafen.resourcelib");

    public static void main(String[] args) throws Exception {
        // Argument 0 is the project base directory, 1 is the build directory, and 2 is optional.
        Path base = Paths.get(args[0]), target = Paths.get(args[1]);
        List<PathMatcher> excluded = new ArrayList<>();
        for (String glob : (args.length > 2 ? args[2] : "").trim().split("\\s+"))
            if (!glob.isEmpty()) excluded.add(FileSystems.getDefault().getPathMatcher("glob:" + glob));
        copySources(base.resolve("src/main/java"), target.resolve("src"), excluded);
        deleteTree(target.resolve("kaptStubs"));

        Path staged = target.resolve("aar-res");
        // Cleared each run so res files from an AAR that is no longer present do not linger.
        deleteTree(staged);
        Path jar = target.resolve("aar-classes.jar");
        ZipOutputStream classes = new ZipOutputStream(Files.newOutputStream(jar));
        // Shared by every AAR, so a duplicate entry name keeps the copy from the AAR that sorts
        // first.
        Set<String> written = new HashSet<>();
        List<String> resDirs = new ArrayList<>(), packages = new ArrayList<>(PROJECT_R);
        List<Path> aars;
        try (Stream<Path> s = Files.list(target.resolve("aars"))) {
            // Sorting fixes the order of both the duplicate-entry winner and the -S directories
            // handed to aapt.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        for (Path aar : aars) {
            // Each AAR is staged under its own file name without the suffix, e.g. core-1.aar into
            // aar-res/core-1.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path resOut = staged.resolve(name);
            String pkg = unpackAar(aar, classes, written, resOut);
            // An AAR's res reaches aapt only if its manifest gave a package and it held at least
            // one res file.
            if (pkg != null && Files.isDirectory(resOut)) {
                resDirs.add(resOut.toString());
                // The list starts with PROJECT_R, and each package is added once, so aapt emits
                // one R class per name.
                if (!packages.contains(pkg) && !OWN_R.contains(pkg)) packages.add(pkg);
            }
        }

        // Closing writes the zip's central directory; without it the jar is unreadable.
        classes.close();

        Path gen = target.resolve("generated-sources/r");
        // Cleared so R classes for packages dropped from the list do not survive.
        deleteTree(gen);
        Files.createDirectories(gen);
        // -f overwrites output, -m makes package directories under -J, and --auto-add-overlay lets
        // the later -S directories add new resources instead of failing.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
        cmd.addAll(List.of("-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) cmd.addAll(List.of("-S", r));
        // aapt takes the extra packages colon-joined, e.g. "a.b:c.d".
        cmd.addAll(List.of("--extra-packages", String.join(":", packages)));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // inheritIO puts aapt's messages in the build log; a non-zero exit stops the build here.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path config = target.resolve("test-config/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Absolute paths make the file usable whatever the working directory of the test run.
        Files.writeString(config, "android_resource_apk=" + target.resolve("resources.ap_").toAbsolutePath() + "\n"
                + "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml").toAbsolutePath() + "\n"
                + "android_custom_package=com.jalrafen.audiobible\n");
    }

    static void copySources(Path from, Path to, List<PathMatcher> excluded) throws IOException {
        // The copy is rebuilt from empty, so files excluded or deleted since the last run
        // disappear; this is also why Files.copy needs no replace option.
        deleteTree(to);
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path rel = from.relativize(f);
                // A file whose relative path matches any exclusion glob is skipped.
                if (excluded.stream().anyMatch(m -> m.matches(rel))) continue;
                Files.createDirectories(to.resolve(rel).getParent());
                Files.copy(f, to.resolve(rel));
            }
        }
    }

    /** Copies classes.jar and libs/*.jar into the classes jar, res/ (rewritten) into resOut; returns the manifest package. */
    static String unpackAar(Path aar, ZipOutputStream classes, Set<String> written, Path resOut) throws IOException {
        String pkg = null;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) { unjar(in, classes, written); }
                } else if (n.equals("AndroidManifest.xml")) {
                    // Decoded with the platform default charset; the first package="..." attribute
                    // found is taken, and null is returned if there is none.
                    String m = new String(zip.getInputStream(e).readAllBytes());
                    Matcher mm = Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                    if (mm.find()) pkg = mm.group(1);
                } else if (n.startsWith("res/")) {
                    // The "res/" prefix is cut, so res/values/values.xml lands at
                    // resOut/values/values.xml.
                    Path out = resOut.resolve(n.substring(4));
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    // Only XML is rewritten; images and other binary res are copied byte for byte.
                    if (n.endsWith(".xml")) data = rewrite(n, new String(data, "UTF-8")).getBytes("UTF-8");
                    Files.write(out, data);
                }
            }
        }
        return pkg;
    }

    static void unjar(InputStream in, ZipOutputStream classes, Set<String> written) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            String n = e.getName();
            // Directories, module-info.class and META-INF entries are skipped, except services
            // files and .kotlin_module files. Because && binds tighter than ||, the three META-INF
            // tests form one condition.
            if (e.isDirectory() || n.endsWith("module-info.class")
                    || n.startsWith("META-INF/") && !n.startsWith("META-INF/services/") && !n.endsWith(".kotlin_module")) continue;
            // Kotlin finds a library's top-level functions through its .kotlin_module, whatever its name.
            if (n.endsWith(".kotlin_module") && written.contains(n)) n = n.replace("META-INF/", "META-INF/" + written.size() + "_");
            // Set.add returns false for a name already written, so later copies are dropped.
            if (!written.add(n)) continue;
            classes.putNextEntry(new ZipEntry(n));
            // Copies only the current entry's bytes; the next getNextEntry moves on.
            z.transferTo(classes);
            classes.closeEntry();
        }
    }

    /** What aapt1 rejects in aapt2-era library res. */
    static String rewrite(String name, String xml) {
        // Matches values and qualified folders such as values-v21 alike.
        if (name.contains("/values")) {
            // <id name="x"/> and the empty <id name="x"></id> both become <item type="id"
            // name="x"/>.
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
            // A format attribute is dropped from any attr in the android: namespace, in either
            // attribute order. For example, <attr name="android:textColor" format="color"/>
            // becomes <attr name="android:textColor"/>.
            xml = xml.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<attr\\s+format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
            // A dimen whose value ends in %, e.g. 50%, is turned into a fraction item.
            xml = xml.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            Map<String, String> macros = new HashMap<>();
            // Macros are collected before they are stripped, then every @macro/name reference in
            // the same file is replaced by the macro's literal text.
            Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(xml);
            while (m.find()) macros.put(m.group(1), m.group(2));
            xml = xml.replaceAll("\\s*<macro name=\"[^\"]+\">[^<]*</macro>", "");
            for (Map.Entry<String, String> e : macros.entrySet()) xml = xml.replace("@macro/" + e.getKey(), e.getValue());
        } else if (name.startsWith("res/layout")) {
            // Covers every folder named res/layout*, including qualified ones. Each @id/ reference
            // becomes @+id/, so the id is declared wherever it is used.
            xml = xml.replace("\"@id/", "\"@+id/");
        }
        return xml;
    }

    static void deleteTree(Path dir) throws IOException {
        // A missing directory is a no-op.
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order visits children before their parents, so every directory is empty when
            // it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
