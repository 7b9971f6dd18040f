/*
 * Turns the AAR list into class files and patched resource XML under the target directory, then
 * runs aapt over the app's resources and the extracted ones and reworks the generated R sources. A
 * stamp file holding the AAR list decides whether extraction runs again, while resource folders
 * and library package names are gathered on every run, so an unchanged list reuses earlier output.
 * Class files from AARs named library-3.4.0* pass through renameClassRefs, and resource XML passes
 * through fixXml. Relative paths such as src/main/res resolve against the working directory, so
 * the tool must start from the project root.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven before compiling: unpacks the AARs' classes into target/classes, makes the
 * pre-AndroidX slidinguppanel classes point at AndroidX, links the app's and the AARs' resources with
 * Debian's aapt into R.java and a resource package, and writes Robolectric's test_config.properties.
 *
 * Usage: java tools/AndroidBuild.java TARGET_DIR FRAMEWORK_RES_APK AAR_PATHS
 */
public class AndroidBuild {

    private static final String APP_PACKAGE = "mbti.kickinglettuce.com.mbtidatabase";

    /**
     * Pairs are matched as plain substrings, so descriptors like
     * Landroid/support/v4/view/ViewCompat; and nested names like RecyclerView$LayoutManager are
     * renamed as well.
     */
    private static final String[][] SUPPORT_TO_ANDROIDX = {
            {"android/support/v4/view/MotionEventCompat", "androidx/core/view/MotionEventCompat"},
            {"android/support/v4/view/VelocityTrackerCompat", "androidx/core/view/VelocityTrackerCompat"},
            {"android/support/v4/view/ViewCompat", "androidx/core/view/ViewCompat"},
            {"android/support/v4/widget/ScrollerCompat", "androidx/core/widget/ScrollerCompat"},
            {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
    };

    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        List<Path> aars = new ArrayList<>();
        // Empty or blank entries from a leading, trailing or doubled separator are dropped, so an
        // empty third argument gives no AARs.
        for (String p : args[2].split(File.pathSeparator)) {
            if (!p.trim().isEmpty()) {
                aars.add(Paths.get(p.trim()));
            }
        }

        Path classes = target.resolve("classes");
        Path aarRes = target.resolve("aar-res");
        Path stamp = target.resolve("aar-res/.stamp");
        String stampText = String.join("\n", aars.toString());
        Set<String> libPackages = new LinkedHashSet<>();
        List<String> resDirs = new ArrayList<>();

        // Extraction is redone only when the stamp is missing or its text differs from the current
        // AAR list.
        boolean fresh = !Files.exists(stamp) || !new String(Files.readAllBytes(stamp), StandardCharsets.UTF_8).equals(stampText);
        if (fresh) {
            // Stale library resources must go, or aapt would still link resources from AARs no
            // longer listed.
            deleteTree(aarRes);
        }
        Files.createDirectories(classes);
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path out = aarRes.resolve(name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                libPackages.add(manifestPackage(zip));
                if (fresh) {
                    // Classes are unpacked only on a fresh run, so files from a removed AAR may
                    // stay in target/classes until it is cleaned.
                    unpackClasses(zip, classes, name.startsWith("library-3.4.0"));
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry e = entries.nextElement();
                        // Folders for API level 30 and above are left out by skipResFolder.
                        if (e.isDirectory() || !e.getName().startsWith("res/") || skipResFolder(e.getName())) {
                            continue;
                        }
                        Path dest = out.resolve(e.getName());
                        Files.createDirectories(dest.getParent());
                        byte[] data = read(zip.getInputStream(e));
                        // Only XML is rewritten; images and other binary resources are copied byte
                        // for byte.
                        if (e.getName().endsWith(".xml")) {
                            data = fixXml(e.getName(), new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(dest, data);
                    }
                }
            }
            // Checked outside the fresh branch so an earlier run's extracted folder is still
            // passed to aapt.
            if (Files.isDirectory(out.resolve("res"))) {
                resDirs.add(out.resolve("res").toString());
            }
        }
        // The app's own package is dropped so no library R overwrites the app's R, and null covers
        // AARs with no manifest or no package attribute.
        libPackages.remove(APP_PACKAGE);
        libPackages.remove(null);
        // The stamp is written only after every AAR is extracted, so a failed run leaves no stamp
        // and the next run extracts again.
        if (fresh) {
            Files.createDirectories(aarRes);
            Files.write(stamp, stampText.getBytes(StandardCharsets.UTF_8));
        }

        Path rDir = target.resolve("generated-sources/r");
        // Cleared each run so R files of packages no longer listed do not linger.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        Path apk = target.resolve("mbtidatabase.ap_");
        List<String> cmd = new ArrayList<>();
        cmd.add("aapt");
        cmd.add("package");
        cmd.add("-f");
        cmd.add("-m");
        // With --auto-add-overlay, resources that exist only in a later -S folder are added rather
        // than rejected.
        cmd.add("--auto-add-overlay");
        cmd.add("-M");
        cmd.add("src/main/AndroidManifest.xml");
        cmd.add("-I");
        cmd.add(frameworkRes);
        cmd.add("-S");
        cmd.add("src/main/res");
        for (String dir : resDirs) {
            cmd.add("-S");
            cmd.add(dir);
        }
        cmd.add("-J");
        cmd.add(rDir.toString());
        cmd.add("-F");
        cmd.add(apk.toString());
        // aapt must be on the PATH; its output goes straight to this process's console.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed");
        }

