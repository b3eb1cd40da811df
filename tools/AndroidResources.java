// Build step (generate-sources), adapted from a worked example build, that exec-maven-plugin runs as a JDK single-file program:
//   java tools/AndroidResources.java key=value ...
// 1. unzips every AAR that maven-dependency-plugin copied to aarDir (test AARs: classes only)
// 2. extracts their classes.jar (+ libs/*.jar) into classesOut (so kotlinc/javac/surefire see them)
// 3. copies library and app res/ into workDir, rewriting AAPT2-only syntax so Debian's aapt (v1) accepts it
// 4. declares framework resources newer than framework-res.apk (API 29) in a 2nd "android" package with their
//    real ids read from android.R in android-all (e.g. android:lStar = 0x01010647)
// 5. writes public.xml pinning every id of the hand-written R.java
// 6. runs aapt package -> resource APK + R.java for each library package that some class or source references
// 7. checks that aapt gave the hand-written ids, then deletes aapt's copy of the app's R
// 8. writes com/android/tools/test_config.properties for Robolectric
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Everything runs from main in one pass; the static helpers below share only the parsed arguments
 * in a, and each run rebuilds its outputs from the inputs on disk.
 */
public class AndroidResources {
    /**
     * Command-line arguments as key -> value, filled once at the start of main and read by main,
     * arg and sourceRRefs.
     */
    static Map<String, String> a = new HashMap<>();

    /**
     * Fetches a required argument and throws naming it when absent; optional arguments are read
     * with getOrDefault or containsKey instead.
     */
    static String arg(String k) {
        String v = a.get(k);
        if (v == null) throw new IllegalArgumentException("missing argument " + k + "=...");
        return v;
    }

    public static void main(String[] args) throws Exception {
        // Each argument splits at its first '=', so a value may itself hold '='; a repeated key
        // keeps its last value, and an argument without '=' makes substring throw.
        for (String s : args) { int i = s.indexOf('='); a.put(s.substring(0, i), s.substring(i + 1)); }
        Path aarDir = Paths.get(arg("aarDir")), work = Paths.get(arg("workDir"));
        Path manifest = Paths.get(arg("manifest")), appRes = Paths.get(arg("res"));
        Path classesOut = Paths.get(arg("classesOut")), gen = Paths.get(arg("genDir"));
        Path framework = Paths.get(a.getOrDefault("frameworkRes", "/usr/share/android-framework-res/framework-res.apk"));
        String aapt = a.getOrDefault("aapt", "aapt");
        // apiOf gives an unqualified dir 0, so only dirs ending in -vN with N above maxApi are
        // dropped; the default of 1000 keeps everything.
        int maxApi = Integer.parseInt(a.getOrDefault("maxApi", "1000")); // drop res dirs qualified above -vN (not needed: see android-extra)
        long t0 = System.currentTimeMillis();

        // Fails before anything is deleted when the tool or the framework APK cannot be found; a
        // name without a slash is looked up in each PATH entry.
        if (!Files.isRegularFile(framework) || !onPath(aapt))
            die("aapt or " + framework + " missing: run  apt-get update && apt-get install -y aapt android-framework-res");

        // up-to-date check: inputs (AARs, res, assets, manifest, hand R, this tool, args, R refs in sources)
        TreeSet<String> srcRefs = sourceRRefs();
        // The stamp text starts with the arguments sorted by key and with the R packages named in
        // sources. Argument order therefore does not matter, and adding such a reference reruns
        // the tool even though the source files are not listed as inputs.
        StringBuilder st = new StringBuilder(String.join(" ", new TreeMap<>(a).toString())).append('\n').append(srcRefs).append('\n');
        // Each listed input may be a comma-separated list of paths; stampTree adds the path, size
        // and modification time of every file under each, and a missing path adds nothing.
        for (String k : List.of("aarDir", "testAarDir", "res", "assets", "manifest", "handR", "self"))
            if (a.containsKey(k)) for (String part : a.get(k).split(",")) stampTree(Paths.get(part), st);
        String stamp = HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(st.toString().getBytes(StandardCharsets.UTF_8)));
        Path stampFile = work.resolve("inputs.stamp");
        // Skips the run only when the hash matches and the test config, resource APK,
        // generated-source dir and extracted androidx classes all still exist, so deleting any
        // output forces a rebuild.
        if (Files.exists(stampFile) && read(stampFile).equals(stamp) && Files.exists(Paths.get(arg("testConfig")))
                && Files.exists(work.resolve("resources.ap_")) && Files.isDirectory(gen) && Files.isDirectory(classesOut.resolve("androidx"))) {
            System.out.println("[android-resources] up to date");
            return;
        }
        // The stamp lives in work, so this also drops it: a run that dies part way leaves no
        // stamp, and the next run starts over.
        deleteTree(work); deleteTree(gen);
        Files.createDirectories(work); Files.createDirectories(gen); Files.createDirectories(classesOut);

