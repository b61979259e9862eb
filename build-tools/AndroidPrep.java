/*
 * Android build step run by pom.xml in `initialize` (java build-tools/AndroidPrep.java key=value ...).
 * 1. Unpacks each AAR's classes.jar and libs/*.jar into target/classes (test AARs: target/test-classes),
 *    once per AAR set (a changed set wipes and redoes the class dir).
 * 2. Copies every res dir (the AARs' and src/main/res) for Debian's aapt (Android 10, framework API 29):
 *    <id name="x"/> -> <item name="x" type="id"/>; android: attributes the framework-res.apk lacks are
 *    dropped (styleable entries too, remembered for step 5).
 * 3. Writes target/android/AndroidManifest.xml: src/main/AndroidManifest.xml plus the test AARs'
 *    <activity> elements (e.g. ui-test-manifest's androidx.activity.ComponentActivity).
 * 4. Runs aapt once over all res (and src/main/assets, if any): R.java for the app package and each
 *    AAR package with a non-empty R.txt (test AARs' R -> the test gen dir), resources.ap_ for Robolectric.
 *    Skipped when no input changed.
 * 5. Puts each dropped styleable attr back into every R.java (id from android-all's android.R$attr,
 *    array kept sorted, index fields renumbered), e.g. ColorStateListItem_android_lStar.
 */
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AndroidPrep {
    /**
     * Holds the key=value arguments parsed in main; every step reads its paths from here, so a
     * missing key reaches Path.of as null.
     */
    static final Map<String, String> arg = new HashMap<>();
    /**
     * Cache for frameworkAttrs(): null until the first call runs the aapt dump, then reused by
     * every later fixXml call in the same run.
     */
    static Set<String> frameworkAttrs;

    /**
     * Each argument is split at its first '=', so a value may itself contain '='; a repeated key
     * keeps its last value, and an argument without '=' makes substring throw before any work
     * starts.
     */
    public static void main(String[] args) throws Exception {
        for (String s : args) {
            int i = s.indexOf('=');
            arg.put(s.substring(0, i), s.substring(i + 1));
        }
        // Checked first so a missing framework package fails with the install hint before anything
        // is unpacked or deleted.
        if (!Files.exists(Path.of(arg.get("framework")))) {
            throw new IllegalStateException("missing " + arg.get("framework") + ": apt-get install -y aapt android-framework-res unzip");
        }
        Path out = Path.of(arg.get("out"));
        // Both lists are sorted by path, so unpack order, res dir order and the aapt command are
        // the same on every run.
        List<Path> aars = aarsIn(arg.get("aars")), testAars = aarsIn(arg.get("testAars"));
        // Test AARs are unpacked before the manifest merge because mergeManifest reads each one's
        // AndroidManifest.xml from out/aar/<name>.
        unpackAll(aars, Path.of(arg.get("classes")), out);
        unpackAll(testAars, Path.of(arg.get("testClasses")), out);
        Path manifest = mergeManifest(Path.of(arg.get("manifest")), testAars, out);
        runAapt(manifest, aars, testAars, out);
    }

    /**
     * Lists only the direct children of dir; a missing dir makes Files.list throw instead of
     * giving an empty list.
     */
    static List<Path> aarsIn(String dir) throws IOException {
        try (Stream<Path> s = Files.list(Path.of(dir))) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Strips only a trailing ".aar": "core-1.2.aar" gives "core-1.2".
     */
    static String name(Path aar) {
        return aar.getFileName().toString().replaceFirst("\\.aar$", "");
    }

    // ---- 1. classes -----------------------------------------------------------------------------

    static void unpackAll(List<Path> aars, Path classes, Path out) throws Exception {
        // The record lives inside the class dir, so wiping that dir also wipes the record and
        // forces a full redo.
        Path list = classes.resolve("META-INF/unpacked-aars.txt");
        Set<String> want = aars.stream().map(AndroidPrep::name).collect(Collectors.toCollection(TreeSet::new));
        Set<String> have = Files.exists(list) ? new TreeSet<>(Files.readAllLines(list)) : new TreeSet<>();
        // Only a removal forces the wipe: with have {a, b}, want {a, b, c} keeps the dir and
        // unpacks just c, while want {a} clears everything because a's set no longer covers b.
        if (!want.containsAll(have)) { // an AAR went away: its classes must go too
            System.out.println("[android] AAR set changed, clearing " + classes);
            deleteTree(classes);
            have.clear();
        }
        for (Path aar : aars) {
            String n = name(aar);
            Path dir = out.resolve("aar").resolve(n);
            // Both the record entry and the .done marker are required; the marker is written only
            // after every jar and res copy for this AAR, so an interrupted unpack is redone.
            if (have.contains(n) && Files.exists(dir.resolve(".done"))) continue;
            // Clears any partial extraction left by an earlier interrupted run before unzipping
            // again.
            deleteTree(dir);
            Files.createDirectories(dir);
            // -o overwrites without prompting, and -q keeps unzip's per-file listing out of the
            // build log.
            exec(List.of("unzip", "-qo", aar.toString(), "-d", dir.toString()));
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) {
                try (Stream<Path> s = Files.list(dir.resolve("libs"))) {
                    // classes.jar is unpacked first, then libs jars in name order; with -o a later
                    // jar's entry replaces an earlier one of the same path.
                    s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
                }
            }
            Files.createDirectories(classes);
            for (Path jar : jars) {
                exec(List.of("unzip", "-qo", jar.toString(), "-d", classes.toString()));
            }
            // AAR res is rewritten without warnings; its copy and .stripped list go to
            // out/res/<name>, which runAapt later passes to aapt and scans.
            if (Files.isDirectory(dir.resolve("res"))) sanitizeRes(dir.resolve("res"), out.resolve("res").resolve(n), false);
            Files.writeString(dir.resolve(".done"), "");
            have.add(n);
            Files.createDirectories(list.getParent());
            // The record is rewritten after each AAR, so progress survives a failure in a later
            // one.
            Files.write(list, have);
        }
    }

    // ---- 2. res for Debian's aapt -----------------------------------------------------------------

    static final Pattern ID_TAG = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    /**
     * The pattern includes the leading whitespace, so a dropped attribute leaves no double space;
     * values holding a quote are not matched.
     */
    static final Pattern ANDROID_ATTR = Pattern.compile("\\s+android:([A-Za-z0-9_]+)=\"[^\"]*\"");
    /**
     * Group 1 is a declare-styleable name, group 2 a self-closed <attr name="android:x"/>
     * reference, and group 3 a style <item name="android:x">value</item>.
     */
    static final Pattern STYLEABLE_OR_ATTR = Pattern.compile(
            "<declare-styleable\\s+name=\"([^\"]+)\"|<attr\\s+name=\"android:([A-Za-z0-9_]+)\"\\s*/>|"
                    + "<item\\s+name=\"android:([A-Za-z0-9_]+)\"[^>]*>[^<]*</item>");

    /** Copies res to dest with the rewrites; writes dest + ".stripped" (lines "Styleable attr"). */
    static void sanitizeRes(Path res, Path dest, boolean warn) throws Exception {
        // The destination is rebuilt from scratch so files deleted from the source res do not
        // linger in the copy.
        deleteTree(dest);
        Set<String> stripped = new TreeSet<>();
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        for (Path f : files) {
            Path to = dest.resolve(res.relativize(f).toString());
            Files.createDirectories(to.getParent());
            if (!f.toString().endsWith(".xml")) {
                Files.copy(f, to, StandardCopyOption.COPY_ATTRIBUTES);
                continue;
            }
            String text = Files.readString(f, StandardCharsets.UTF_8);
            String fixed = fixXml(text, stripped, res.relativize(f).toString(), warn);
            Files.writeString(to, fixed, StandardCharsets.UTF_8);
        }
        // The .stripped file is written even when empty; the TreeSet keeps its lines sorted and
        // without duplicates.
        Files.write(Path.of(dest + ".stripped"), stripped);
    }

    static String fixXml(String text, Set<String> stripped, String file, boolean warn) throws Exception {
        // The <id> rewrite runs on every file, even one without android: attributes.
        String s = ID_TAG.matcher(text).replaceAll("<item name=\"$1\" type=\"id\"/>");
        // Files with no android: text skip both passes, and with them the aapt dump in
        // frameworkAttrs().
        if (!s.contains("android:")) return s;
        Set<String> known = frameworkAttrs();
        StringBuilder b = new StringBuilder();
        Matcher m = ANDROID_ATTR.matcher(s);
        // First pass: removes each android:name="value" attribute whose name the framework package
        // does not define, keeping the rest verbatim.
        while (m.find()) {
            boolean drop = !known.contains(m.group(1));
            if (drop && warn) System.out.println("[android] " + file + ": dropped android:" + m.group(1) + " (unknown to aapt)");
            // The kept text goes through quoteReplacement because a '$' or '\' in an attribute
            // value would otherwise be read as a group reference.
            m.appendReplacement(b, drop ? "" : Matcher.quoteReplacement(m.group()));
        }
        m.appendTail(b);
        s = b.toString();
        b = new StringBuilder();
        m = STYLEABLE_OR_ATTR.matcher(s);
        String styleable = null;
        // Second pass: walks styleable headers and android: attr or item references in document
        // order, so each attr is credited to the last declare-styleable seen before it.
        while (m.find()) {
            String keep = m.group();
            if (m.group(1) != null) styleable = m.group(1);
            String attr = m.group(2) != null ? m.group(2) : m.group(3);
            if (attr != null && !known.contains(attr)) {
                keep = "";
                // Only styleable attrs are recorded: <declare-styleable name="ColorStateListItem">
                // followed by <attr name="android:lStar"/> records "ColorStateListItem lStar",
                // while a dropped style item is removed without a record.
                if (m.group(2) != null && styleable != null) stripped.add(styleable + " " + attr);
                if (warn) System.out.println("[android] " + file + ": dropped android:" + attr + " (unknown to aapt)");
            }
            m.appendReplacement(b, Matcher.quoteReplacement(keep));
        }
        m.appendTail(b);
        return b.toString();
    }

    /** Attribute names of Debian's framework-res.apk (API 29). */
    static Set<String> frameworkAttrs() throws Exception {
        if (frameworkAttrs == null) {
            Process p;
            try {
                // stderr is merged into stdout so a failing dump's error text ends up in the
                // exception message.
                p = new ProcessBuilder("aapt", "dump", "resources", arg.get("framework")).redirectErrorStream(true).start();
            } catch (IOException e) {
                throw new IllegalStateException("aapt not found: apt-get install -y aapt android-framework-res unzip", e);
            }
            // The whole output is read before waitFor, so a large dump cannot block the process on
            // a full pipe.
            String dump = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IllegalStateException("aapt dump resources failed:\n" + dump);
            frameworkAttrs = new TreeSet<>();
            // Keeps only the names from "spec resource 0x... android:attr/NAME" lines; other
            // resource types are ignored.
            Matcher m = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/([A-Za-z0-9_]+)").matcher(dump);
            while (m.find()) frameworkAttrs.add(m.group(1));
        }
        return frameworkAttrs;
    }

    // ---- 3. manifest ---------------------------------------------------------------------------

    static Path mergeManifest(Path appManifest, List<Path> testAars, Path out) throws Exception {
        if (!Files.exists(appManifest)) throw new IllegalStateException("missing " + appManifest);
        String app = Files.readString(appManifest, StandardCharsets.UTF_8);
        // The placeholder is replaced only when the manifest declares a package attribute;
        // otherwise ${applicationId} stays as written.
        Matcher pkg = Pattern.compile("<manifest[^>]*\\spackage=\"([^\"]+)\"").matcher(app);
        if (pkg.find()) app = app.replace("${applicationId}", pkg.group(1));
        StringBuilder extra = new StringBuilder();
        for (Path aar : testAars) {
            Path m = out.resolve("aar").resolve(name(aar)).resolve("AndroidManifest.xml");
            if (Files.exists(m)) extra.append(activities(Files.readString(m, StandardCharsets.UTF_8)));
        }
        if (extra.length() > 0) {
            // The marker comment and closing indent are added only when at least one test activity
            // was found.
            extra.insert(0, "\n        <!-- test AARs' activities, added by the build -->").append("\n    ");
        }
        String merged;
        // Activities go before the last </application>; a self-closed <application .../> is opened
        // up around them, and a manifest without one gets a new <application> before </manifest>.
        int end = app.lastIndexOf("</application>");
        if (end >= 0) {
            merged = app.substring(0, end) + extra + app.substring(end);
        } else {
            Matcher selfClosed = Pattern.compile("<application([^>]*?)/>").matcher(app);
            merged = selfClosed.find()
                    ? app.substring(0, selfClosed.start()) + "<application" + selfClosed.group(1) + ">" + extra
                            + "</application>" + app.substring(selfClosed.end())
                    : app.replace("</manifest>", "<application>" + extra + "</application></manifest>");
        }
        Path to = out.resolve("AndroidManifest.xml");
        // Reading the previous output lets an unchanged manifest skip the rewrite, so the
        // dropped-attribute warnings print once per change rather than on every build.
        String before = Files.exists(to) ? Files.readString(to, StandardCharsets.UTF_8) : "";
        String fixed = forAapt(merged, false);
        if (!fixed.equals(before)) { // (re)write, and tell what was dropped, only when it changed
            Files.createDirectories(out);
            Files.writeString(to, forAapt(merged, true), StandardCharsets.UTF_8);
        }
        return to;
    }

    /** The manifest with what Debian's aapt rejects dropped (newer attributes and foregroundServiceType flags). */
    static String forAapt(String manifest, boolean warn) throws Exception {
        // The manifest is filtered with the same attribute rules as res, using a throwaway
        // stripped set since a manifest has no styleables.
        String s = fixXml(manifest, new TreeSet<>(), "AndroidManifest.xml", warn);
        Set<String> api29 = Set.of("dataSync", "mediaPlayback", "phoneCall", "location", "connectedDevice", "mediaProjection");
        Matcher t = Pattern.compile("\\s+android:foregroundServiceType=\"([^\"]*)\"").matcher(s);
        StringBuilder b = new StringBuilder();
        while (t.find()) {
            // The flags are trimmed and kept in their order if in the API 29 list:
            // "dataSync|specialUse" becomes "dataSync", and "specialUse" alone removes the
            // attribute.
            String kept = Arrays.stream(t.group(1).split("\\|")).map(String::trim).filter(api29::contains)
                    .collect(Collectors.joining("|"));
            if (warn && !kept.equals(t.group(1))) {
                System.out.println("[android] AndroidManifest.xml: foregroundServiceType=\"" + t.group(1) + "\" -> \"" + kept + "\" for aapt");
            }
            t.appendReplacement(b, Matcher.quoteReplacement(kept.isEmpty() ? "" : " android:foregroundServiceType=\"" + kept + "\""));
        }
        return t.appendTail(b).toString();
    }

    /** The <activity> elements (self-closed or not) of a library manifest, as text. */
    static String activities(String manifest) {
        StringBuilder b = new StringBuilder();
        // The word boundary stops "<activityX" from matching; each match is copied from its start
        // to its own end.
        Matcher m = Pattern.compile("<activity\\b").matcher(manifest);
        while (m.find()) {
            int close = manifest.indexOf('>', m.start());
            // The element is self-closed when the first '>' after the tag start follows a '/';
            // otherwise it runs to the next </activity>.
            boolean selfClosed = manifest.charAt(close - 1) == '/';
            int end = selfClosed ? close + 1 : manifest.indexOf("</activity>", close) + "</activity>".length();
            b.append("\n        ").append(manifest, m.start(), end);
        }
        return b.toString();
    }

    // ---- 4. aapt -------------------------------------------------------------------------------

    static void runAapt(Path manifest, List<Path> aars, List<Path> testAars, Path out) throws Exception {
        Path appRes = Path.of(arg.get("res"));
        Path gen = Path.of(arg.get("gen")), testGen = Path.of(arg.get("testGen"));
        Path apk = out.resolve("resources.ap_"), stamp = out.resolve("aapt.stamp");

        // out/res/_app is always the first -S dir, so it must exist even when the app has no res.
        List<String> resDirs = new ArrayList<>();
        resDirs.add(out.resolve("res/_app").toString());
        Set<String> packages = new LinkedHashSet<>(), testPackages = new LinkedHashSet<>();
        // Main AARs come before test AARs, so each res dir's order matches the unpack order.
        for (Path aar : concat(aars, testAars)) {
            Path dir = out.resolve("aar").resolve(name(aar));
            if (Files.isDirectory(out.resolve("res").resolve(name(aar)))) resDirs.add(out.resolve("res").resolve(name(aar)).toString());
            Path rtxt = dir.resolve("R.txt");
            // Only an AAR with a non-empty R.txt gets its own R class; its package comes from its
            // unpacked manifest.
            if (Files.exists(rtxt) && Files.size(rtxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) (testAars.contains(aar) ? testPackages : packages).add(m.group(1));
            }
        }
        // The app package is removed because --custom-package already produces its R; the
        // LinkedHashSets keep first-seen order and drop duplicate packages.
        packages.remove(arg.get("package"));
        Set<String> all = new LinkedHashSet<>(packages);
        all.addAll(testPackages);

        // -f overwrites existing outputs, -m writes R.java under package directories inside -J,
        // and --no-crunch copies PNGs unprocessed.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-crunch",
                "--min-sdk-version", "24", "--target-sdk-version", "35",
                "-M", manifest.toString(), "-I", arg.get("framework"),
                "--custom-package", arg.get("package"), "--extra-packages", String.join(":", all),
                "-J", gen.toString(), "-F", apk.toString()));
        for (String d : resDirs) { cmd.add("-S"); cmd.add(d); }
        Path assets = Path.of(arg.get("assets"));
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }

        // Fingerprint: the command, the manifest, and every app res file (name, size, time).
        StringBuilder fp = new StringBuilder(String.join(" ", cmd)).append('\n').append(Files.readString(manifest));
        List<Path> appFiles = new ArrayList<>();
        // The original app res and assets are fingerprinted, not the rewritten copy, which is only
        // regenerated below.
        for (Path dir : List.of(appRes, assets)) {
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> s = Files.walk(dir)) {
                s.filter(Files::isRegularFile).sorted().forEach(appFiles::add);
            }
        }
        for (Path f : appFiles) fp.append('\n').append(f).append(' ').append(Files.size(f)).append(' ').append(Files.getLastModifiedTime(f).toMillis());
        String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(fp.toString().getBytes(StandardCharsets.UTF_8)));
        // The skip also requires the outputs, so deleting resources.ap_ or a gen dir forces a
        // rerun.
        if (Files.exists(stamp) && Files.readString(stamp).equals(digest) && Files.exists(apk)
                && Files.isDirectory(gen) && Files.isDirectory(testGen)) {
            return;
        }

        // App res is rewritten only after the skip check, so its dropped-attribute warnings print
        // just when aapt reruns.
        if (Files.isDirectory(appRes)) sanitizeRes(appRes, out.resolve("res/_app"), true);
        else { deleteTree(out.resolve("res/_app")); Files.createDirectories(out.resolve("res/_app")); Files.write(out.resolve("res/_app.stripped"), List.of()); }
        // Both gen dirs are emptied so R classes of AARs no longer in the set cannot remain.
        deleteTree(gen);
        deleteTree(testGen);
        Files.createDirectories(gen);
        Files.createDirectories(testGen);
        // The stamp is removed before aapt runs and written back only at the very end, so a
        // failure anywhere below forces a rerun next time.
        Files.deleteIfExists(stamp);
        exec(cmd);

        for (String p : testPackages) { // the test AARs' R classes belong to the test sources
            Path from = gen.resolve(p.replace('.', '/')).resolve("R.java");
            Path to = testGen.resolve(p.replace('.', '/')).resolve("R.java");
            Files.createDirectories(to.getParent());
            Files.move(from, to);
            // Walks up from the moved file's dir, deleting each now-empty dir until a non-empty
            // one or gen itself: moving com/x/R.java removes com/x, then com if nothing else is
            // there.
            for (Path d = from.getParent(); !d.equals(gen) && isEmptyDir(d); d = d.getParent()) Files.delete(d);
        }
        // 5. put dropped styleable attrs back
        Set<String> stripped = new TreeSet<>();
        // Includes the _app list, so app res and every AAR contribute entries; the set merges
        // repeats across dirs.
        for (String d : resDirs) {
            Path f = Path.of(d + ".stripped");
            if (Files.exists(f)) stripped.addAll(Files.readAllLines(f));
        }
        // Blank lines are removed before each entry is split at its space.
        stripped.removeIf(String::isBlank);
        if (!stripped.isEmpty()) {
            List<Path> rFiles;
            // Each entry is tried against every R.java; files without that styleable array come
            // back unchanged.
            try (Stream<Path> s = Stream.concat(Files.walk(gen), Files.walk(testGen))) {
                rFiles = s.filter(p -> p.getFileName().toString().equals("R.java")).collect(Collectors.toList());
            }
            Map<String, Integer> ids = androidAttrIds(stripped);
            for (Path r : rFiles) {
                String src = Files.readString(r);
                for (String e : stripped) {
                    String[] sa = e.split(" ");
                    // Attrs that android-all lacks were only reported by androidAttrIds and are
                    // skipped here.
                    if (ids.containsKey(sa[1])) src = addStyleableAttr(src, sa[0], sa[1], ids.get(sa[1]));
                }
                Files.writeString(r, src);
            }
        }
        Files.writeString(stamp, digest);
    }

    /** The ids of android attrs from android-all's android.R$attr (the SDK Robolectric runs). */
    static Map<String, Integer> androidAttrIds(Set<String> stripped) throws Exception {
        Map<String, Integer> ids = new HashMap<>();
        // The null parent makes android.R$attr load only from the android-all jar, not from this
        // tool's classpath; the loader is closed afterwards.
        try (URLClassLoader cl = new URLClassLoader(new URL[] {Path.of(arg.get("androidAll")).toUri().toURL()}, null)) {
            // Passing false skips static initialisation; the attr fields are read as static ints.
            Class<?> attr = Class.forName("android.R$attr", false, cl);
            for (String e : stripped) {
                String a = e.split(" ")[1];
                try {
                    ids.put(a, attr.getField(a).getInt(null));
                } catch (NoSuchFieldException x) {
                    System.out.println("[android] android:" + a + " is not in android-all either; left out of R");
                }
            }
        }
        return ids;
    }

    /** Adds android:attr (id) to styleable S in R.java source: sorted int[], renumbered S_x indexes. */
    static String addStyleableAttr(String src, String styleable, String attr, int id) {
        // Captures the array's opening text, its comma-separated hex body and its closing "};" for
        // this styleable.
        Matcher arr = Pattern.compile("(public static final int\\[\\] " + Pattern.quote(styleable) + " = \\{)([^}]*)(\\};)").matcher(src);
        if (!arr.find()) return src;
        String body = arr.group(2).trim();
        List<Integer> old = new ArrayList<>();
        // Values are parsed unsigned after their "0x", so ids with the top bit set do not
        // overflow.
        if (!body.isEmpty()) for (String v : body.split("\\s*,\\s*")) old.add(Integer.parseUnsignedInt(v.trim().substring(2), 16));
        // An id already in the array leaves the source unchanged.
        if (old.contains(id)) return src;
        List<Integer> now = new ArrayList<>(old);
        now.add(id);
        // Unsigned order, matching the parse: old [0x0101019b, 0x7f040000] plus id 0x0104000a
        // gives [0x0101019b, 0x0104000a, 0x7f040000].
        now.sort(Comparator.comparingLong(Integer::toUnsignedLong));
        String array = now.stream().map(v -> String.format("0x%08x", v)).collect(Collectors.joining(", "));
        src = src.substring(0, arr.start(2)) + "\n            " + array + "\n        " + src.substring(arr.end(2));

        // Longest styleable names first, so S_x is not taken for a field of styleable "S_x..."
        List<String> arrays = new ArrayList<>();
        // Every styleable array name in the file is collected, to tell this styleable's index
        // fields from those of a longer one sharing its prefix.
        Matcher all = Pattern.compile("public static final int\\[\\] (\\w+) = \\{").matcher(src);
        while (all.find()) arrays.add(all.group(1));
        Matcher f = Pattern.compile("(public static final int (" + Pattern.quote(styleable) + "_\\w+) = )(\\d+)(;)").matcher(src);
        StringBuilder b = new StringBuilder();
        while (f.find()) {
            String field = f.group(2);
            // For styleables "Foo" and "Foo_Bar", field "Foo_Bar_x" matches the Foo_ pattern but
            // belongs to Foo_Bar, so its value is kept.
            boolean other = arrays.stream().anyMatch(a -> a.length() > styleable.length() && field.startsWith(a + "_"));
            // An index is remapped through its old value: in the example, index 1 held 0x7f040000,
            // which now sits at index 2.
            String v = other ? f.group(3) : String.valueOf(now.indexOf(old.get(Integer.parseInt(f.group(3)))));
            f.appendReplacement(b, Matcher.quoteReplacement(f.group(1) + v + f.group(4)));
        }
        f.appendTail(b);
        // The new field gets the id's own position, 1 in the example.
        String field = "        public static final int " + styleable + "_android_" + attr + " = " + now.indexOf(id) + ";\n";
        // The first line break after the declaration lies inside the rewritten array; the next
        // "};" plus three characters skips the closing brace, semicolon and newline, placing the
        // field right after the array.
        int at = b.indexOf("\n", b.indexOf("public static final int[] " + styleable + " = {")) + 1;
        at = b.indexOf("};", at) + 3;
        return b.insert(at, field).toString();
    }

    // ---- util ----------------------------------------------------------------------------------

    static List<Path> concat(List<Path> a, List<Path> b) {
        // Returns a new list, so neither input list is changed.
        List<Path> l = new ArrayList<>(a);
        l.addAll(b);
        return l;
    }

    static void exec(List<String> cmd) throws Exception {
        Process p;
        try {
            // inheritIO sends the tool's output straight to the build console.
            p = new ProcessBuilder(cmd).inheritIO().start();
        } catch (IOException e) {
            throw new IllegalStateException(cmd.get(0) + " not found: apt-get install -y aapt android-framework-res unzip", e);
        }
        // A non-zero exit fails the build and shows the full command.
        if (p.waitFor() != 0) throw new IllegalStateException("failed (" + p.exitValue() + "): " + String.join(" ", cmd));
    }

    static boolean isEmptyDir(Path d) throws IOException {
        try (Stream<Path> s = Files.list(d)) {
            // Reads at most one entry.
            return s.findAny().isEmpty();
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse path order deletes each file and subdirectory before the directory that
            // holds it.
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