        // The app's R keeps final ids (the code switches on them) but its inner classes open up so
        // that each library's own R can extend them and find its ids by inheritance.
        Path appR = rDir.resolve(APP_PACKAGE.replace('.', '/') + "/R.java");
        String r = new String(Files.readAllBytes(appR), StandardCharsets.UTF_8);
        r = r.replace("public static final class ", "public static class ");
        Files.write(appR, r.getBytes(StandardCharsets.UTF_8));
        List<String> inner = new ArrayList<>();
        // Runs on the rewritten text, so it collects every inner type name, such as attr, id or
        // layout.
        Matcher m = Pattern.compile("public static class (\\w+)").matcher(r);
        while (m.find()) {
            inner.add(m.group(1));
        }
        // Each library R gets one empty subclass per app inner class, so library code referring to
        // its own R.id finds the app's fields.
        for (String pkg : libPackages) {
            StringBuilder sb = new StringBuilder("package ").append(pkg).append(";\n\npublic final class R {\n");
            for (String type : inner) {
                sb.append("    public static final class ").append(type).append(" extends ")
                        .append(APP_PACKAGE).append(".R.").append(type).append(" {}\n");
            }
            sb.append("}\n");
            Path libR = rDir.resolve(pkg.replace('.', '/') + "/R.java");
            Files.createDirectories(libR.getParent());
            Files.write(libR, sb.toString().getBytes(StandardCharsets.UTF_8));
        }