        // --- 1+2: unzip AARs, collect classes, packages and res dirs
        List<Path> aars;
        // Only .aar files directly in aarDir are taken, sorted by name, so the numbered res dirs
        // and the class overwrites come out the same on every run.
        try (Stream<Path> s = Files.list(aarDir)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
        TreeSet<String> packages = new TreeSet<>(), rRefs = new TreeSet<>();
        List<Path> libRes = new ArrayList<>();
        for (Path aar : aars) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = work.resolve("aar").resolve(name);
            // Each AAR is unzipped whole; extractClasses then copies its jars into classesOut and
            // records every package whose R$type classes the bytecode names.
            unzip(aar, dir, null);
            extractClasses(dir, classesOut, rRefs);
            // The package comes from the first package="..." in the AAR's manifest; an AAR without
            // one adds no package and so gets no R class.
            String pkg = attr(read(dir.resolve("AndroidManifest.xml")), "package");
            if (pkg != null) packages.add(pkg);
            Path res = dir.resolve("res");
            // A res dir that holds no regular file is left out, so aapt is not handed empty
            // library dirs.
            if (Files.isDirectory(res) && hasFiles(res)) libRes.add(res);
        }

        // test-only AARs (androidx.test:monitor, espresso-idling-resource from Robolectric): classes only
        if (a.containsKey("testAarDir") && Files.isDirectory(Paths.get(a.get("testAarDir")))) {
            Path testOut = Paths.get(arg("testClassesOut"));
            try (Stream<Path> s = Files.list(Paths.get(a.get("testAarDir")))) {
                for (Path aar : s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList())) {
                    Path dir = work.resolve("aar-test").resolve(aar.getFileName().toString().replaceAll("\\.aar$", ""));
                    // A test AAR whose file name matches a main dependency was already unzipped
                    // and extracted, so it is skipped. The others go to testClassesOut, and their
                    // R references go into a throwaway set.
                    if (Files.exists(work.resolve("aar").resolve(dir.getFileName()))) continue; // also a main dependency
                    unzip(aar, dir, null);
                    extractClasses(dir, testOut, new TreeSet<>());
                }
            }
        }
        // Packages referenced by AAR bytecode and those named in the app's sources together decide
        // which library R classes are generated.
        rRefs.addAll(srcRefs);

        // --- 3: sanitize library resources for aapt v1
        Map<String, String> macros = new HashMap<>();
        // Macros are gathered from every library before any sanitize call, because fixValues
        // strips their definitions while copying; a name defined twice keeps the value from the
        // later AAR.
        for (Path res : libRes) for (Path f : xmlFiles(res)) {
            Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(read(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        List<Path> fixedRes = new ArrayList<>();
        int skippedDirs = 0, i = 0;
        for (Path res : libRes) {
            // Output names are the running index plus the unzipped AAR's dir name, e.g. the third
            // AAR named core gives 02-core, which keeps them unique and in AAR order.
            Path out = work.resolve("res").resolve(String.format("%02d-%s", i++, res.getParent().getFileName()));
            skippedDirs += sanitize(res, out, maxApi, macros);
            fixedRes.add(out);
        }

        // the app's res goes through the same filter (its values-v31 etc. would need API 31 framework resources)
        Path appResFixed = work.resolve("app-res");
        // The app's res is filtered with the same maxApi and library macros into app-res; the
        // untouched original is what the later name lookups and the unpinned-id warning read.
        skippedDirs += sanitize(appRes, appResFixed, maxApi, macros);

        // --- manifest: the app's own (add package / uses-sdk if the project's manifest lacks them)
        String man = read(manifest);
        String appPkg = attr(man, "package");
        // When the manifest has no package attribute, the appPackage argument is required and is
        // inserted as the first attribute of the manifest tag.
        if (appPkg == null) {
            appPkg = arg("appPackage");
            man = man.replaceFirst("<manifest\\b", "<manifest package=\"" + appPkg + "\"");
        }
        // A uses-sdk element is added right after the manifest start tag only if none exists, with
        // minSdk 23 and targetSdk 34 unless given.
        if (!man.contains("<uses-sdk"))
            man = man.replaceFirst("(<manifest\\b[^>]*>)", "$1\n    <uses-sdk android:minSdkVersion=\"" + a.getOrDefault("minSdk", "23")
                    + "\" android:targetSdkVersion=\"" + a.getOrDefault("targetSdk", "34") + "\" />");
        Path mergedManifest = work.resolve("AndroidManifest.xml");
        // This merged manifest is what aapt packages and what the test config points Robolectric
        // at.
        Files.write(mergedManifest, man.getBytes(StandardCharsets.UTF_8));

        // --- 4: public.xml from the hand-written R (pins the app's ids)
        // handR may list several hand-written R files of the app's one resource package (comma-separated)
        Path handR = a.containsKey("handR") ? Paths.get(a.get("handR").split(",")[0]) : null;
        // All hand-written R files merge into one "type/field" -> id map; handR's first entry only
        // signals that a hand-written R exists, which later decides whether aapt's R is deleted.
        Map<String, Long> handIds = new TreeMap<>();
        if (handR != null) for (String part : a.get("handR").split(",")) handIds.putAll(parseR(read(Paths.get(part))));
        // parseR also reads styleable index ints, e.g. "styleable/Foo_bar" -> 0, and those are
        // positions in an int array, not ids to pin.
        handIds.keySet().removeIf(k -> k.startsWith("styleable/")); // indexes into arrays, not resource ids
        Path publicRes = work.resolve("public-res");
        if (!handIds.isEmpty()) {
            Map<String, String> names = new HashMap<>();
            // names maps Java field names back to resource names, libraries first and the app
            // last, so the app's spelling wins when both declare the same field.
            for (Path r : fixedRes) names.putAll(appResourceNames(r));
            names.putAll(appResourceNames(appRes));
            StringBuilder px = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            for (Iterator<Map.Entry<String, Long>> it = handIds.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Long> e = it.next();
                String type = e.getKey().substring(0, e.getKey().indexOf('/'));
                String field = e.getKey().substring(type.length() + 1);
                // A hand-written entry with no matching resource is removed from handIds, not just
                // skipped, so the later comparison with aapt's R does not report it; ids are
                // exempt because they get declared here.
                if (!names.containsKey(e.getKey()) && !type.equals("id")) {
                    System.out.println("[android-resources] WARNING: R." + e.getKey() + " (hand-written) matches no resource: not pinned");
                    it.remove();
                    continue;
                }
                // An id is declared with an item as well as pinned, so a hand-written id that no
                // layout defines still exists.
                if (type.equals("id")) px.append("  <item type=\"id\" name=\"" + names.getOrDefault(e.getKey(), field) + "\" />\n");
                // The public line uses the real resource name: for key "style/Theme_App" with
                // Theme.App declared in res, it reads name="Theme.App" with the hand-written id as
                // eight hex digits.
                String resName = names.getOrDefault(type + "/" + field, field);
                px.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />%n", type, resName, e.getValue()));
            }
            px.append("</resources>\n");
            Files.createDirectories(publicRes.resolve("values"));
            Files.write(publicRes.resolve("values/public.xml"), px.toString().getBytes(StandardCharsets.UTF_8));
        }

        // aapt v1 rejects @id/x used before the @+id/x that defines it (AAPT2 allows it): declare every @+id up front
        TreeSet<String> allIds = new TreeSet<>();
        List<Path> idSources = new ArrayList<>(fixedRes); idSources.add(appResFixed);
        // Every @+id in the sanitized library and app res goes into one ids.xml in the first -S
        // dir, so a layout may use @id/x before the file that defines it.
        for (Path r : idSources) for (Path f : xmlFiles(r)) {
            Matcher m = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)").matcher(read(f));
            while (m.find()) allIds.add(m.group(1));
        }
        // publicRes/values is created again here because public.xml is only written when hand ids
        // exist, while ids.xml is written in any case.
        Files.createDirectories(publicRes.resolve("values"));
        Files.write(publicRes.resolve("values/ids.xml"), ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
                + allIds.stream().map(n -> "  <item type=\"id\" name=\"" + n + "\" />\n").collect(Collectors.joining()) + "</resources>\n").getBytes(StandardCharsets.UTF_8));

        // Framework resources newer than framework-res.apk (API 29) that the res reference (core 1.9.0: android:lStar, API 31).
        // aapt accepts a second -I package named "android" (built with -x = package id 0x01) that declares them with their
        // real public ids (read from android.R of android-all 35), so e.g. styleable arrays hold the right id at run time.
        Path fwExtra = work.resolve("android-extra");
        Files.createDirectories(fwExtra.resolve("res/values"));
        Files.write(fwExtra.resolve("AndroidManifest.xml"), "<manifest package=\"android\" />\n".getBytes(StandardCharsets.UTF_8));
        StringBuilder fx = new StringBuilder("<resources>\n");
        List<Path> allRes = new ArrayList<>(fixedRes); allRes.add(appResFixed);
        // Resources that the res and the merged manifest use but framework-res.apk lacks, as
        // "type/name" -> real id; the map is empty when no androidAll jar is given.
        Map<String, Integer> missing = missingFrameworkResources(framework, aapt, a.containsKey("androidAll") ? Paths.get(a.get("androidAll")) : null, allRes, mergedManifest);
        for (Map.Entry<String, Integer> e : missing.entrySet()) {
            String type = e.getKey().substring(0, e.getKey().indexOf('/')), name = e.getKey().substring(type.length() + 1);
            // Each missing resource gets a placeholder of its type and a public line with its real
            // id. attr lists every format so any use of it is accepted. A type with no case here
            // is left out entirely, public line included.
            switch (type) {
                case "attr": fx.append("  <attr name=\"" + name + "\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\" />\n"); break;
                case "color": case "drawable": fx.append("  <" + type + " name=\"" + name + "\">#00000000</" + type + ">\n"); break;
                case "dimen": fx.append("  <dimen name=\"" + name + "\">0dp</dimen>\n"); break;
                case "integer": fx.append("  <integer name=\"" + name + "\">0</integer>\n"); break;
                case "bool": fx.append("  <bool name=\"" + name + "\">false</bool>\n"); break;
                case "string": fx.append("  <string name=\"" + name + "\"></string>\n"); break;
                case "style": fx.append("  <style name=\"" + name + "\" />\n"); break;
                default: continue;
            }
            fx.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\" />%n", type, name, e.getValue()));
        }
        if (!missing.isEmpty()) System.out.println("[android-resources] framework resources missing from " + framework.getFileName() + ", declared in android-extra.apk: " + missing.keySet());
        // attrs.xml is written even when nothing is missing, but the extra APK is built and passed
        // to aapt only when something is.
        Files.write(fwExtra.resolve("res/values/attrs.xml"), fx.append("</resources>\n").toString().getBytes(StandardCharsets.UTF_8));
        Path fwExtraApk = work.resolve("android-extra.apk");
        if (!missing.isEmpty())
            run(List.of(aapt, "package", "-f", "-x", "-M", fwExtra.resolve("AndroidManifest.xml").toString(), "-S", fwExtra.resolve("res").toString(), "-F", fwExtraApk.toString()), work);

        // --- 5: aapt
        Path apk = work.resolve("resources.ap_");
        // -m puts each R.java under its package dir in gen, --auto-add-overlay lets later -S dirs
        // add resources the earlier ones lack, and --no-version-vectors leaves vector drawables
        // unversioned.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", mergedManifest.toString(), "-I", framework.toString(), "-J", gen.toString(), "-F", apk.toString()));
        if (!missing.isEmpty()) { cmd.add("-I"); cmd.add(fwExtraApk.toString()); }
        // aapt gives the first -S dir precedence when the same resource appears twice, so the
        // order is declarations and pins, then the app, then libraries in AAR order.
        cmd.add("-S"); cmd.add(publicRes.toString());
        cmd.add("-S"); cmd.add(appResFixed.toString());
        for (Path r : fixedRes) { cmd.add("-S"); cmd.add(r.toString()); }
        if (a.containsKey("assets") && Files.isDirectory(Paths.get(a.get("assets")))) { cmd.add("-A"); cmd.add(a.get("assets")); }
        // A library package gets an R only if some class or source names it; the app's own package
        // is left out because -M already yields its R.
        packages.remove(appPkg);
        packages.retainAll(rRefs); // only the library R classes some class or source actually uses (all 53 = 124 MB of source)
        cmd.add("--extra-packages"); cmd.add(String.join(":", packages));
        Files.write(work.resolve("aapt-command.txt"), String.join(" ", cmd).getBytes(StandardCharsets.UTF_8));
        run(cmd, work);

        // --- 6: compare and drop the app's generated R
        Path appR = gen.resolve(appPkg.replace('.', '/')).resolve("R.java");
        // Runs only when hand ids exist: every pinned entry must come back from aapt with the same
        // value, and a field aapt did not generate counts as a mismatch.
        if (!handIds.isEmpty()) {
            Map<String, Long> genIds = parseR(read(appR));
            List<String> bad = new ArrayList<>();
            for (Map.Entry<String, Long> e : handIds.entrySet()) {
                Long g = genIds.get(e.getKey());
                if (!e.getValue().equals(g)) bad.add(String.format("R.%s: hand-written 0x%08x, aapt %s", e.getKey(), e.getValue(), g == null ? "missing" : String.format("0x%08x", g)));
            }
            // Resources in the app's original res that the hand-written R lacks only warn, because
            // aapt still gives them some id.
            for (String k : appResourceNames(appRes).keySet())
                if (!handIds.containsKey(k)) System.out.println("[android-resources] WARNING: R." + k + " is in res/ but not in the hand-written R (unpinned id)");
            // aapt's app R is saved beside the work files before dying, so a mismatch can be
            // compared field by field.
            Files.copy(appR, work.resolve("R.app-generated.java"), StandardCopyOption.REPLACE_EXISTING);
            if (!bad.isEmpty()) die("hand-written R does not match the resources:\n  " + String.join("\n  ", bad)
                    + "\n(aapt's version is in " + work.resolve("R.app-generated.java") + ")");
        }
        // With a hand-written R, aapt's copy of the app's R is deleted so the compiler sees one R
        // class for the app package; without one, the generated R stays as the app's R.
        if (handR != null) Files.deleteIfExists(appR);

        // --- 7: Robolectric build-system properties
        Path tc = Paths.get(arg("testConfig"));
        // Robolectric reads these three properties to find the merged manifest, the resource APK
        // and the app's package; the paths are absolute so they resolve from any working
        // directory.
        Files.createDirectories(tc.getParent());
        String props = "android_merged_manifest=" + mergedManifest.toAbsolutePath() + "\n"
                + "android_resource_apk=" + apk.toAbsolutePath() + "\n"
                + "android_custom_package=" + appPkg + "\n";
        Files.write(tc, props.getBytes(StandardCharsets.UTF_8));
        // The stamp is written last, so only a run that reached this point counts as up to date
        // next time.
        Files.write(stampFile, stamp.getBytes(StandardCharsets.UTF_8));
        System.out.printf("[android-resources] %d AARs, %d library res dirs, %d qualifier dirs above v%d skipped, %d library R classes, %d ms%n",
                aars.size(), fixedRes.size(), skippedDirs, maxApi, packages.size(), System.currentTimeMillis() - t0);
    }

    /**
     * Copies one res tree into out one qualifier dir at a time. Dirs above maxApi are skipped and
     * counted. XML in values dirs is rewritten by fixValues, and every XML file has its macros
     * expanded. Other files are copied byte for byte, and files nested below a qualifier dir are
     * not copied.
     */
    static int sanitize(Path res, Path out, int maxApi, Map<String, String> macros) throws IOException {
        int skipped = 0;
        // out is created before the existence check, so a missing res still gives aapt an empty
        // dir rather than a missing path.
        Files.createDirectories(out);
        if (!Files.isDirectory(res)) return 0;
        try (Stream<Path> s = Files.list(res)) {
            for (Path qdir : s.filter(Files::isDirectory).sorted().collect(Collectors.toList())) {
                // With maxApi 28, for example, values-v31 is skipped while values-v21 and values
                // are kept.
                if (apiOf(qdir.getFileName().toString()) > maxApi) { skipped++; continue; }
                try (Stream<Path> fs = Files.list(qdir)) {
                    for (Path f : fs.filter(Files::isRegularFile).collect(Collectors.toList())) {
                        Path dst = out.resolve(qdir.getFileName().toString()).resolve(f.getFileName().toString());
                        Files.createDirectories(dst.getParent());
                        if (f.toString().endsWith(".xml")) {
                            String x = read(f);
                            if (qdir.getFileName().toString().startsWith("values")) x = fixValues(x);
                            x = expandMacros(x, macros);
                            Files.write(dst, x.getBytes(StandardCharsets.UTF_8));
                        } else Files.copy(f, dst, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        return skipped;
    }

    // Framework resources that the res/manifest reference but framework-res.apk (API 29) lacks, with their real ids
    // taken from android.R of the android-all jar (API 35). Returns "type/name" -> id.
    static Map<String, Integer> missingFrameworkResources(Path fwApk, String aapt, Path androidAll, List<Path> resDirs, Path manifest) throws Exception {
        // Collects every "type/name" that framework-res.apk defines from aapt's resource dump,
        // whose spec lines name each entry as android:type/name.
        Set<String> have = new HashSet<>();
        Process p = new ProcessBuilder(aapt, "dump", "resources", fwApk.toString()).redirectErrorStream(true).start();
        Matcher dm = Pattern.compile("spec resource 0x[0-9a-f]+ android:(\\w+)/([\\w.]+):").matcher(new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        // waitFor comes after the output is read in full, so aapt cannot stall on a full pipe.
        p.waitFor();
        while (dm.find()) have.add(dm.group(1) + "/" + dm.group(2));
        Set<String> used = new TreeSet<>();
        List<Path> files = new ArrayList<>();
        for (Path r : resDirs) files.addAll(xmlFiles(r));
        files.add(manifest);
        // Attribute names, style item names and ?android: theme references all count as attr uses;
        // typed @android:type/name references keep their type, with dots turned into underscores
        // to match the Java field name.
        Pattern[] pats = {
            Pattern.compile("\\sandroid:(\\w+)\\s*="),             // attribute usage
            Pattern.compile("name=\"android:(\\w+)\""),             // style item / declare-styleable attr
            Pattern.compile("\\?android:(?:attr/)?(\\w+)"),           // theme attribute reference
        };
        Pattern typed = Pattern.compile("@android:(\\w+)/([\\w.]+)");
        for (Path f : files) {
            String x = read(f);
            for (Pattern pt : pats) { Matcher m = pt.matcher(x); while (m.find()) used.add("attr/" + m.group(1)); }
            Matcher m = typed.matcher(x);
            while (m.find()) used.add(m.group(1) + "/" + m.group(2).replace('.', '_'));
        }
        Map<String, Integer> missing = new TreeMap<>();
        // Without the android-all jar no real ids are known, so nothing is declared and aapt
        // reports any unknown framework resource itself.
        if (androidAll == null) return missing;
        // The class loader's parent is null, so android.R is looked up only in the given jar and
        // the bootstrap classes; the loader is closed after the lookups.
        try (java.net.URLClassLoader cl = new java.net.URLClassLoader(new java.net.URL[]{androidAll.toUri().toURL()}, null)) {
            for (String u : used) {
                String type = u.substring(0, u.indexOf('/')), name = u.substring(type.length() + 1);
                // A name counts as present in either spelling: attr/lStar is checked as given, and
                // style/Theme_Material also as style/Theme.Material, the form the dump prints.
                if (have.contains(u) || have.contains(type + "/" + name.replace('_', '.'))) continue;
                try {
                    // Reads the static int field, e.g. android.R$attr.lStar for "attr/lStar".
                    int id = cl.loadClass("android.R$" + type).getField(name).getInt(null);
                    missing.put(u, id);
                } catch (ClassNotFoundException | NoSuchFieldException e) { /* not a public framework resource: let aapt report it */ }
            }
        }
        return missing;
    }

    // AAPT2-only syntax in library values -> aapt v1 syntax
    static String fixValues(String x) {
        // Macro definitions are dropped because their values were already collected and
        // expandMacros writes them in place.
        x = x.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>\\s*", "");
        // A standalone <id name="x"/>, or its empty open-and-close form, becomes <item type="id"
        // name="x"/>.
        x = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        x = x.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
        // aapt v1 allows a fraction in a dimen only as <item type="dimen">
        x = x.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
        // <attr format=".." name="android:x"/> re-declares a framework attr (constraintlayout): aapt v1 says "already defined"
        x = x.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"\\s*/>", "<attr name=\"$1\"/>");
        x = x.replaceAll("<attr name=\"(android:[^\"]+)\" format=\"[^\"]*\"\\s*/>", "<attr name=\"$1\"/>");
        // duplicate <attr name="x"/> inside one declare-styleable -> keep the first
        Matcher m = Pattern.compile("(?s)<declare-styleable name=\"[^\"]+\">.*?</declare-styleable>").matcher(x);
        StringBuilder sb = new StringBuilder();
        // Within each declare-styleable block only the first attr of a given name is kept, whether
        // self-closing or with enum or flag children; a later one is replaced by empty text, along
        // with the whitespace before it.
        while (m.find()) {
            String block = m.group();
            Set<String> seen = new HashSet<>();
            Matcher am = Pattern.compile("(?s)\\s*<attr name=\"([^\"]+)\"(\\s*/>|[^/]*?>.*?</attr>)").matcher(block);
            StringBuilder nb = new StringBuilder();
            while (am.find()) am.appendReplacement(nb, Matcher.quoteReplacement(seen.add(am.group(1)) ? am.group() : ""));
            am.appendTail(nb);
            m.appendReplacement(sb, Matcher.quoteReplacement(nb.toString()));
        }
        // Text outside declare-styleable blocks is appended unchanged.
        m.appendTail(sb);
        return sb.toString();
    }

    static String expandMacros(String x, Map<String, String> macros) {
        for (int round = 0; round < 5 && x.contains("@macro/"); round++) {
            Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(x);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                String v = macros.get(m.group(1));
                if (v == null) throw new IllegalStateException("unknown macro " + m.group(1));
                m.appendReplacement(sb, Matcher.quoteReplacement(v));
            }
            m.appendTail(sb);
            x = sb.toString();
        }
        return x;
    }

    // R classes referenced by the app's own sources (e.g. com.google.android.material.R.attr.materialIconButtonStyle)
    static TreeSet<String> sourceRRefs() throws IOException {
        // sources is an optional comma-separated list of dirs; blank entries and missing dirs are
        // skipped.
        TreeSet<String> refs = new TreeSet<>();
        for (String src : a.getOrDefault("sources", "").split(",")) {
            if (src.isBlank() || !Files.isDirectory(Paths.get(src))) continue;
            try (Stream<Path> s = Files.walk(Paths.get(src))) {
                for (Path f : s.filter(p -> p.toString().endsWith(".java") || p.toString().endsWith(".kt")).collect(Collectors.toList())) {
                    // Matches a lowercase dotted package followed by .R, e.g. import
                    // androidx.appcompat.R gives androidx.appcompat; the app's own package may
                    // match too and is removed later.
                    Matcher m = Pattern.compile("\\b([a-z][a-z0-9_]*(?:\\.[a-z][a-z0-9_]*)+)\\.R\\b").matcher(read(f));
                    while (m.find()) refs.add(m.group(1));
                }
            }
        }
        return refs;
    }

    /**
     * Adds one line per regular file under root in sorted order, so the same tree gives the same
     * text; a file's content counts only through its size and modification time.
     */
    static void stampTree(Path root, StringBuilder sb) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> s = Files.walk(root)) {
            for (Path f : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList()))
                sb.append(f).append(' ').append(Files.size(f)).append(' ').append(Files.getLastModifiedTime(f).toMillis()).append('\n');
        }
    }

    /**
     * Records the command in aapt-command.txt and merges stderr into stdout; all output is read
     * before waiting, so the process cannot block on a full pipe.
     */
    static void run(List<String> cmd, Path work) throws Exception {
        Files.write(work.resolve("aapt-command.txt"), String.join(" ", cmd).getBytes(StandardCharsets.UTF_8));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = p.waitFor();
        // drop libandroidfw's harmless "ResourceType W ... entry count inconsistent/beyond type entryCount" caused by android-extra.apk
        String shown = Arrays.stream(out.split("\n")).filter(l -> !l.contains("ResourceType W")).collect(Collectors.joining("\n")).trim();
        // Output is echoed only when something remains after the filter.
        if (!shown.isEmpty()) System.out.println(shown);
        // A non-zero exit ends the whole tool with status 1 and points at the saved command.
        if (rc != 0) die("aapt failed (" + rc + "); command in " + work.resolve("aapt-command.txt"));
    }

    /**
     * Takes the API level from a trailing -vN qualifier: values-v21 gives 21, values-night-v8
     * gives 8, and values or drawable-hdpi give 0.
     */
    static int apiOf(String qualifiers) {
        Matcher m = Pattern.compile("-v(\\d+)$").matcher(qualifiers);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    // R.java -> "type/field" -> id (ints only; styleable arrays ignored)
    static Map<String, Long> parseR(String src) {
        Map<String, Long> ids = new TreeMap<>();
        // A class body runs to the first closing brace on a line of its own, as R.java lays them
        // out; only fields written as int name = value; are read, so int[] styleable arrays are
        // skipped.
        Matcher cm = Pattern.compile("(?s)static\\s+final\\s+class\\s+(\\w+)\\s*\\{(.*?)\\n\\s*\\}").matcher(src);
        while (cm.find()) {
            Matcher fm = Pattern.compile("int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|\\d+)\\s*;").matcher(cm.group(2));
            while (fm.find()) ids.put(cm.group(1) + "/" + fm.group(1), Long.decode(fm.group(2)));
        }
        return ids;
    }

    // "type/java_field_name" -> real resource name (e.g. style/Theme_App -> Theme.App)
    static Map<String, String> appResourceNames(Path res) throws IOException {
        // Keys are "type/field" with the field spelled as its Java name; values are the names as
        // written in res.
        Map<String, String> names = new HashMap<>();
        Pattern valuesDecl = Pattern.compile("<(string-array|integer-array|array|string|color|dimen|bool|integer|style|attr|plurals|drawable|item)\\b([^>]*)>");
        List<Path> files;
        try (Stream<Path> st = Files.walk(res)) { files = st.filter(Files::isRegularFile).sorted().collect(Collectors.toList()); }
        for (Path f : files) {
            String dir = f.getParent().getFileName().toString(), type = dir.split("-")[0];
            String x = f.toString().endsWith(".xml") ? read(f) : "";
            if (type.equals("values")) {
                Matcher m = valuesDecl.matcher(x);
                while (m.find()) {
                    String n = attr(m.group(2), "name"), t = m.group(1);
                    if (n == null) continue;
                    // For <item>, the type comes from its type attribute, and an item without one
                    // is skipped; every *-array type folds into array.
                    if (t.equals("item")) t = attr(m.group(2), "type");
                    if (t == null) continue;
                    if (t.endsWith("-array")) t = "array";
                    // Dots, colons and dashes become underscores, e.g. <dimen name="a.b"> gives
                    // dimen/a_b -> a.b.
                    names.put(t + "/" + n.replaceAll("[.:\\-]", "_"), n);
                }
            } else {
                String n = f.getFileName().toString().replaceAll("\\..*$", "");
                names.put(type + "/" + n, n);
            }
            // @+id definitions are collected from every XML file, values or not; non-XML files are
            // read as empty text and add nothing.
            Matcher idm = Pattern.compile("@\\+id/([A-Za-z0-9_.]+)").matcher(x);
            while (idm.find()) names.put("id/" + idm.group(1).replaceAll("[.:\\-]", "_"), idm.group(1));
        }
        return names;
    }

    /**
     * Copies classes.jar and then the libs jars in name order into out, so a later jar's file
     * replaces an earlier one of the same path.
     */
    static void extractClasses(Path aarDir, Path out, Set<String> rRefs) throws IOException {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(aarDir.resolve("classes.jar"))) jars.add(aarDir.resolve("classes.jar"));
        if (Files.isDirectory(aarDir.resolve("libs"))) try (Stream<Path> s = Files.list(aarDir.resolve("libs"))) {
            s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
        }
        // Finds constant-pool strings such as androidx/core/R$attr in class bytes and records them
        // as androidx.core.
        Pattern rRef = Pattern.compile("([A-Za-z0-9_/]+)/R\\$[a-z]+");
        for (Path jar : jars) try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !keepClassEntry(e.getName())) continue;
                Path dst = out.resolve(e.getName()).normalize();
                // An entry that normalizes to a path outside out aborts with an IOException.
                if (!dst.startsWith(out)) throw new IOException("bad zip entry " + e.getName());
                byte[] b = in.readAllBytes();
                if (e.getName().endsWith(".class")) {
                    // ISO-8859-1 maps every byte to one char, so binary class data decodes without
                    // loss or errors.
                    Matcher m = rRef.matcher(new String(b, StandardCharsets.ISO_8859_1));
                    while (m.find()) rRefs.add(m.group(1).replace('/', '.'));
                }
                Files.createDirectories(dst.getParent());
                Files.write(dst, b);
            }
        }
    }

    /**
     * Drops the jar manifest, module-info classes, versioned multi-release entries and signature
     * files; every other entry, resources included, is extracted.
     */
    static boolean keepClassEntry(String name) {
        return !(name.equals("META-INF/MANIFEST.MF") || name.endsWith("module-info.class") || name.startsWith("META-INF/versions/")
                || name.matches("META-INF/[^/]+\\.(SF|RSA|DSA)"));
    }

    interface Filter { boolean keep(String name); }

    /**
     * Extracts every non-directory entry that f keeps (all of them when f is null), replacing
     * existing files; like extractClasses, it refuses entries that would land outside dest.
     */
    static void unzip(Path zip, Path dest, Filter f) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || (f != null && !f.keep(e.getName()))) continue;
                Path out = dest.resolve(e.getName()).normalize();
                if (!out.startsWith(dest)) throw new IOException("bad zip entry " + e.getName());
                Files.createDirectories(out.getParent());
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Recursive and sorted, so callers scan files in a stable order; a missing root gives an empty
     * list.
     */
    static List<Path> xmlFiles(Path root) throws IOException {
        if (!Files.isDirectory(root)) return List.of();
        try (Stream<Path> s = Files.walk(root)) { return s.filter(p -> p.toString().endsWith(".xml")).sorted().collect(Collectors.toList()); }
    }

    static boolean hasFiles(Path d) throws IOException {
        try (Stream<Path> s = Files.walk(d)) { return s.anyMatch(Files::isRegularFile); }
    }

    /**
     * Returns the first match anywhere in the text, e.g. attr("<item name=\"x\" type=\"dimen\">",
     * "type") gives dimen, or null when the attribute is absent.
     */
    static String attr(String xml, String name) {
        Matcher m = Pattern.compile("\\b" + Pattern.quote(name) + "\\s*=\\s*\"([^\"]*)\"").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    static String read(Path p) throws IOException { return new String(Files.readAllBytes(p), StandardCharsets.UTF_8); }

    /**
     * A name containing a slash is checked as a path; otherwise it must be an executable file in
     * one of the PATH dirs.
     */
    static boolean onPath(String exe) {
        if (exe.contains("/")) return Files.isExecutable(Paths.get(exe));
        for (String d : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator))
            if (Files.isExecutable(Paths.get(d, exe))) return true;
        return false;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse order visits children before their parents, so each directory is already empty
        // when it is deleted.
        try (Stream<Path> s = Files.walk(p)) { for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q); }
    }

    /**
     * Exits the JVM with status 1, which fails the build step.
     */
    static void die(String msg) { System.err.println("[android-resources] ERROR: " + msg); System.exit(1); }
}
