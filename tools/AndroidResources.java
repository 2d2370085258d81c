// Build step: unpacks the AARs, runs aapt for R and target/resources.ap_, copies the jQuery assets,
// writes de.lorvenix.gba.Build.
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Builds the resources for an Android app from two path-separator lists passed as arguments:
 * args[0] holds AAR files and args[1] holds webjars, so main fails with an index error if either
 * is missing. Each AAR puts its jars into target/classes and, unless it sits under an androidx
 * folder, its res files into target/aar/<n>. Every AAR gives its manifest package. The webjars
 * give four jQuery files for target/assets. A Build class is written, and aapt runs last, using
 * the command assembled along the way, to produce R sources and target/resources.ap_.
 */
public class AndroidResources {

    /**
     * Keys are suffixes tested with endsWith against every webjar entry, and values are file names
     * under target/assets. If several entries match one key, the last one copied overwrites the
     * others.
     */
    static final Map<String, String> ASSETS = Map.of(
            "/jquery.min.js", "jquery-2.2.0.min.js",
            "/jquery.mobile.min.js", "jquery.mobile-1.4.5.min.js",
            "/jquery.mobile.min.css", "jquery.mobile-1.4.5.min.css",
            "/jquery.ui.touch-punch.min.js", "jquery.ui.touch-punch.min.js");

    public static void main(String[] args) throws Exception {
        Path target = Paths.get("target");
        // With several -S directories, aapt gives priority to the earlier ones, so src/main/res
        // overrides the library resources appended later. --auto-add-overlay lets those library
        // directories add resources that the app does not define.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", "src/main/res"));
        List<String> packages = new ArrayList<>();
        // Counts every AAR, with or without resources, so the first AAR extracts to target/aar/0,
        // the second to target/aar/1, and so on.
        int n = 0;
        for (String aar : args[0].split(File.pathSeparator)) {
            // the app runs on the support library: androidx's classes only, its resources repeat it
            boolean withRes = !aar.contains(File.separator + "androidx" + File.separator);
            Path res = target.resolve("aar/" + n++);
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    if (entry.isDirectory()) {
                        continue;
                    } else if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                        unzip(zip.getInputStream(entry), target.resolve("classes"));
                    } else if (name.startsWith("res/") && withRes) {
                        // Keeps the res/ prefix, so files land in target/aar/<n>/res, the
                        // directory checked below.
                        copy(zip.getInputStream(entry), res.resolve(name));
                    } else if (name.equals("AndroidManifest.xml")) {
                        String manifest = new String(zip.getInputStream(entry).readAllBytes(), "UTF-8");
                        // Adds 9, the length of package=", so for package="com.example.lib" the
                        // substring runs up to the next quote and gives com.example.lib. This
                        // happens for androidx AARs too.
                        int start = manifest.indexOf("package=\"") + 9;
                        packages.add(manifest.substring(start, manifest.indexOf('"', start)));
                    }
                }
            }
            // Only AARs that actually unpacked res files add an -S, so empty resource directories
            // never reach aapt.
            if (Files.isDirectory(res.resolve("res"))) {
                aapt.addAll(List.of("-S", res.resolve("res").toString()));
            }
        }
        Path assets = target.resolve("assets");
        for (String webjar : args[1].split(File.pathSeparator)) {
            try (ZipFile zip = new ZipFile(webjar)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    for (Map.Entry<String, String> asset : ASSETS.entrySet()) {
                        if (entry.getName().endsWith(asset.getKey())) {
                            copy(zip.getInputStream(entry), assets.resolve(asset.getValue()));
                        }
                    }
                }
            }
        }
        Path generated = target.resolve("generated-sources/r");
        Files.createDirectories(generated);
        // --extra-packages makes aapt write R classes for each library package as well as for
        // de.lorvenix, with the packages joined by colons.
        aapt.addAll(List.of("-A", assets.toString(), "--custom-package", "de.lorvenix",
                "--extra-packages", String.join(":", packages), "-J", generated.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        Files.createDirectories(generated.resolve("de/lorvenix/gba"));
        // getBuildInfo returns the Instant.toString form (ISO-8601, UTC) of the moment this step
        // ran.
        Files.writeString(generated.resolve("de/lorvenix/gba/Build.java"), "package de.lorvenix.gba;\n\n"
                + "public final class Build {\n    public static String getBuildInfo() {\n"
                + "        return \"" + Instant.now() + "\";\n    }\n}\n");
        // Runs only after all files are in place, since aapt reads the res and assets directories.
        // A nonzero exit throws, so the build stops.
        int exit = new ProcessBuilder(aapt).inheritIO().start().waitFor();
        if (exit != 0) {
            throw new IllegalStateException("aapt failed: " + exit);
        }
    }

    static void unzip(InputStream jar, Path dir) throws Exception {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // Skipping META-INF keeps each jar's manifest and signature files out of the
                // shared classes tree.
                if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/")) {
                    // The ZipInputStream signals end of stream at the end of the current entry,
                    // and Files.copy does not close it, so the loop can move on to the next entry.
                    copy(in, dir.resolve(entry.getName()));
                }
            }
        }
    }

    static void copy(InputStream in, Path file) throws Exception {
        // REPLACE_EXISTING lets reruns and duplicate entry names overwrite files instead of
        // failing with FileAlreadyExistsException.
        Files.createDirectories(file.getParent());
        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
    }
}