        // Placed in test-classes so Robolectric finds it on the test classpath; it points at the
        // manifest, the package aapt just wrote and the app package.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        String props = "android_merged_manifest=" + Paths.get("src/main/AndroidManifest.xml").toAbsolutePath() + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n";
        Files.write(config, props.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * For example res/values-night-v31/values.xml gives 31 and is skipped, while
     * res/drawable-hdpi-v4/a.xml gives 4 and is kept; folders without a -v suffix never match.
     */
    private static boolean skipResFolder(String name) {
        Matcher m = Pattern.compile("^res/[^/]*-v(\\d+)(-[^/]*)?/").matcher(name);
        return m.find() && Integer.parseInt(m.group(1)) >= 30;
    }

    /** Rewrites the AAPT2-era XML that aapt 1 rejects. */
    private static String fixXml(String name, String xml) {
        // Value files get element rewrites: <id name="a"/> becomes <item type="id" name="a"/>,
        // format is removed from android: attr declarations, and <dimen name="w">50%</dimen>
        // becomes a fraction item.
        if (name.startsWith("res/values")) {
            xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            xml = xml.replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:");
            xml = xml.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
            xml = xml.replaceAll("<dimen name=\"([^\"]+)\">(-?[0-9.]+%)</dimen>",
                    "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
        } else {
            // In layouts and other files, every @id/ reference becomes @+id/, so the id is
            // declared wherever it is used.
            xml = xml.replaceAll("\"@id/", "\"@+id/");
        }
        return xml;
    }

    /**
     * Reads the package attribute from the AAR's plain-text manifest with a regex; returns null
     * when either is missing.
     */
    private static String manifestPackage(ZipFile zip) throws IOException {
        ZipEntry e = zip.getEntry("AndroidManifest.xml");
        if (e == null) {
            return null;
        }
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(read(zip.getInputStream(e)), StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    private static void unpackClasses(ZipFile aar, Path classes, boolean supportLibrary) throws IOException {
        Enumeration<? extends ZipEntry> entries = aar.entries();
        while (entries.hasMoreElements()) {
            ZipEntry e = entries.nextElement();
            // Both the main classes.jar and any jars bundled under libs/ are unpacked, all into
            // the same classes folder.
            if (e.getName().equals("classes.jar") || (e.getName().startsWith("libs/") && e.getName().endsWith(".jar"))) {
                try (ZipInputStream jar = new ZipInputStream(aar.getInputStream(e))) {
                    ZipEntry c;
                    while ((c = jar.getNextEntry()) != null) {
                        if (c.isDirectory() || !c.getName().endsWith(".class")) {
                            continue;
                        }
                        // ZipInputStream reports end of stream at the end of the current entry, so
                        // this reads just one class file.
                        byte[] data = read(jar);
                        if (supportLibrary) {
                            data = renameClassRefs(data);
                        }
                        Path dest = classes.resolve(c.getName());
                        Files.createDirectories(dest.getParent());
                        Files.write(dest, data);
                    }
                }
            }
        }
    }

    /** Renames support-library class names in a class file's constant pool (its Utf8 entries). */
    private static byte[] renameClassRefs(byte[] in) {
        // The first ten bytes are magic, minor and major version, and constant pool count, copied
        // unchanged.
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length + 256);
        out.write(in, 0, 10);
        // The count is one more than the number of pool slots, since slot 0 is unused; hence the
        // loop starts at 1.
        int count = ((in[8] & 0xff) << 8) | (in[9] & 0xff);
        int pos = 10;
        // Each case copies one entry's fixed size: the tag byte plus its operands.
        for (int i = 1; i < count; i++) {
            int tag = in[pos] & 0xff;
            int len;
            switch (tag) {
                // A Utf8 entry whose text changes gets a new length, for example
                // android/support/v4/view/ViewCompat (34 bytes) becomes
                // androidx/core/view/ViewCompat (29 bytes), so the output length field is
                // rewritten and later entries shift.
                case 1:
                    int n = ((in[pos + 1] & 0xff) << 8) | (in[pos + 2] & 0xff);
                    String s = new String(in, pos + 3, n, StandardCharsets.UTF_8);
                    for (String[] pair : SUPPORT_TO_ANDROIDX) {
                        s = s.replace(pair[0], pair[1]);
                    }
                    byte[] b = s.getBytes(StandardCharsets.UTF_8);
                    out.write(1);
                    out.write(b.length >> 8);
                    out.write(b.length & 0xff);
                    out.write(b, 0, b.length);
                    pos += 3 + n;
                    continue;
                // Long and Double take two pool slots, so the slot counter is advanced an extra
                // step.
                case 5:
                case 6:
                    len = 9;
                    i++;
                    break;
                case 3: case 4: case 12: case 17: case 18:
                    len = 5;
                    break;
                case 9: case 10: case 11:
                    len = 5;
                    break;
                case 7: case 8: case 16: case 19: case 20:
                    len = 3;
                    break;
                case 15:
                    len = 4;
                    break;
                default:
                    throw new IllegalStateException("constant pool tag " + tag);
            }
            out.write(in, pos, len);
            pos += len;
        }
        // Everything after the pool refers to entries by index, not by offset, so it is copied as
        // is.
        out.write(in, pos, in.length - pos);
        return out.toByteArray();
    }

    /**
     * Reads the stream to its end without closing it; callers own the stream.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) {
            return;
        }
        // Paths are collected first so the deletion runs after the walk's stream is closed.
        List<Path> paths = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(dir)) {
            Iterator<Path> it = walk.iterator();
            while (it.hasNext()) {
                paths.add(it.next());
            }
        }
        // Deepest paths first, so each folder is empty when it is deleted.
        for (int i = paths.size() - 1; i >= 0; i--) {
            paths.get(i).toFile().delete();
        }
    }
}
